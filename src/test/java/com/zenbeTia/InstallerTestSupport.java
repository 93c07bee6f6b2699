package com.zenbeTia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user would: its scan and extraction run on their own threads. */
final class InstallerTestSupport {
    private static final int[] LABELS = {
            R.id.dataManager_archive1Text, R.id.dataManager_archive2Text, R.id.dataManager_archive3Text };
    static final int[] BOXES = {
            R.id.dataManager_archive1CheckBox, R.id.dataManager_archive2CheckBox, R.id.dataManager_archive3CheckBox };

    private static final List<ActivityController<MainActivity>> OPENED = new ArrayList<>();

    private InstallerTestSupport() {
    }

    /** A device with shared storage mounted and about 4 GB free everywhere. */
    static void setUpDevice() {
        ShadowEnvironment.addExternalDir("emulated");
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
    }

    /** Whether the app holds "All files access". */
    static void setAllFilesAccess(Context context, boolean granted) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Opens the app and waits for its scan to finish and the rows to bind. */
    static MainActivity startScanned() {
        MainActivity activity = open().get();
        waitUntil(() -> label(activity, 0).length() > 0);
        return activity;
    }

    /** Opens the app without "All files access"; the scan then asks for it. */
    static MainActivity openWithoutAccess(Context context) {
        setAllFilesAccess(context, false);
        MainActivity activity = open().get();
        waitUntil(() -> alertTitled("File Permissions Required") != null);
        return activity;
    }

    static void answerPermissionDialog(int button) {
        alertTitled("File Permissions Required").getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        OPENED.add(controller);
        return controller;
    }

    /** Destroys what a test opened, so no worker's late post reaches the next test. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : OPENED) controller.destroy();
        OPENED.clear();
    }

    static String label(MainActivity activity, int row) {
        return ((TextView) activity.findViewById(LABELS[row])).getText().toString();
    }

    /** Runs the main looper until the condition holds, giving the worker threads time. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog alertTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !title.contentEquals(shadowOf(dialog).getTitle())) return null;
        return dialog;
    }

    /** The activity's logger: holding its lock stops the extraction worker at its first entry. */
    static AppLogger logger(MainActivity activity) {
        try {
            Field f = MainActivity.class.getDeclaredField("logger");
            f.setAccessible(true);
            return (AppLogger) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
