package app.lex;

/**
 * One token read by the token manager: its kind (an index of LexerTokenManager.tokenImages), its
 * text and where it lies in the input.
 */
public class Token {
    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;
    /**
     * The normalized text for the kinds that carry one (day, month and event names), else null.
     */
    public String value;
    public Token next;
    /**
     * The special token read just before this one, if any.
     */
    public Token specialToken;

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    public static Token newToken(int kind, String image) {
        return new Token(kind, image);
    }

    @Override
    public String toString() {
        return image;
    }
}
