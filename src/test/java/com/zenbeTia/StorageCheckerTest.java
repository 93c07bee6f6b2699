/*
 * Tests StorageChecker.check, which is given the targets, an archive-name list and sizes aligned
 * with that list. The summed size of the targets must fit the least free space among their
 * destinations; a destination that is null or does not exist counts as zero free.
 */
package com.zenbeTia;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageCheckerTest {
    private static final String[] NAMES = { "a.zip", "b.zip" };

    @Test
    public void theSumMustFitTheSmallestFreeSpace() {
        Context context = RuntimeEnvironment.getApplication();
        File roomy = context.getFilesDir();
        File tight = context.getCacheDir();
        ShadowStatFs.registerStats(roomy, 1000, 1000, 1000);
        // roomy has 1000 available blocks, tight only 10, so tight sets the limit.
        ShadowStatFs.registerStats(tight, 1000, 10, 10);
        StorageChecker checker = new StorageChecker(new AppLogger(context));
        long tightFree = 10L * ShadowStatFs.BLOCK_SIZE;

        // Two halves of tight's free space sum to exactly that space, and that is enough.
        StorageChecker.Result fits = checker.check(Arrays.asList(
                new ArchiveExtractor.ArchiveTarget("a.zip", roomy.getPath(), "A", 0),
                new ArchiveExtractor.ArchiveTarget("b.zip", tight.getPath(), "B", 0)),
                NAMES, new long[] { tightFree / 2, tightFree / 2 });
        assertTrue(fits.hasEnoughSpace);
        assertNull(fits.shortageDescription);

        // tightFree plus 1 MiB needed against tightFree free is exactly 1.0 MB short;
        // availableBytes reports tight's space, not roomy's.
        StorageChecker.Result shortOf = checker.check(Arrays.asList(
                new ArchiveExtractor.ArchiveTarget("a.zip", roomy.getPath(), "A", 0),
                new ArchiveExtractor.ArchiveTarget("b.zip", tight.getPath(), "B", 0)),
                NAMES, new long[] { tightFree, 1024 * 1024 });
        assertFalse(shortOf.hasEnoughSpace);
        assertEquals(tightFree, shortOf.availableBytes);
        assertEquals(tightFree + 1024 * 1024, shortOf.requiredBytes);
        // Amounts are bytes divided by 1048576, printed to one decimal.
        assertEquals(String.format("Need %.1f MB but only %.1f MB free (%.1f MB short)",
                (tightFree + 1024 * 1024) / 1048576.0, tightFree / 1048576.0, 1.0), shortOf.shortageDescription);
    }

    @Test
    public void anUnknownPlaceCountsAsNoFreeSpace() {
        StorageChecker checker = new StorageChecker(new AppLogger(RuntimeEnvironment.getApplication()));

        assertFalse(checker.check(Arrays.asList(new ArchiveExtractor.ArchiveTarget("a.zip", null, "A", 0)),
                NAMES, new long[] { 1, 0 }).hasEnoughSpace);
        assertFalse(checker.check(Arrays.asList(new ArchiveExtractor.ArchiveTarget("a.zip", "/no/such/place", "A", 0)),
                NAMES, new long[] { 1, 0 }).hasEnoughSpace);
        // other.zip is not in the names list, and the test expects it to pass even with no
        // destination.
        assertTrue(checker.check(Arrays.asList(new ArchiveExtractor.ArchiveTarget("other.zip", null, "X", 0)),
                NAMES, new long[] { 1, 0 }).hasEnoughSpace);
    }
}
