package app.lex;

public interface TokenManager {
    /**
     * Returns the next token of the input; at its end a token of kind 0.
     */
    Token getNextToken();
}
