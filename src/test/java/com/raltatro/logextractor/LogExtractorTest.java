/*
 * Runs the app's launch activity under Robolectric against a scratch filesystem. Each test writes
 * logs under /data/test and an ANR trace, launches the activity, clicks its buttons, then checks
 * the console text, the sent broadcasts and the files left behind. The tests share the launch,
 * console and write helpers, and removeFiles deletes what they create after each test so no state
 * carries over.
 */
package com.raltatro.logextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogExtractorTest {
    static final File LOG_DIR = new File("/data/test");
    static final File ANR_FILE = new File("/data/anr/traces.txt");

    /**
     * Takes the activity class from the package's launch intent rather than naming it. setup runs
     * create, start and resume, so the returned activity has already printed its file listing.
     */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raltatro.logextractor");
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static String console(Activity activity) {
        return ((TextView) activity.findViewById(R.id.console)).getText().toString();
    }

    static void write(File file, byte[] bytes) throws IOException {
        // Creates missing parents such as /data/anr first, since Files.write does not create
        // directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @After
    public void removeFiles() {
        // listFiles returns null when LOG_DIR does not exist, which the loop condition guards
        // against.
        File[] logs = LOG_DIR.listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        // File.delete only removes empty directories, so the log directory and trace file go
        // before /data/anr, and those before /data.
        for (File file : new File[] {LOG_DIR, ANR_FILE, ANR_FILE.getParentFile(), new File("/data")}) {
            file.delete();
        }
    }

    @Test
    public void launchTitlesTheWindowWithTheVersion() throws Exception {
        assertEquals("LogExtractor v1.0", launch().getTitle().toString());
    }

    @Test
    public void resumeListsLogFilesAndAnrTraces() throws Exception {
        write(new File(LOG_DIR, "kernel.log"), new byte[3 * 1024]);
        write(ANR_FILE, new byte[2048 + 10]);
        // 3072 bytes shows as 3KB and 2058 bytes as 2KB, so the extra 10 bytes are not rounded up.
        assertEquals("Number of Log files: 1\nkernel.log\t3KB\n/data/anr/traces.txt\t2KB\n\n", console(launch()));
    }

    @Test
    public void saveZipsNonEmptyLogsAndTracesAndAnnouncesTheArchive() throws Exception {
        write(new File(LOG_DIR, "kernel.log"), "kernel".getBytes());
        write(new File(LOG_DIR, "empty.log"), new byte[0]);
        write(ANR_FILE, "anr".getBytes());
        Activity activity = launch();
        activity.findViewById(R.id.save_to_storage).performClick();

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        File zip = new File(broadcasts.get(0).getData().getPath());
        // The expected path is external storage plus "Log_", the device name, the build id, then R
        // for user builds or D for any other build type.
        String prefix = Environment.getExternalStorageDirectory().getPath() + "/Log_robolectric_"
                + Build.ID + (Build.TYPE.equals("user") ? "R" : "D") + "_";
        // \Q and \E quote the prefix literally; the suffix is the timestamp: date, then hours h,
        // minutes m, seconds s and three-digit milliseconds ms.
        assertTrue(zip.getPath(), zip.getPath().matches(
                "\\Q" + prefix + "\\E\\d{4}-\\d\\d-\\d\\d-\\d\\dh\\d\\dm\\d\\ds\\d{3}ms\\.zip"));
        assertTrue(console(activity).endsWith("Saving logs to file " + zip.getPath() + "...\n\ndone.\n"));

        try (ZipFile archive = new ZipFile(zip)) {
            // empty.log is left out because it has no bytes, and each entry is stored under its
            // bare file name.
            assertEquals(2, archive.size());
            assertArrayEquals("kernel".getBytes(), archive.getInputStream(archive.getEntry("kernel.log")).readAllBytes());
            assertArrayEquals("anr".getBytes(), archive.getInputStream(archive.getEntry("traces.txt")).readAllBytes());
        }
    }

    @Test
    public void eraseDeletesEveryLogFile() throws Exception {
        write(new File(LOG_DIR, "kernel.log"), "kernel".getBytes());
        write(new File(LOG_DIR, "empty.log"), new byte[0]);
        Activity activity = launch();
        activity.findViewById(R.id.erase_all).performClick();

        assertEquals(0, LOG_DIR.list().length);
        String console = console(activity);
        assertTrue(console.contains("deleting file kernel.log\n"));
        assertTrue(console.contains("deleting file empty.log\n"));
        assertTrue(console.endsWith("\ndone.\nYou must reboot the device to get log files created again.\n"));
    }

    @Test
    public void missingFilesAreReportedAndNothingIsSaved() throws Exception {
        Activity activity = launch();
        // With nothing to list, the resume step reports both the empty log directory and the
        // missing trace.
        assertEquals("Found no file in /data/test\nFound no ANR file\n", console(activity));

        activity.findViewById(R.id.save_to_storage).performClick();
        assertTrue(console(activity).endsWith("\nFound no file in /data/test"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        activity.findViewById(R.id.erase_all).performClick();
        // Each click appends the same message without a trailing newline, so the save and erase
        // messages run together.
        assertTrue(console(activity).endsWith("Found no file in /data/testFound no file in /data/test"));
        // Erasing must not create the log directory when it was absent.
        assertFalse(LOG_DIR.exists());
    }
}
