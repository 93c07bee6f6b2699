package com.zenbeTia;

import static com.zenbeTia.InstallerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        setUpDevice();
    }

    @Test
    public void scanShowsEachArchiveSize() {
        MainActivity activity = startScanned();
        assertEquals("App Data (/data/data/) (46 B)", label(activity, 0));
    }
}
