/*
 * Checks that automatic cloud backup runs only when the schedule is due, reading the last-backup
 * time stored as "last" in the welsavel_backup preferences. The test sets that time and the
 * schedule by hand, calls autoIfDue, and compares the time afterwards.
 */
package pk.welsavel.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test public void autoBackupRunsOnlyWhenTheScheduleIsDue() throws Exception {
        CloudStub cloud = Robo.cloud(d -> { });
        HybridActivity home = Robo.signIn(Robo.newPhone(), "Amna").get();
        SharedPreferences prefs = home.getSharedPreferences("welsavel_backup", Context.MODE_PRIVATE);
        // Signing in backs up at once: the default schedule is daily and nothing was backed up.
        Robo.waitFor(() -> prefs.getLong("last", 0) > 0);
        CloudBackup backup = new CloudBackup(home);

        // Six days under a weekly schedule is not yet due, and an OFF schedule is never due; the
        // sleep and idle give a wrongly started backup time to overwrite "last" before the check.
        long sixDaysAgo = System.currentTimeMillis() - 6 * DAY;
        backup.setScheduleDays(CloudBackup.WEEKLY);
        prefs.edit().putLong("last", sixDaysAgo).commit();
        backup.autoIfDue();
        backup.setScheduleDays(CloudBackup.OFF);
        prefs.edit().putLong("last", 1).commit();
        backup.autoIfDue();
        Thread.sleep(500);
        Robo.idle();
        assertEquals("neither a week-old-but-one backup nor an OFF schedule backs up", 1, prefs.getLong("last", 0));

        backup.setScheduleDays(CloudBackup.WEEKLY);
        // Eight days ago is past the weekly mark, so a backup runs, records a recent time and sets
        // "auto" to true.
        prefs.edit().putLong("last", System.currentTimeMillis() - 8 * DAY).commit();
        backup.autoIfDue();
        Robo.waitFor(() -> prefs.getLong("last", 0) > System.currentTimeMillis() - DAY);
        assertTrue(prefs.getBoolean("auto", false));
        cloud.stop();
    }
}
