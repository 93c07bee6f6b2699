package com.zenbeTia;

import android.os.StatFs;

import java.io.File;
import java.util.List;

/**
 * Verifies that sufficient free space is available at the destinations of all archive targets.
 */
public class StorageChecker {

    private static final String TAG = "StorageChecker";

    private static final boolean DEBUG_SIMULATE_NO_SPACE = false;

    private final AppLogger logger;

    public StorageChecker(AppLogger logger) {
        this.logger = logger;
    }

    // ── Result types ──────────────────────────────────────────────────────────

    public static final class Result {
        public final boolean hasEnoughSpace;
        public final String shortageDescription;
        public final long availableBytes;
        public final long requiredBytes;

        private Result(boolean ok, long available, long required, String desc) {
            this.hasEnoughSpace = ok;
            this.availableBytes = available;
            this.requiredBytes = required;
            this.shortageDescription = desc;
        }

        static Result ok(long available, long required) {
            // The description is null when space suffices.
            return new Result(true, available, required, null);
        }

        static Result insufficient(long available, long required) {
            // Only reached when available < required, so the shortfall is always positive.
            long shortfall = required - available;
            String desc = String.format("Need %.1f MB but only %.1f MB free (%.1f MB short)",
                    toMb(required), toMb(available), toMb(shortfall));
            return new Result(false, available, required, desc);
        }

        private static double toMb(long bytes) {
            // Binary megabytes: 1,572,864 bytes gives 1.5.
            return bytes / (1024.0 * 1024.0);
        }
    }

    /**
     * Checks whether there is enough space for all archives in the given targets.
     * <p>
     * The sizes of all targets' archives are summed and compared against the smallest
     * free space found among the targets' destination paths.
     *
     * @param targets      The archive targets.
     * @param archiveNames All archive names.
     * @param archiveSizes Byte sizes, parallel to {@code archiveNames}.
     * @return A {@link Result} describing whether installation can proceed.
     */
    public Result check(List<ArchiveExtractor.ArchiveTarget> targets, String[] archiveNames, long[] archiveSizes) {
        long totalRequired = 0;
        long minAvailable = Long.MAX_VALUE;

        for (ArchiveExtractor.ArchiveTarget target : targets) {
            long archiveSize = getSizeFor(target.archiveName, archiveNames, archiveSizes);
            totalRequired += archiveSize;

            long free = getFreeBytes(target.destinationPath);

            logger.d(TAG, target.displayName + ": needs " + archiveSize + " B, free " + free + " B");
            // The smallest free space is checked against the sum of all archives, so each
            // destination must fit the whole total, not just its own archive.
            minAvailable = Math.min(minAvailable, free);
        }

        // With no targets the minimum stays at Long.MAX_VALUE, so it is reset to 0. Since nothing
        // is required either, 0 >= 0 still reports OK.
        if (minAvailable == Long.MAX_VALUE) minAvailable = 0;

        if (minAvailable >= totalRequired) {
            logger.i(TAG, "Storage check OK: " + Result.toMb(minAvailable) + " MB available");
            return Result.ok(minAvailable, totalRequired);
        }

        Result result = Result.insufficient(minAvailable, totalRequired);
        logger.w(TAG, "Storage check failed: " + result.shortageDescription);
        return result;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private long getFreeBytes(String path) {
        // Any unreadable location counts as 0 bytes free, so a shortage is reported unless nothing
        // is required.
        if (path == null) return 0;
        try {
            File f = new File(path);
            // If the path doesn't exist yet, fall back to its parent directory
            if (!f.exists()) {
                // Only one level up is tried; if the parent is missing too, 0 is returned.
                f = f.getParentFile();
            }
            if (f == null || !f.exists()) return 0;
            StatFs stat = new StatFs(f.getAbsolutePath());
            // Free blocks times block size, e.g. 1000 blocks of 4096 bytes gives 4,096,000 bytes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            logger.w(TAG, "Cannot determine free space for: " + path);
            return 0;
        }
    }

    /**
     * Names not found count as 0 bytes, and the first matching name wins. The sizes array must be
     * at least as long as the names array.
     */
    private long getSizeFor(String archiveName, String[] names, long[] sizes) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(archiveName)) return sizes[i];
        }
        return 0;
    }
}
