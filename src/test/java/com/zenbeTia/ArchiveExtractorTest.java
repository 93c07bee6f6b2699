/*
 * Runs ArchiveExtractor on one archive per call into a dest folder under the app's files
 * directory. The test owns the paused and cancelled flags handed to the extractor, and every
 * callback outcome is appended to results as a string, so a test checks both which outcome came
 * and how often.
 */
package com.zenbeTia;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {
    /**
     * Handed to the extractor in setUp; only cancelled is ever set here, and only before
     * extraction starts.
     */
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final List<String> results = new ArrayList<>();
    private ArchiveExtractor extractor;
    private File dest;

    private final ArchiveExtractor.ExtractionCallback callback = new ArchiveExtractor.ExtractionCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(String error) {
            results.add("failure: " + error);
        }

        @Override
        public void onCancelled() {
            results.add("cancelled");
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        extractor = new ArchiveExtractor(context, paused, cancelled, new AppLogger(context));
        dest = new File(context.getFilesDir(), "dest");
    }

    /**
     * Extracts one archive into dest under the display name "Test", which the progress listener
     * receives; a null listener means no progress reports are checked.
     */
    private void extract(String archive, ArchiveExtractor.ProgressListener listener) {
        extractor.extractAll(Collections.singletonList(
                new ArchiveExtractor.ArchiveTarget(archive, dest.getPath(), "Test", 0)), 0, listener, callback);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void splitPartsAreJoinedInOrder() throws Exception {
        // The split archive's size is known before extraction; afterwards both parts' files exist
        // and the marker records the archive.
        assertEquals(1680, extractor.getUncompressedSize("splitTest.zip"));
        extract("splitTest.zip", null);

        assertEquals(Collections.singletonList("success"), results);
        assertTrue(read(new File(dest, "split/first.txt")).startsWith("first part of a split archive\n"));
        assertEquals(480, new File(dest, "split/second.txt").length());
        assertTrue(extractor.isExtracted("splitTest.zip", dest.getPath()));
        assertEquals("splitTest.zip", extractor.readInstallInfo("splitTest.zip", dest.getPath()).archiveName);
    }

    @Test
    public void anEntryLeavingTheDestinationIsSkipped() throws Exception {
        // The archive still succeeds as a whole: the entry that would resolve into dest's parent
        // is dropped and the in-bounds one is written.
        extract("slipTest.zip", null);

        assertEquals(Collections.singletonList("success"), results);
        assertEquals("stays inside\n", read(new File(dest, "kept.txt")));
        assertFalse(new File(dest.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void aFailedArchiveLeavesNoMarkerAndReportsFailure() throws Exception {
        // A stale marker named after the archive plus .install.json is planted first; the broken
        // archive's failure is expected to delete it.
        assertTrue(dest.mkdirs());
        File marker = new File(dest, "brokenTest.zip.install.json");
        assertTrue(marker.createNewFile());

        extract("brokenTest.zip", null);
        // Two runs append two failures in order; a missing archive's message names it, and its
        // size reads as 0.
        extract("missing.zip", null);

        assertEquals(2, results.size());
        assertTrue(results.get(0).startsWith("failure: "));
        assertEquals("failure: Archive not found: missing.zip", results.get(1));
        assertFalse(marker.exists());
        assertEquals(0, extractor.getUncompressedSize("missing.zip"));
    }

    @Test
    public void aCancelBeforeAnArchiveExtractsNothing() {
        // With cancelled set beforehand, only onCancelled fires and dest is never created.
        cancelled.set(true);
        extract("splitTest.zip", null);

        assertEquals(Collections.singletonList("cancelled"), results);
        assertFalse(dest.exists());
    }

    @Test
    public void progressIsReportedEveryMegabyteCumulatively() {
        List<Long> reported = new ArrayList<>();
        // Each report is cumulative and at least 1 MiB past the last, e.g. 1 MiB then 2 MiB; at
        // least two come, and none is above 3 MiB.
        extract("progressTest.zip", (done, total, name) -> {
            assertEquals("Test", name);
            reported.add(done);
        });

        assertEquals(Collections.singletonList("success"), results);
        assertTrue(reported.size() >= 2);
        long previous = 0;
        for (long done : reported) {
            assertTrue(done - previous >= 1024 * 1024);
            previous = done;
        }
        assertTrue(previous <= 3 * 1024 * 1024);
    }
}
