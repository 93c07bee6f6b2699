/*
 * Drives MainActivity through the helpers in InstallerTestSupport: the startup scan that labels
 * three archive rows, extraction through the progress dialog's pause, cancel and minimize buttons,
 * the free-space refusal, the file-access permission paths, the web button and launching the game.
 * Tests that must press a progress-dialog button before the worker gets anywhere do so while
 * holding the activity's logger lock. tearDown destroys every opened activity so a worker's late
 * post cannot reach the next test.
 */
package com.zenbeTia;

import static com.zenbeTia.InstallerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    /**
     * The app's private data directory, one level above files/; App Data extracts here and its
     * marker lives here.
     */
    private File appData;

    @Before
    public void setUp() {
        setUpDevice();
        context = RuntimeEnvironment.getApplication();
        appData = context.getFilesDir().getParentFile();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private File marker() {
        return new File(appData, "archiveData.zip.install.json");
    }

    /**
     * Ticks the App Data row and insists Extract became enabled before pressing it.
     */
    private static void tickAndExtract(MainActivity activity) {
        ((CheckBox) activity.findViewById(BOXES[0])).performClick();
        Button extract = activity.findViewById(R.id.dataManager_extractButton);
        assertTrue(extract.isEnabled());
        extract.performClick();
    }

    /**
     * Looks up a button in the most recent dialog, which right after Extract is the progress
     * dialog.
     */
    private static Button progressButton(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Counts every dialog shown with this title, dismissed ones included, so repeated dialogs can
     * be counted.
     */
    private static int shown(String title) {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) count++;
        }
        return count;
    }

    @Test
    public void scanShowsSizeInstalledOrUnavailableAndCachesSizes() throws Exception {
        // A marker in the parent of the external files directory makes User Data read as INSTALLED
        // and unselectable.
        File userData = context.getExternalFilesDir(null).getParentFile();
        assertTrue(new File(userData, "archiveUserData.zip.install.json").createNewFile());
        // Cached sizes are keyed by archive name plus "_" and the APK's modification time; a
        // cached 0 makes Obb Cache read as UNAVAILABLE.
        String apkTime = "_" + new File(context.getApplicationInfo().sourceDir).lastModified();
        context.getSharedPreferences("GameDataManagerPrefs_sizes", Context.MODE_PRIVATE).edit()
                .putLong("archive_size_archiveObbCache.zip" + apkTime, 0).commit();

        MainActivity activity = startScanned();

        // App Data's 46 B is computed by the scan and then stored under the same kind of key; with
        // nothing ticked, Extract stays disabled.
        assertEquals("App Data (/data/data/) (46 B)", label(activity, 0));
        assertTrue(((CheckBox) activity.findViewById(BOXES[0])).isEnabled());
        assertEquals("User Data (/Android/data/) — INSTALLED", label(activity, 1));
        assertFalse(activity.findViewById(BOXES[1]).isEnabled());
        assertEquals("Obb Cache (/Android/obb/) — UNAVAILABLE", label(activity, 2));
        assertFalse(activity.findViewById(BOXES[2]).isEnabled());
        assertFalse(activity.findViewById(R.id.dataManager_extractButton).isEnabled());
        assertEquals(46, context.getSharedPreferences("GameDataManagerPrefs_sizes", Context.MODE_PRIVATE)
                .getLong("archive_size_archiveData.zip" + apkTime, -1));
    }

    @Test
    public void extractInstallsTheTickedArchiveAndRescans() {
        MainActivity activity = startScanned();
        tickAndExtract(activity);

        // The progress dialog appears at once; files, marker and the completion dialog come from
        // the worker, and the rescan then labels the row with a date-stamped INSTALLED.
        assertNotNull(progressButton(R.id.dataManager_pauseButton));
        waitUntil(() -> alertTitled("Installation Complete") != null);
        assertTrue(new File(appData, "files/game_data.txt").isFile());
        assertTrue(new File(appData, "files/config/settings.txt").isFile());
        assertTrue(marker().isFile());
        waitUntil(() -> label(activity, 0).contains("INSTALLED"));
        assertTrue(label(activity, 0).matches("App Data \\(/data/data/\\) — INSTALLED \\d{4}-\\d\\d-\\d\\d .*"));
    }

    @Test
    public void pauseHoldsTheExtractionUntilContinue() throws Exception {
        MainActivity activity = startScanned();
        Button pause;
        // Pause is pressed while the worker is held, so it takes effect before any file is
        // written.
        synchronized (logger(activity)) {
            tickAndExtract(activity);
            pause = progressButton(R.id.dataManager_pauseButton);
            pause.performClick();
        }
        assertEquals("Continue", pause.getText().toString());
        // Well after the lock is released the marker is still absent, showing the pause holds;
        // Continue then lets it finish.
        Thread.sleep(300);
        assertFalse(marker().exists());

        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        waitUntil(() -> alertTitled("Installation Complete") != null);
        assertTrue(marker().isFile());
    }

    @Test
    public void cancelStopsWithoutAnErrorOrMarker() {
        MainActivity activity = startScanned();
        // Cancel is pressed while the worker is held, so it stops before writing anything.
        synchronized (logger(activity)) {
            tickAndExtract(activity);
            progressButton(R.id.dataManager_cancelButton).performClick();
        }
        assertEquals("Extraction cancelled", ShadowToast.getTextOfLatestToast());
        // The worker's end starts a second scan; once that is done, no result dialog has shown.
        waitUntil(() -> shown("Checking archives…") == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shown("Installation Error") + shown("Installation Complete"));
        assertFalse(marker().exists());
    }

    @Test
    public void minimizeKeepsExtractingAndStillReports() {
        MainActivity activity = startScanned();
        Dialog progress;
        // Minimize hides the progress dialog without stopping the worker, which still shows the
        // completion dialog and writes the marker.
        synchronized (logger(activity)) {
            tickAndExtract(activity);
            progress = ShadowDialog.getLatestDialog();
            progressButton(R.id.dataManager_minimizeButton).performClick();
        }
        assertFalse(progress.isShowing());
        assertEquals("Extraction continues in background", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> alertTitled("Installation Complete") != null);
        assertTrue(marker().isFile());
    }

    @Test
    public void progressShowsThePercentageOfTheSummedSize() throws Exception {
        MainActivity activity = startScanned();
        // updateProgress is private, so it is called by reflection with done bytes, total bytes
        // and archive name while the worker is held.
        Method update = MainActivity.class.getDeclaredMethod("updateProgress", long.class, long.class, String.class);
        update.setAccessible(true);
        synchronized (logger(activity)) {
            tickAndExtract(activity);
            Dialog progress = ShadowDialog.getLatestDialog();
            TextView pct = progress.findViewById(R.id.dataManager_progressText);
            TextView size = progress.findViewById(R.id.dataManager_sizeText);

            // 750 of 1000 gives 75% on both the text and the bar, sizes in bytes, and the archive
            // name after "Extracting:".
            update.invoke(activity, 750L, 1000L, "App Data");
            assertEquals("75%", pct.getText().toString());
            assertEquals(75, ((ProgressBar) progress.findViewById(R.id.dataManager_progressBar)).getProgress());
            assertEquals("750 B / 1000 B", size.getText().toString());
            assertEquals("Extracting: App Data",
                    ((TextView) progress.findViewById(R.id.dataManager_currentArchiveText)).getText().toString());

            // 1500 of 1000 is capped at 100%.
            update.invoke(activity, 1500L, 1000L, "App Data");
            assertEquals("100%", pct.getText().toString());

            // A total of 0 shows 0% and a size placeholder rather than dividing by zero.
            update.invoke(activity, 10L, 0L, "App Data");
            assertEquals("0%", pct.getText().toString());
            assertEquals("Calculating size…", size.getText().toString());
            // Cancelling before the lock is released lets the worker end without installing.
            progressButton(R.id.dataManager_cancelButton).performClick();
        }
    }

    @Test
    public void notEnoughSpaceRefusesAndLeavesExtractUsable() {
        // App Data's place reports 0 free blocks, so the summed size cannot fit.
        ShadowStatFs.registerStats(appData, 100, 0, 0);
        MainActivity activity = startScanned();
        tickAndExtract(activity);

        AlertDialog refusal = alertTitled("Not Enough Space");
        assertNotNull(refusal);
        // The refusal gives the needed, free and short amounts in MB with one decimal; free here
        // is 0.0.
        assertTrue(shadowOf(refusal).getMessage().toString()
                .matches("(?s)Cannot start installation.\n\nNeed .* MB but only 0.0 MB free \\(.* MB short\\)"));
        assertFalse(marker().exists());
        assertFalse(new File(appData, "files/game_data.txt").exists());

        // After dismissing, Extract still works and refuses again the same way, with no toast
        // shown.
        refusal.dismiss();
        activity.findViewById(R.id.dataManager_extractButton).performClick();
        assertTrue(alertTitled("Not Enough Space").isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allFilesAccessGrantedInSettingsBindsTheRows() {
        MainActivity activity = openWithoutAccess(context);
        // The positive button opens the system all-files-access screen for this package; no rows
        // are bound until the app comes back with access granted.
        answerPermissionDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.zenbeTia", settings.getDataString());
        assertEquals("", label(activity, 0));

        setAllFilesAccess(context, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("App Data (/data/data/) (46 B)", label(activity, 0));
    }

    @Test
    public void refusedOrCancelledAccessFinishesWithAToast() {
        // Both the negative button and a cancelled return from settings finish the activity with
        // the same toast; the toasts are reset in between so the second check cannot pass on the
        // first toast.
        MainActivity cancelled = openWithoutAccess(context);
        answerPermissionDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals("File access permissions are required.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        MainActivity refused = openWithoutAccess(context);
        answerPermissionDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertEquals("File access permissions are required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyPermissionResultBindsOrFinishes() {
        String[] storage = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE };
        // The legacy result with request code 1000 binds the rows only when every permission is
        // granted; one denial finishes the activity with the toast.
        MainActivity granted = openWithoutAccess(context);
        granted.onRequestPermissionsResult(1000, storage,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("App Data (/data/data/) (46 B)", label(granted, 0));
        assertFalse(granted.isFinishing());

        MainActivity denied = openWithoutAccess(context);
        denied.onRequestPermissionsResult(1000, storage,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertTrue(denied.isFinishing());
        assertEquals("File access permissions are required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webButtonOpensTheInstallerPage() {
        MainActivity activity = startScanned();
        activity.findViewById(R.id.dataManager_web_button).performClick();
        // Web opens the installer page with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://channel.example/installer", view.getDataString());
    }

    @Test
    public void launchStartsTheGameAndHideMenuSkipsTheInstallerNextTime() {
        MainActivity activity = startScanned();
        ((CheckBox) activity.findViewById(R.id.dataManager_hide_menu_checkbox)).setChecked(true);
        // With hide menu ticked, Launch starts the launcher activity and finishes; starting that
        // activity makes it the player class's current activity.
        activity.findViewById(R.id.dataManager_launch_button).performClick();

        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityLauncherActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Activity player = Robolectric.buildActivity(UnityLauncherActivity.class, game).setup().get();
        assertSame(player, UnityPlayer.currentActivity);

        // The next open goes straight to the game and finishes without showing the installer, so
        // its Extract button is absent.
        MainActivity again = open().get();
        assertEquals(UnityLauncherActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.dataManager_extractButton));
    }

    @Test
    public void aGameThatCannotStartFromTheHiddenMenuShowsAnError() {
        // The hide_menu flag is set directly and the launcher activity is unregistered, with
        // activity checking on so starting it fails.
        context.getSharedPreferences("GameDataManagerPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("hide_menu", true).commit();
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, UnityLauncherActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The failure shows an error toast and the installer stays open instead of finishing.
        MainActivity activity = open().get();
        assertEquals("Error launching application", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
