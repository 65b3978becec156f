package app.lex;

import java.io.IOException;
import java.io.Reader;

import ch.poole.openinghoursparser.SimpleCharStream;

/**
 * A CharStream over a Reader, through the opening-hours library's own character stream.
 */
public class ReaderCharStream extends SimpleCharStream implements CharStream {
    public ReaderCharStream(Reader reader) {
        super(reader);
    }

    @Override
    public char beginToken() throws IOException {
        return BeginToken();
    }

    @Override
    public String getImage() {
        return GetImage();
    }

    @Override
    public char[] getSuffix(int len) {
        return GetSuffix(len);
    }
}
