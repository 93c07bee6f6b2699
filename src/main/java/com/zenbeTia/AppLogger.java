package com.zenbeTia;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Простой файловый логгер для отладки.
 * Пишет в {@code Android/data/<pkg>/files/logs/<pkg>_yyyy-MM-dd_HH-mm-ss_SSS.log}
 * и одновременно дублирует в logcat.
 *
 * При каждом создании логгера создаётся новый файл.
 * Вызов {@link #clear()} удаляет файл текущей сессии.
 *
 * Буфер не используется — каждая запись пишется немедленно.
 * Файл удаляется и начинается заново при превышении {@link #MAX_SIZE_BYTES}.
 *
 * Также дублирует каждую запись в публичную папку
 * {@code Downloads/DataManager/logs/}. Если запись в публичное хранилище невозможна,
 * пишет предупреждение в logcat и продолжает писать только приватную копию.
 */
public class AppLogger {

    /**
     * Entries also go to logcat through android.util.Log; this tag is used only for the logger's
     * own errors.
     */
    private static final String TAG = "AppLogger";
    /**
     * 2 * 1024 * 1024 = 2097152 bytes. The size is checked before each append, so a file can
     * exceed this by one entry before it is deleted.
     */
    private static final long MAX_SIZE_BYTES = 2 * 1024 * 1024; // 2 MB
    private static final String LOG_DIR = "logs";

    private final File logFile;
    private final File publicLogFile;
    /**
     * SimpleDateFormat is not thread-safe. It is used only from appendToFile, which runs under the
     * synchronized write.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public AppLogger(Context context) {
        File logsDir = new File(context.getExternalFilesDir(null), LOG_DIR);
        if (!logsDir.exists()) logsDir.mkdirs();
        String pkg = context.getPackageName();
        // Millisecond precision gives each logger instance its own file, so a new session never
        // appends to an old one.
        String startTs = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.US).format(new Date());
        String fileName = pkg + "_" + startTs + ".log";
        logFile = new File(logsDir, fileName);

        // Публичная дублирующая папка — Downloads/DataManager/logs/
        File publicDup = null;
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File publicDir = new File(downloads, "DataManager/logs");
            if (!publicDir.exists()) {
                boolean ok = publicDir.mkdirs();
                // mkdirs can return false when another caller created the directory first, so
                // existence is checked again before warning.
                if (!ok && !publicDir.exists()) {
                    Log.w(TAG, "Failed to create public log dir: " + publicDir);
                }
            }
            if (publicDir.exists()) {
                publicDup = new File(publicDir, fileName);
            }
        } catch (Exception e) {
            Log.w(TAG, "Public log duplicate unavailable (Downloads/DataManager/logs)", e);
        }
        // Null means the public copy is disabled, and write then uses only the private file.
        publicLogFile = publicDup;
    }

    /** Пишет строку на уровне DEBUG. */
    public void d(String tag, String msg) {
        write("D", tag, msg, null);
        Log.d(tag, msg);
    }

    /** Пишет строку на уровне INFO. */
    public void i(String tag, String msg) {
        write("I", tag, msg, null);
        Log.i(tag, msg);
    }

    /** Пишет строку на уровне WARNING. */
    public void w(String tag, String msg) {
        write("W", tag, msg, null);
        Log.w(tag, msg);
    }

    /** Пишет строку на уровне WARNING с трейсом исключения. */
    public void w(String tag, String msg, Throwable t) {
        write("W", tag, msg, t);
        Log.w(tag, msg, t);
    }

    /** Пишет строку на уровне ERROR. */
    public void e(String tag, String msg) {
        write("E", tag, msg, null);
        Log.e(tag, msg);
    }

    /** Пишет строку на уровне ERROR с трейсом исключения. */
    public void e(String tag, String msg, Throwable t) {
        write("E", tag, msg, t);
        Log.e(tag, msg, t);
    }

    /**
     * Возвращает путь к текущему файлу лога.
     *
     * @return файл лога
     */
    public File getLogFile() { return logFile; }

    /** Удаляет файл лога текущей сессии (приватный и публичный дублёр). */
    public void clear() {
        // No buffered data to discard.
        if (logFile != null && logFile.exists()) logFile.delete();
        if (publicLogFile != null && publicLogFile.exists()) publicLogFile.delete();
    }

    // --- внутреннее ---

    private synchronized void write(String level, String tag, String msg, Throwable t) {
        // Пишем в приватный файл.
        try {
            // Rotation here deletes the file, so the entry written next starts a fresh file.
            rotateIfNeeded(logFile);
            appendToFile(logFile, level, tag, msg, t);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write to primary log file", e);
        }

        // Дублируем в публичный — best-effort, не критично если недоступен.
        if (publicLogFile != null) {
            try {
                rotateIfNeeded(publicLogFile);
                appendToFile(publicLogFile, level, tag, msg, t);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write to public log duplicate", e);
            }
        }
    }

    private void appendToFile(File target, String level, String tag, String msg, Throwable t)
            throws IOException {
        try (FileWriter fw = new FileWriter(target, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.printf("%s %s/%s: %s%n",
                    dateFormat.format(new Date()), level, tag, msg);
            if (t != null) {
                // The stack trace follows the entry line without a prefix.
                t.printStackTrace(pw);
            }
        }
    }

    private void rotateIfNeeded(File target) {
        if (target != null && target.exists() && target.length() > MAX_SIZE_BYTES) {
            // Простая стратегия: удаляем файл целиком вместо лог-ротации
            target.delete();
        }
    }
}
