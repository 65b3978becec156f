/*
 * Keeps one directory per car under a cars folder in the app's files directory, each named by a
 * random UUID, plus a symlink named default that points at the current car. ensureDefaultCar, the
 * only public method, links default when it is missing: it reuses the sole existing car directory
 * or creates a fresh one. Every path is rebuilt from the Context on each call, so nothing is
 * cached between calls.
 */
package app.cars;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

public final class CarManager {
    public static final Companion Companion = new Companion();

    /**
     * Picks a random id and creates its directory, including a missing cars parent.
     */
    private UUID createCar(Context context) {
        UUID carId = UUID.randomUUID();
        Intrinsics.checkNotNull(carId);

        getCarDir(context, carId).mkdirs();

        return carId;
    }

    private File getCarDir(Context context, UUID carId) {
        return new File(getCarsDir(context), carId.toString());
    }

    private File getDefaultCarFile(Context context) {
        return new File(getCarsDir(context), "default");
    }

    private File getCarsDir(Context context) {
        return new File(context.getFilesDir(), "cars");
    }

    private boolean hasDefaultCar(Context context) {
        return getDefaultCarFile(context).exists();
    }

    private Collection<File> listCarDirs(Context context) {
        File carsDir = getCarsDir(context);

        if (!carsDir.exists()) {
            return CollectionsKt.emptyList();
        }

        // Only directories pass; default passes too, because isDirectory follows the symlink to
        // its target.
        File[] carDirs = carsDir.listFiles(CarManager::isCarDir);

        if (carDirs == null) {
            // listFiles gives null on an I/O error, and ensureDefaultCar then creates a new car.
            return null;
        }

        // The "default" entry is the symlink to the current car, not a car of its own
        Collection<File> result = new ArrayList<>();
        for (File candidate : carDirs) {
            if (!candidate.getName().equals("default")) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean isCarDir(File file) {
        return file.isDirectory();
    }

    private void setDefaultCar(Context context, UUID carId) {
        try {
            File carDir = getCarDir(context, carId);
            File defaultFile = getDefaultCarFile(context);

            Logger.INSTANCE.debug("setDefaultCar " + carDir + " → " + defaultFile);

            Os.symlink(carDir.getAbsolutePath(), defaultFile.getAbsolutePath());
        } catch (Throwable throwable) {
            // An ErrnoException from Os.symlink, for example when default already exists, leaves
            // here unchecked.
            throw sneakyThrow(throwable);
        }
    }

    public void ensureDefaultCar(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        if (hasDefaultCar(context)) {
            return;
        }

        UUID carId;
        Collection<File> carDirs = listCarDirs(context);

        // Exactly one car is adopted; zero cars, several cars or a failed listing (null) all lead
        // to a new car.
        if (carDirs != null && carDirs.size() == 1) {
            // The directory name is parsed back into the id; a name that is not a UUID makes
            // fromString throw.
            carId = UUID.fromString(CollectionsKt.first(carDirs).getName());
        } else {
            carId = createCar(context);
        }

        Intrinsics.checkNotNull(carId);
        setDefaultCar(context, carId);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged while
        // callers need no throws clause.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}
    }
}
