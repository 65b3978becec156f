package app.lex;

import java.io.IOException;

/**
 * The characters a token manager reads, with the start and end of the token being read.
 * readChar and beginToken throw IOException at the end of the input.
 */
public interface CharStream {
    char readChar() throws IOException;

    char beginToken() throws IOException;

    void backup(int amount);

    String getImage();

    char[] getSuffix(int len);

    int getBeginLine();

    int getBeginColumn();

    int getEndLine();

    int getEndColumn();
}
