/*
 * Checks FileLogTree planted in Timber at VERBOSE. Two tagged calls must give two lines in
 * files/sylelin.log, each with a date, the level letter and tag in a padded column, then the
 * message.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLogTreeTest {

    @After
    public void uprootAll() {
        // Trees planted in Timber stay for the process, so each test removes its own.
        Timber.uprootAll();
    }

    @Test
    public void writesEachLineWithItsLevelAndTag() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Timber.plant(new FileLogTree(context, Log.VERBOSE));

        Timber.tag("Start").i("app started");
        Timber.tag("Network").w("no answer");

        // The file is read right after logging, so both lines are expected to be there by then.
        List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "sylelin.log").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // After the date and time, any single token is accepted; the " +" after each tag allows
        // for its padding.
        String date = "\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2} \\S+";
        assertTrue(lines.get(0), lines.get(0).matches(date + " \\| I/Start +\\| app started"));
        assertTrue(lines.get(1), lines.get(1).matches(date + " \\| W/Network +\\| no answer"));
    }
}
