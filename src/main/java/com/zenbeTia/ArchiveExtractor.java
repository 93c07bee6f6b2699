/*
 * Unpacks ZIP archives stored in the app's assets into destination folders and records each
 * finished archive with a JSON marker file beside its output. Archives are opened as one asset or,
 * failing that, as numbered parts joined into one stream, then read with ZipInputStream and copied
 * in 512 KB chunks. extractAll works through a list of ArchiveTarget in order, carrying one
 * running byte count across archives for ProgressListener and ending on one ExtractionCallback
 * method. Pause and cancel come from two AtomicBoolean flags owned by the caller; this class only
 * reads them, polling while paused. isExtracted and readInstallInfo only look at the marker, so
 * they answer correctly only after extractAll has written it.
 */
package com.zenbeTia;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Извлекает ZIP-архивы (или split-архивы) из assets/ в целевую папку.
 *
 * <ul>
 *   <li><b>Маркер установки:</b> создаёт {@code <archive>.install.json}
 *       рядом с распакованными файлами.</li>
 *   <li><b>Пауза/отмена:</b> проверяет {@link AtomicBoolean} паузы внутри
 *       цикла копирования — пауза мгновенная, без ожидания конца файла.</li>
 *   <li><b>Zip Slip:</b> каждый путь внутри zip проверяется по canonical path.</li>
 *   <li><b>Split-архивы:</b> файлы {@code <name>.001}, {@code .002}, …
 *       склеиваются через {@link SequenceInputStream}.</li>
 *   <li><b>Стриминг:</b> данные идут через 512 KB буфер, ZIP не загружается в память.</li>
 * </ul>
 */
public class ArchiveExtractor {

    private static final String TAG = "ArchiveExtractor";
    /**
     * Used both as the BufferedInputStream size and as the copy buffer, which extractSingle
     * allocates once per archive.
     */
    private static final int BUFFER_SIZE = 512 * 1024;
    /**
     * A progress callback fires once at least this many bytes have been written since the previous
     * one; with full 512 KB reads that is every second read.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1024 * 1024; // 1 MB
    /**
     * Appended to the archive name, so "data.zip" gets the marker "data.zip.install.json" inside
     * its destination folder.
     */
    private static final String EXTRACTION_MARKER = ".install.json";
    private static final int MARKER_VERSION = 1;

    /** Результат проверки маркера выполнения. */
    public static final class InstallInfo {
        /**
         * Each field holds the JSON key of the same name written by createMarker.
         */
        public final int version;
        public final String installedAt;
        public final String archiveName;
        public final long uncompressedSize;

        public InstallInfo(int version, String installedAt, String archiveName, long uncompressedSize) {
            this.version = version;
            this.installedAt = installedAt;
            this.archiveName = archiveName;
            this.uncompressedSize = uncompressedSize;
        }
    }

    private final AssetManager assetManager;
    /**
     * Read here but never set; the caller flips these from another thread, so the same instances
     * must be shared with it.
     */
    private final AtomicBoolean isPaused;
    private final AtomicBoolean isCancelled;
    private final AppLogger logger;

    public ArchiveExtractor(Context context,
                            AtomicBoolean isPaused,
                            AtomicBoolean isCancelled,
                            AppLogger logger) {
        this.assetManager = context.getApplicationContext().getAssets();
        this.isPaused = isPaused;
        this.isCancelled = isCancelled;
        this.logger = logger;
    }

    // --- Публичные методы ---

    /**
     * Открывает архив как единый поток (с поддержкой split-формата).
     *
     * @param archiveName имя архива или базовое имя split-набора
     * @return поток чтения ZIP-данных (необходимо закрыть)
     * @throws IOException если архив не найден
     */
    public InputStream openArchive(String archiveName) throws IOException {
        // A whole asset is tried first; any IOException falls through to the split lookup, so a
        // missing archive is finally reported as "Archive not found".
        try {
            return assetManager.open(archiveName);
        } catch (IOException e) {
            return openSplitArchive(archiveName);
        }
    }

