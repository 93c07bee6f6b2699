package com.zenbeTia;

import static com.zenbeTia.InstallerTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
        MainActivity activity = openWithoutAccess(RuntimeEnvironment.getApplication());
        AlertDialog dialog = alertTitled("File Permissions Required");
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
        ScreenPng.write(dialog.getWindow().getDecorView(), "permission-dialog.png");

        System.out.println("User taps: Open Settings, grants All files access and returns");
        answerPermissionDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        setAllFilesAccess(RuntimeEnvironment.getApplication(), true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        for (int row = 0; row < 3; row++) {
            System.out.println("Row " + (row + 1) + ": " + label(activity, row)
                    + (activity.findViewById(BOXES[row]).isEnabled() ? "" : " [not selectable]"));
        }
        System.out.println("Extract enabled: " + activity.findViewById(R.id.dataManager_extractButton).isEnabled());
        ScreenPng.write(activity.getWindow().getDecorView(), "installer.png");
    }
}
