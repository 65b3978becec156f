/*
 * Writes Timber log calls at or above a minimum Android priority to one log file in the app's
 * files directory, using java.util.logging. The constructor opens a FileHandler on that file and
 * installs a Formatter that puts a timestamp and a level letter before each record. log maps the
 * Android priority to a Level with toLevel, builds text of the form tag, message and throwable,
 * and publishes it. The formatter later turns that Level back into a letter with levelPrefix.
 * Every log call shares the one handler opened in the constructor.
 */
package app.core;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FileLogTree extends AppLogTree {
    public static final Companion companion = new Companion();
    private final SimpleDateFormat dateFormat;
    /**
     * Opened once in the constructor; every log call publishes through it.
     */
    private FileHandler fileHandler;
    /**
     * An android.util.Log priority such as Log.INFO, compared as a plain int in isLoggable.
     */
    private final int minLevel;

    public FileLogTree(Context context, int minLevel) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            this.minLevel = minLevel;
            // The arguments are a limit of 10,000,000 bytes, a count of 1 and append true. Append
            // keeps earlier lines across runs, and with a single file the handler starts that same
            // file anew once it passes the limit. Opening can throw IOException, which reaches the
            // catch below.
            this.fileHandler = new FileHandler(new File(context.getFilesDir(), "sylelin.log").getAbsolutePath(), 10000000, 1, true);
            // Prints day-month-year, 24-hour time with seconds, and the time-zone name, with
            // English month and zone text.
            this.dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.ENGLISH);
            this.fileHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    // getMessage returns the text built in log unchanged. Example output is
                    // "<time> | W/" followed by the tag padded to 23 characters, " | " and the
                    // message.
                    return dateFormat.format(record != null ? Long.valueOf(record.getMillis()) : null) + " | "
                            + levelPrefix(record != null ? record.getLevel() : null)
                            + (record != null ? record.getMessage() : null) + "\n";
                }
            });
        } catch (Throwable thrown) {
            // Any failure, such as an IOException from opening the file, is rethrown as is without
            // a throws clause, so constructing this tree can throw a checked exception.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only FINE, INFO, WARNING and SEVERE get their own letter. FINER from VERBOSE, FINEST and
     * null all print "V/".
     */
    private final String levelPrefix(Level level) {
        String prefix;
        if (Objects.equals(level, Level.FINE)) {
            prefix = "D/";
        } else if (Objects.equals(level, Level.INFO)) {
            prefix = "I/";
        } else if (Objects.equals(level, Level.WARNING)) {
            prefix = "W/";
        } else if (Objects.equals(level, Level.SEVERE)) {
            prefix = "E/";
        } else {
            prefix = "V/";
        }

        return prefix;
    }

    /**
     * ERROR and ASSERT both become SEVERE. Any value outside VERBOSE to ASSERT becomes FINEST.
     */
    private final Level toLevel(int priority) {
       Level level;
       String name;
       // Example: Log.DEBUG (3) becomes FINE, which levelPrefix later prints as "D/".
       if (priority != Log.VERBOSE) {
          if (priority != Log.DEBUG) {
             if (priority != Log.INFO) {
                if (priority != Log.WARN) {
                   if (priority != Log.ERROR && priority != Log.ASSERT) {
                      level = Level.FINEST;
                      name = "FINEST";
                   } else {
                      level = Level.SEVERE;
                      name = "SEVERE";
                   }
                } else {
                   level = Level.WARNING;
                   name = "WARNING";
                }
             } else {
                level = Level.INFO;
                name = "INFO";
             }
          } else {
             level = Level.FINE;
             name = "FINE";
          }
       } else {
          level = Level.FINER;
          name = "FINER";
       }

       // Each branch assigns a Level constant, so this check cannot fail; name only labels it.
       Intrinsics.checkNotNullExpressionValue(level, name);
       return level;
    }

    /**
     * Timber calls this before log, so log sees only priorities at or above minLevel.
     */
    @Override
    protected boolean isLoggable(String tag, int priority) {
       // The bound is inclusive: with minLevel INFO, priorities INFO to ASSERT are written.
       return priority >= this.minLevel;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
       Intrinsics.checkNotNullParameter(message, "message");
       Level level = this.toLevel(priority);
       // A null tag stays null and later prints as "null" with no padding.
       String paddedTag = null;
       if (tag != null) {
          // Pads short tags with spaces to 23 characters so messages line up, and keeps longer
          // tags whole. Example: "Map" gets 20 trailing spaces.
          paddedTag = StringsKt.padEnd(tag, 23, ' ');
       }

       String line = paddedTag + " | " + message;
       String text = line;
       if (t != null) {
          // The throwable is added through its toString, which gives its class and message but no
          // stack trace.
          text = line + " | " + t;
       }

       // LogRecord takes the current time when it is created, so the printed timestamp is the
       // moment of this call.
       LogRecord record = new LogRecord(level, text);
       // FileHandler formats and flushes on each publish, so the line reaches the file right away.
       this.fileHandler.publish(record);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged. The RuntimeException
        // return type only lets callers write "throw".
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