    /**
     * Возвращает суммарный размер распакованных данных в ZIP-архиве.
     * Суммирует ZipEntry.getSize() по всем записям; при ошибке чтения возвращает 0.
     */
    public long getUncompressedSize(String archiveName) {
        // Reads the whole archive once through entry headers, apart from the later extraction
        // pass.
        try (InputStream is = openArchive(archiveName);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE))) {
            long total = 0;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // ZipEntry.getSize returns -1 when the size is not in the local header, and such
                // entries add nothing, so the sum can be below the real total.
                if (!entry.isDirectory() && entry.getSize() > 0) total += entry.getSize();
                zis.closeEntry();
            }
            return total;
        } catch (IOException e) {
            logger.w(TAG, "Cannot read archive: " + archiveName, e);
            return 0;
        }
    }

    /** Проверяет наличие маркера выполнения. */
    public boolean isExtracted(String archiveName, String destinationPath) {
        // Only the marker file's presence is checked; the extracted files themselves are not
        // inspected.
        if (destinationPath == null) return false;
        File marker = new File(destinationPath, archiveName + EXTRACTION_MARKER);
        return marker.exists();
    }

    /** Читает информацию из маркера выполнения. Возвращает null если маркера нет. */
    public InstallInfo readInstallInfo(String archiveName, String destinationPath) {
        if (destinationPath == null) return null;
        File marker = new File(destinationPath, archiveName + EXTRACTION_MARKER);
        if (!marker.exists()) return null;
        // Lines are joined without separators, which JSON parsing tolerates because line breaks
        // there are only whitespace.
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject json = new JSONObject(sb.toString());
            return new InstallInfo(
                    json.getInt("version"),
                    json.getString("installedAt"),
                    json.getString("archiveName"),
                    json.getLong("uncompressedSize")
            );
        } catch (IOException | JSONException e) {
            logger.w(TAG, "Could not read install marker: " + marker.getPath(), e);
            return null;
        }
    }

    /**
     * Распаковывает список архивов синхронно. Вызывать из фонового потока.
     *
     * @param archives   список архивов для распаковки (с известными destinationPath)
     * @param totalBytes суммарный размер всех архивов (для вычисления прогресса)
     * @param listener   слушатель прогресса
     * @param callback   обработчик результата
     */
    public void extractAll(List<ArchiveTarget> archives,
                           long totalBytes,
                           ProgressListener listener,
                           ExtractionCallback callback) {
        logger.i(TAG, "Starting extraction of " + archives.size() + " archive(s), " + totalBytes + " bytes total");
        // Carried from archive to archive so that progress is reported against totalBytes for the
        // whole list.
        long totalExtracted = 0;

        for (ArchiveTarget target : archives) {
            // Cancellation is seen here only between archives; a cancel during an archive makes
            // extractSingle throw "Extraction cancelled", which goes to onFailure instead.
            if (isCancelled.get()) {
                logger.i(TAG, "Extraction cancelled before: " + target.archiveName);
                callback.onCancelled();
                return;
            }
            try {
                logger.i(TAG, "Extracting: " + target.archiveName + " -> " + target.destinationPath);
                totalExtracted = extractSingle(target, totalExtracted, totalBytes, listener);
                logger.i(TAG, "Extracted OK: " + target.archiveName);
            } catch (IOException e) {
                logger.e(TAG, "Extraction failed for " + target.archiveName, e);
                // The loop stops at the first failing archive; archives already finished keep
                // their files and markers.
                callback.onFailure(e.getMessage());
                return;
            }
        }

        logger.i(TAG, "All archives extracted successfully");
        callback.onSuccess();
    }

    // --- Внутренние методы ---

    private long extractSingle(ArchiveTarget target,
                               long startExtracted,
                               long totalBytes,
                               ProgressListener listener) throws IOException {
        File destDir = new File(target.destinationPath);
        ensureDirectory(destDir);

        File markerFile = new File(destDir, target.archiveName + EXTRACTION_MARKER);
        long extracted = startExtracted;
        // Reset to the carried total for each archive: starting at 3.5 MB, the first callback here
        // comes when extracted reaches 4.5 MB.
        long lastProgress = startExtracted;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (InputStream is = openArchive(target.archiveName);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE))) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Checked once per entry before any output file is opened, and again for each
                // buffer in the copy loop below.
                if (!waitIfPaused()) throw new IOException("Extraction cancelled");

                File outFile = resolveEntry(destDir, entry.getName());
                // Entries rejected by resolveEntry are skipped; closeEntry moves the stream past
                // their data.
                if (outFile == null) { zis.closeEntry(); continue; }

                if (entry.isDirectory()) {
                    ensureDirectory(outFile);
                } else {
                    ensureDirectory(outFile.getParentFile());
                    // FileOutputStream without append truncates any existing file, so
                    // re-extraction overwrites earlier content.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            if (!waitIfPaused()) throw new IOException("Extraction cancelled");
                            fos.write(buffer, 0, read);
                            extracted += read;
                            if (extracted - lastProgress >= PROGRESS_UPDATE_INTERVAL) {
                                lastProgress = extracted;
                                if (listener != null)
                                    listener.onProgress(extracted, totalBytes, target.displayName);
                            }
                        }
                    }
                }
                zis.closeEntry();
            }

        } catch (IOException e) {
            // Removing the marker makes isExtracted report false after a partial run; files
            // already written stay on disk.
            if (markerFile.exists()) markerFile.delete(); // убираем маркер при неудаче
            throw e;
        }

        // Reached only after every entry is copied; createMarker logs its own errors and does not
        // throw, so the archive still counts as extracted if the marker cannot be written.
        createMarker(markerFile, target.archiveName, target.uncompressedSize);
        return extracted;
    }

    /** Ждёт снятия паузы. Возвращает false при отмене или прерывании потока. */
    private boolean waitIfPaused() {
        // Polls every 100 ms; cancelling also ends the wait even while the pause flag stays set.
        while (isPaused.get() && !isCancelled.get()) {
            try { Thread.sleep(100); } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Also catches a cancel raised while the extractor was not paused.
        return !isCancelled.get();
    }

    /** Защита от Zip Slip. Возвращает null если путь выходит за пределы destDir. */
    private File resolveEntry(File destDir, String entryName) throws IOException {
        File resolved = new File(destDir, entryName);
        String canonicalDest  = destDir.getCanonicalPath();
        String canonicalEntry = resolved.getCanonicalPath();
        // The separator stops a sibling such as "/x/dest2" from passing as inside "/x/dest"; the
        // equals case admits an entry that resolves to the destination itself.
        if (!canonicalEntry.startsWith(canonicalDest + File.separator)
                && !canonicalEntry.equals(canonicalDest)) {
            logger.w(TAG, "Zip Slip rejected: " + entryName);
            return null;
        }
        return resolved;
    }

    private void ensureDirectory(File dir) throws IOException {
        // A null directory is ignored, and an existing one is accepted without calling mkdirs.
        if (dir != null && !dir.exists() && !dir.mkdirs())
            throw new IOException("Cannot create directory: " + dir.getAbsolutePath());
    }

    private void createMarker(File markerFile, String archiveName, long uncompressedSize) {
        try {
            // Device local time, to whole seconds.
            String installedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date());
            JSONObject json = new JSONObject();
            json.put("version", MARKER_VERSION);
            json.put("installedAt", installedAt);
            json.put("archiveName", archiveName);
            json.put("uncompressedSize", uncompressedSize);
            try (FileWriter fw = new FileWriter(markerFile)) {
                fw.write(json.toString(2));
            }
            logger.i(TAG, "Marker written: " + markerFile.getPath());
        } catch (IOException | JSONException e) {
            logger.w(TAG, "Could not write install marker", e);
        }
    }

    private InputStream openSplitArchive(String archiveName) throws IOException {
        List<InputStream> streams = new ArrayList<>();
        try {
            int part = 1;
            while (true) {
                // Part names use three-digit suffixes starting at 1, e.g. "data.zip.001",
                // "data.zip.002".
                String splitName = String.format(Locale.US, "%s.%03d", archiveName, part);
                // Parts are probed until the first one that cannot be opened, so a gap ends the
                // set there.
                try { streams.add(assetManager.open(splitName)); part++; }
                catch (IOException ignored) { break; }
            }
            if (streams.isEmpty()) throw new IOException("Archive not found: " + archiveName);
            // SequenceInputStream reads the parts in numeric order as one continuous ZIP stream.
            return new SequenceInputStream(Collections.enumeration(streams));
        } catch (Exception e) {
            // Streams opened before the failure are closed here, because the caller never receives
            // them.
            for (InputStream s : streams) try { s.close(); } catch (IOException ignored) {}
            // Non-IO exceptions are wrapped so the method only declares IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    // --- Вспомогательные классы ---

    /** Описание архива для распаковки. */
    public static final class ArchiveTarget {
        public final String archiveName;
        /**
         * Folder where entries are written and the marker is placed; it is created if missing.
         */
        public final String destinationPath;
        public final String displayName;
        /** Суммарный размер распакованных данных (для маркера). */
        public final long uncompressedSize;

        public ArchiveTarget(String archiveName, String destinationPath, String displayName,
                             long uncompressedSize) {
            this.archiveName      = archiveName;
            this.destinationPath  = destinationPath;
            this.displayName      = displayName;
            this.uncompressedSize = uncompressedSize;
        }
    }

    /** Слушатель прогресса распаковки. */
    public interface ProgressListener {
        /**
         * extractedBytes is the running total for the whole extractAll call, not for the current
         * archive.
         */
        void onProgress(long extractedBytes, long totalBytes, String displayName);
    }

    /** Обратный вызов результата распаковки. */
    public interface ExtractionCallback {
        void onSuccess();
        void onFailure(String error);
        /**
         * Called only when the cancel flag is seen between archives; cancellation inside an
         * archive goes to onFailure.
         */
        void onCancelled();
    }
}
