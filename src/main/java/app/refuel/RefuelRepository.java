/*
 * Keeps refuel records as one JSON file per record, named by the record's UUID, under
 * cars/default/refuels in the app's files directory. Reads go through readRefuel, which parses
 * with a Gson that knows OffsetDateTime. The list call reads every regular file, drops those that
 * fail to parse, and sorts the rest newest first. Adding writes or overwrites the record's file
 * and removing deletes it, and both then call every registered listener synchronously on the
 * caller's thread. The suspend-shaped methods never suspend: they ignore the Continuation and
 * return their value directly.
 */
package app.refuel;

import android.content.Context;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.coroutines.Continuation;
import kotlin.io.TextStreamsKt;

import app.json.OffsetDateTimeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import logging.Logger;

import java.time.OffsetDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.collections.ArraysKt;

public final class RefuelRepository implements RefuelDataSource {

    public static final Companion Companion = new Companion();

    /**
     * Copy-on-write lets a listener register or unregister from another thread, or from inside
     * onRefuelsChanged, while notifyRefuelsChanged iterates a snapshot without a
     * ConcurrentModificationException. Duplicates are allowed, so a listener added twice is called
     * twice, and each remove takes away one occurrence.
     */
    private final CopyOnWriteArrayList<RefuelListener> listeners =
            new CopyOnWriteArrayList<>();

    private void notifyRefuelsChanged() {
        Logger.INSTANCE.debug("dispatchRefuelsChanged " + listeners);
        for (final RefuelListener listener : listeners) {
            listener.onRefuelsChanged();
        }
    }

    /**
     * HTML escaping is off, so characters such as < > & are written into the files as-is instead
     * of as unicode escapes.
     */
    private static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter())
            .create();

    private Refuel readRefuel(File file) {

        Refuel result = null;
        try (final FileReader in = new FileReader(file)) {
            // A parse error yields null rather than an exception, so one bad file does not break
            // listing. The file is read a second time only to log its raw text.
            try {
                result = gson.fromJson(in, Refuel.class);
            } catch (final Throwable error) {
                // файл не разобрался — пишем в лог его содержимое
                try (FileReader in2 = new FileReader(file)) {
                    final String text = TextStreamsKt.readText(in2);
                    Logger.INSTANCE.error(error, "Can't read refuel " + file.getName() + ": '" + text + "'");
                }
            }
        } catch (final IOException error) {
            // I/O failures are rethrown unchanged without being declared.
            throw sneakyThrow(error);
        }

        return result;
    }

    private File refuelFile(Context context,
                            Refuel refuel) {
        return fileFor(context, refuel.getRefuelId());
    }

    private File fileFor(Context context,
                         UUID refuelId) {
        return new File(refuelsDir(context), refuelId.toString());
    }

    private File refuelsDir(Context context) {
        return new File(context.getFilesDir(), "cars/default/refuels");
    }

    private File[] listRefuelFiles(Context context) {

        Logger.INSTANCE.debug("list");

        final File dir = refuelsDir(context);
        if (!dir.exists()) {
            return new File[0];
        }

        // listFiles returns null if the path cannot be listed as a directory; readAllRefuels then
        // falls back to an empty list.
        return dir.listFiles(candidate -> isRefuelFile(candidate));
    }

    private static boolean isRefuelFile(File file) {
        return file.isFile();
    }

    private List<Refuel> readAllRefuels(Context context) {

        Logger.INSTANCE.debug("read");
        final File[] files = listRefuelFiles(context);
        if (files != null) {

            final List<File> fileList = ArraysKt.toList(files);
            if (fileList != null) {

                final Collection<Refuel> refuels = new ArrayList<Refuel>();
                for (final File file : fileList) {

                    final Refuel refuel = readRefuel(file);
                    if (refuel != null) {
                        refuels.add(refuel);
                    }
                }

                // новые заправки идут первыми
                final List<Refuel> result = CollectionsKt.sortedWith(refuels,
                        new NewestFirstComparator());
                if (result != null) {
                    return result;
                }
            }
        }

        return new ArrayList<Refuel>();
    }

    private void writeRefuel(Refuel refuel,
                             File file) throws IOException {

        // FileOutputStream truncates an existing file, so saving a record whose UUID is already
        // stored replaces its old content.
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file))) {

            gson.toJson(refuel, out);
        }
    }

    private void saveRefuel(Context context,
                            Refuel refuel) {

        Logger.INSTANCE.debug("write");
        final File file = refuelFile(context, refuel);
        final File dir = file.getParentFile();
        if ((dir != null) && !dir.exists()) {
            final File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writeRefuel(refuel, file);
        } catch (final IOException error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public void registerListener(RefuelListener listener) {
        Logger.INSTANCE.info("registerListener " + listener);
        listeners.add(listener);
    }

    @Override
    public Object getRefuels(
            Context context,
            Continuation<? super List<Refuel>> continuation) {

        Logger.INSTANCE.info("getRefuels");
        return readAllRefuels(context);
    }

    @Override
    public Object getRefuel(
            Context context,
            UUID refuelId,
            Continuation<? super Refuel> continuation) {

        // Returns null for a file that exists but does not parse, and throws FileNotFoundException
        // for an id with no file.
        return readRefuel(fileFor(context, refuelId));
    }

    @Override
    public Object addRefuel(
            Context context,
            Refuel refuel,
            Continuation<? super Unit> continuation) {

        Logger.INSTANCE.info("addRefuel " + refuel);
        saveRefuel(context, refuel);
        notifyRefuelsChanged();
        return Unit.INSTANCE;
    }

    @Override
    public Object removeRefuel(
            Context context,
            Refuel refuel,
            Continuation<? super Unit> continuation) {

        Logger.INSTANCE.info("removeRefuel " + refuel);

        // The result of delete is ignored, so listeners are notified whether or not a file existed
        // for this record.
        refuelFile(context, refuel).delete();
        notifyRefuelsChanged();
        return Unit.INSTANCE;
    }

    @Override
    public void unregisterListener(RefuelListener listener) {
        Logger.INSTANCE.info("unregisterListener " + listener);
        listeners.remove(listener);
    }

    // пробрасывает проверяемое исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable error) throws T {
        // The cast is erased, so the original checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...), so the
        // compiler sees that the path ends there.
        throw (T) error;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    private static final class NewestFirstComparator implements Comparator<Refuel> {

        @Override
        public final int compare(Refuel a, Refuel b) {
            // The arguments are swapped to sort by date in descending order. compareValues ranks
            // null below any date, so with the swap, records without a date go last.
            return ComparisonsKt.compareValues(b.getDate(), a.getDate());
        }
    }
}
