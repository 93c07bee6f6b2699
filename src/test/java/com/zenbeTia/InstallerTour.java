package com.zenbeTia;

import static com.zenbeTia.InstallerTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: opens the installer as a user does, grants "All files access" when asked,
 * prints what the screen shows and writes PNGs of it to target/tour/. It asserts nothing and is
 * left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallerTour {

    @Test
    public void openTheInstaller() throws IOException {
        setUpDevice();
        setAllFilesAccess(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = open().get();

        waitUntil(() -> alertTitled("File Permissions Required") != null);
        AlertDialog dialog = alertTitled("File Permissions Required");
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
        writePng(dialog.getWindow().getDecorView(), "permission-dialog.png");

        System.out.println("User taps: Open Settings, grants All files access and returns");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        setAllFilesAccess(RuntimeEnvironment.getApplication(), true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        for (int row = 0; row < 3; row++) {
            System.out.println("Row " + (row + 1) + ": " + label(activity, row)
                    + (activity.findViewById(BOXES[row]).isEnabled() ? "" : " [not selectable]"));
        }
        System.out.println("Extract enabled: " + activity.findViewById(R.id.dataManager_extractButton).isEnabled());
        writePng(activity.getWindow().getDecorView(), "installer.png");
    }

    private static void writePng(View view, String name) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/tour", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath());
    }
}
