/*
 * Checks that AppLogger writes each entry both to its own log file and to a same-named copy under
 * the public Downloads folder, with an exception's stack trace following its line.
 */
package com.zenbeTia;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    @Test
    public void eachEntryGoesToThePrivateLogAndThePublicCopy() throws Exception {
        AppLogger logger = new AppLogger(RuntimeEnvironment.getApplication());
        logger.i("Tag", "first entry");
        logger.e("Tag", "second entry", new IllegalStateException("boom"));

        File publicCopy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DataManager/logs/" + logger.getLogFile().getName());
        for (File log : new File[] { logger.getLogFile(), publicCopy }) {
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // (?s) lets the final .* run over the multi-line stack trace; each entry line is two
            // space-free tokens, then the level letter, a slash, the tag and the message.
            assertTrue(text, text.matches("(?s)\\S+ \\S+ I/Tag: first entry\n\\S+ \\S+ E/Tag: second entry\n"
                    + "java.lang.IllegalStateException: boom\n.*"));
        }
        assertTrue(logger.getLogFile().getName().startsWith("com.zenbeTia_"));
    }
}
