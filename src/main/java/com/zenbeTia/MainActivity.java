/*
 * Runs an installer screen that checks three bundled archives, lets the user pick which to unpack
 * into the app data, external data and OBB folders, and then starts the game. onCreate either
 * launches the game at once or resolves target paths, wires views and starts a scan on a
 * background executor whose result is posted back to the main thread, which checks storage
 * permissions before binding the checkboxes. Extraction runs on a second executor that shares the
 * paused and cancelled flags with ArchiveExtractor and posts progress and a final callback to the
 * main thread. That callback rescans, so the labels show the new state.
 */
package com.zenbeTia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// ─────────────────────────────────────────────────────────────────
//  MainActivity.java  –  ACTIVITY (UI / LIFECYCLE / PERMISSIONS)
//
//  Залежності (той самий пакет):
//    AppLogger        — логування
//    ArchiveExtractor — витяг ZIP → файлові шляхи
//    StorageChecker   — перевірка вільного місця
//
//  Відповідальність цього класу:
//    • Відображення UI (scan-dialog → bind → progress-dialog)
//    • Запит дозволів (API 23-29 і API 30+)
//    • Делегування витягу в ArchiveExtractor
//    • Кешування розмірів архівів у SharedPreferences
//    • Запуск гри через UnityLauncherActivity
// ─────────────────────────────────────────────────────────────────
public class MainActivity extends Activity {

    // ── Константи ────────────────────────────────────────────────
    private static final String TAG = "MainActivity";

    /**
     * The two request codes keep the runtime-permission result and the settings-screen result
     * apart, since each arrives through a different callback that checks its own code.
     */
    private static final int PERMISSION_REQUEST_CODE   = 1000;
    private static final int MANAGE_STORAGE_REQUEST_CODE = 1001;

    /**
     * Holds only the hide-menu flag; archive sizes live in a second file whose name adds "_sizes"
     * to this one.
     */
    private static final String PREFS_NAME = "GameDataManagerPrefs";
    private static final String KEY_HIDE_MENU = "hide_menu";
    /**
     * Prefix of the size-cache keys; getUncompressedSizeCached appends the archive name and the
     * APK time to it.
     */
    private static final String KEY_ARCHIVE_SIZE = "archive_size_";

    // Архіви:
    //   ARCHIVE_NAMES         — імена файлів архівів (для extractor)
    //   ARCHIVE_DISPLAY_NAMES — імена, що показуються в UI/логах
    //   ARCHIVE_LABELS        — підписи чекбоксів з цільовими шляхами
    private static final String[] ARCHIVE_NAMES         = { "archiveData.zip",     "archiveUserData.zip",     "archiveObbCache.zip"     };
    /**
     * Index i in these arrays, and in checkBoxes, labels, archivePaths and the state arrays,
     * always refers to the same archive, so reordering one array without the others pairs names
     * with the wrong paths.
     */
    private static final String[] ARCHIVE_DISPLAY_NAMES = { "App Data",            "User Data",               "Obb Cache"               };
    private static final String[] ARCHIVE_LABELS        = { "App Data (/data/data/)", "User Data (/Android/data/)", "Obb Cache (/Android/obb/)" };

    // ── Сервіси ──────────────────────────────────────────────────
    private AppLogger       logger;
    /**
     * Left null when onCreate takes the hide-menu path, like the extractor and the size prefs
     * below.
     */
    private StorageChecker  storageChecker;
    private ArchiveExtractor extractor;

    // ── SharedPreferences: кеш розмірів архівів ──────────────────
    private SharedPreferences sizePrefs;

    // ── Потоки: scan і extract виконуються незалежно ─────────────
    // scanExecutor    — сканування архівів (короткі задачі)
    // extractExecutor — ZIP-витяг (довга важка робота)
    private final ExecutorService scanExecutor    = Executors.newSingleThreadExecutor();
    /**
     * Separate single-thread executors, so the rescan started after extraction does not queue
     * behind a running extraction, and each kind of work runs one task at a time.
     */
    private final ExecutorService extractExecutor = Executors.newSingleThreadExecutor();

    /**
     * Background threads post every UI change through this handler, because views may only be
     * touched on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // ── Стан витягу ──────────────────────────────────────────────
    // AtomicBoolean — безпечний доступ між потоками (UI і executor).
    private final AtomicBoolean isPaused    = new AtomicBoolean(false);
    /**
     * The same objects are handed to the extractor's constructor, so the pause and cancel buttons
     * change flags it holds without any further call.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    // Запобігає повторному запуску витягу якщо кнопка натиснута двічі
    private final AtomicBoolean isExtracting = new AtomicBoolean(false);

    // ── Масиви стану по категоріях ───────────────────────────────
    private final boolean[] archiveExists    = new boolean[3];
    /**
     * Filled on the scan thread by cacheSizeAndScan and read on the main thread only after
     * onScanComplete has been posted.
     */
    private final boolean[] archiveExtracted = new boolean[3];
    private final long[]    archiveSizes     = new long[3];

    /**
     * A null entry marks that category unavailable in bindCheckBox.
     */
    private String[] archivePaths;

    // ── UI ───────────────────────────────────────────────────────
    private AlertDialog progressDialog;
    private AlertDialog scanDialog;

    /**
     * Entries can be null when the layout lacks a view; every loop over them checks for null.
     */
    private CheckBox[] checkBoxes;
    private TextView[] labels;
    private Button     extractButton;

    // ── Прапорець «Activity знищена» для безпечних async-колбеків ─
    private volatile boolean isDestroyed = false;

    // ─────────────────────────────────────────────────────────────
    //  LIFECYCLE
    // ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before any view or preference work in an Activity.
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Made first, so a launch failure on the hide-menu path below is logged too.
        logger = new AppLogger(this);
        // When the hide-menu flag is saved, the game starts at once and the rest of onCreate never
        // runs, so extractor, paths and views all stay unset on this path.
        if (prefs.getBoolean(KEY_HIDE_MENU, false)) {
            launchGame();
            return;
        }

        // Only the installer path inflates the layout, so initViews must run after this line.
        setContentView(R.layout.main_activity_extraction);

        // Ініціалізуємо сервіси
        storageChecker = new StorageChecker(logger);
        // The extractor gets the activity and the shared flags; it is created before initPaths and
        // startScan, which depend on it through cacheSizeAndScan.
        extractor      = new ArchiveExtractor(this, isPaused, isCancelled, logger);
        sizePrefs      = getSharedPreferences(PREFS_NAME + "_sizes", MODE_PRIVATE);

        logger.i(TAG, "Installer started, version 0.552");

        initPaths();
        initViews(prefs);
        // Order matters: paths must exist before the scan checks each archive against them, and
        // views must exist before onScanComplete binds them.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before cancelling, so callbacks still on their way back from the executors see it
        // and skip UI work.
        isDestroyed = true;
        isCancelled.set(true);  // скасовуємо активний витяг (якщо є)

        // Drops any pending posts such as progress updates or a queued scan result; later posts
        // from a still-running thread are stopped by the isDestroyed checks.
        uiHandler.removeCallbacksAndMessages(null);

        // Зупиняємо обидва пули
        scanExecutor.shutdown();
        // shutdown stops new tasks but lets a running one finish; the cancel flag set above is
        // what the extractor is left to act on.
        extractExecutor.shutdown();

        dismissDialog(progressDialog);
    }

    // ─────────────────────────────────────────────────────────────
    //  ІНІЦІАЛІЗАЦІЯ
    // ─────────────────────────────────────────────────────────────

    private void initPaths() {
        archivePaths = new String[3];

        // The parent of the files directory is the app's private data directory, the target for
        // App Data.
        File dataDir = getFilesDir().getParentFile();
        archivePaths[0] = dataDir != null ? dataDir.getAbsolutePath() : null;

        File extFiles = getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is not ready; its parent is
        // the per-app directory under Android/data.
        if (extFiles != null && extFiles.getParentFile() != null) {
            archivePaths[1] = extFiles.getParentFile().getAbsolutePath();
        } else {
            // Fallback builds the same Android/data/<package> path by hand from the external
            // storage root.
            archivePaths[1] = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + getPackageName()).getAbsolutePath();
        }

        File obbDir = getObbDir();
        // A null OBB directory leaves index 2 null, which shows that category as unavailable.
        archivePaths[2] = obbDir != null ? obbDir.getAbsolutePath() : null;

        logger.i(TAG, "Paths resolved:");
        logger.i(TAG, "  [0] App Data:  " + archivePaths[0]);
        logger.i(TAG, "  [1] User Data: " + archivePaths[1]);
        logger.i(TAG, "  [2] Obb Cache: " + archivePaths[2]);
    }

    private void initViews(SharedPreferences prefs) {
        checkBoxes = new CheckBox[] {
            findViewById(R.id.dataManager_archive1CheckBox),
            findViewById(R.id.dataManager_archive2CheckBox),
            findViewById(R.id.dataManager_archive3CheckBox)
        };
        labels = new TextView[] {
            findViewById(R.id.dataManager_archive1Text),
            findViewById(R.id.dataManager_archive2Text),
            findViewById(R.id.dataManager_archive3Text)
        };

        extractButton = findViewById(R.id.dataManager_extractButton);
        if (extractButton != null) {
            extractButton.setEnabled(false);
            // The button starts disabled and is enabled by refreshExtractButton only once a
            // selectable box is ticked.
            extractButton.setOnClickListener(v -> startExtraction());
        }

        CheckBox hideMenuCheckBox = findViewById(R.id.dataManager_hide_menu_checkbox);

        // Веб-кнопка — відкриваємо сторінку у зовнішньому браузері/додатку
        Button webButton = findViewById(R.id.dataManager_web_button);
        // Unlike the other views, this button is used without a null check, so the layout must
        // contain it.
        webButton.setOnClickListener(v -> {
            String url = "https://channel.example/installer";
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
        });

        Button launchButton = findViewById(R.id.dataManager_launch_button);
        if (launchButton != null) {
            // The hide-menu flag is saved only when its box is ticked at launch; once stored,
            // every later onCreate skips the installer and nothing here clears it.
            launchButton.setOnClickListener(v -> {
                if (hideMenuCheckBox != null && hideMenuCheckBox.isChecked()) {
                    prefs.edit().putBoolean(KEY_HIDE_MENU, true).apply();
                }
                launchGame();
            });
        }

        TextView versionText = findViewById(R.id.dataManager_versionText);
        if (versionText != null) {
            versionText.setText("v0.552 hardcoded by Example Dev");
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  SCAN
    // ─────────────────────────────────────────────────────────────

    private void startScan() {
        // The scan dialog cannot be cancelled, so the user waits until onScanComplete dismisses
        // it.
        View scanView = getLayoutInflater().inflate(R.layout.main_activity_scan_progress_dialog, null);
        scanDialog = new AlertDialog.Builder(this)
                .setTitle("Checking archives…")
                .setView(scanView)
                .setCancelable(false)
                .create();
        scanDialog.show();

        // Сканування — на окремому потоці, щоб не блокувати UI-тред.
        scanExecutor.execute(() -> {
            // Scanning runs before the post, so onScanComplete always sees all three categories
            // filled in.
            cacheSizeAndScan();
            uiHandler.post(this::onScanComplete);
        });
    }

    /**
     * Для кожного архіву:
     *   1. Зчитує uncompressed size з кеша або через extractor.
     *   2. Архів вважається наявним, якщо розмір більший за 0.
     *   3. Перевіряє, чи архів уже витягнуто.
     */
    private void cacheSizeAndScan() {
        for (int i = 0; i < ARCHIVE_NAMES.length; i++) {
            // For each index, a size of 0 means missing; isExtracted is asked only for archives
            // that exist, and unlike the size it is not cached, so each rescan checks it again.
            long size = getUncompressedSizeCached(ARCHIVE_NAMES[i]);
            archiveExists[i]    = size > 0;
            archiveSizes[i]     = size;
            archiveExtracted[i] = archiveExists[i]
                    && extractor.isExtracted(ARCHIVE_NAMES[i], archivePaths[i]);
        }
    }

    /**
     * Повертає uncompressed size архіву:
     *   • Якщо вже кешовано в SharedPreferences — відразу повертає.
     *   • Інакше — отримує розмір від extractor і кешує його.
     */
    private long getUncompressedSizeCached(String archiveName) {
        // The key holds the installed APK's time, so an app update measures its archives anew.
        String key = KEY_ARCHIVE_SIZE + archiveName + "_" + new File(getApplicationInfo().sourceDir).lastModified();
        // -1 marks "not cached". Whatever the extractor returns is stored, including 0, so an
        // archive counted missing stays missing on later scans of this APK. A stored -1 reads as a
        // miss every time.
        long cached = sizePrefs.getLong(key, -1);
        if (cached != -1) {
            logger.i(TAG, "Size cache hit: " + archiveName + " = " + cached + " B");
            return cached;
        }
        long size = extractor.getUncompressedSize(archiveName);
        // apply writes in the background, so a fast second scan may still read the value just put,
        // from memory, without waiting for the file.
        sizePrefs.edit().putLong(key, size).apply();
        logger.i(TAG, "Size cached: " + archiveName + " = " + size + " B");
        return size;
    }

    private void onScanComplete() {
        // The scan thread can finish after the activity is gone; this guard stops dialogs being
        // touched then.
        if (isDestroyed) return;
        dismissDialog(scanDialog);
        // Permissions are checked only after the scan, so a grant later leads straight to bindUI
        // using the results already stored.
        if (hasAllPermissions()) {
            bindUI();
        } else {
            requestRequiredPermissions();
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  UI BINDING
    // ─────────────────────────────────────────────────────────────

    private void bindUI() {
        if (isDestroyed) return;
        // Rebinding all three boxes each time keeps the labels in step with the latest scan after
        // every extraction.
        for (int i = 0; i < 3; i++) bindCheckBox(i);
        refreshExtractButton();
    }

    private void bindCheckBox(int i) {
        CheckBox cb = checkBoxes[i];
        TextView tv = labels[i];

        if (cb == null || tv == null) return;

        // Cleared first so the setChecked calls below cannot fire a listener left from an earlier
        // bind.
        cb.setOnCheckedChangeListener(null);

        // Three cases: no path or size 0 gives a disabled unchecked box, an extracted archive
        // gives a disabled checked box, and otherwise the box is enabled and unchecked with its
        // size shown.
        if (archivePaths[i] == null || !archiveExists[i]) {
            cb.setEnabled(false);
            cb.setChecked(false);
            tv.setText(ARCHIVE_LABELS[i] + " — UNAVAILABLE");
            tv.setTextColor(Color.parseColor("#FF1744"));
        } else if (archiveExtracted[i]) {
            cb.setEnabled(false);
            cb.setChecked(true);

            ArchiveExtractor.InstallInfo info =
                    extractor.readInstallInfo(ARCHIVE_NAMES[i], archivePaths[i]);

            String installedMsg = "INSTALLED";
            // Without install info the label reads just INSTALLED.
            if (info != null) installedMsg += " " + info.installedAt;

            tv.setText(ARCHIVE_LABELS[i] + " — " + installedMsg);
            tv.setTextColor(Color.parseColor("#16A34A"));
        } else {
            cb.setEnabled(true);
            cb.setChecked(false);
            tv.setText(ARCHIVE_LABELS[i] + " (" + formatSize(archiveSizes[i]) + ")");
            tv.setTextColor(Color.parseColor("#FFEBEE"));
            // Only selectable boxes get a listener, because only they can change whether the
            // button should be enabled.
            cb.setOnCheckedChangeListener((b, checked) -> refreshExtractButton());
        }
    }

    private void refreshExtractButton() {
        if (extractButton == null) return;
        boolean anySelected = false;
        for (CheckBox cb : checkBoxes) {
            // Installed boxes are checked but disabled, so the isEnabled test keeps them from
            // enabling the button.
            if (cb != null && cb.isEnabled() && cb.isChecked()) {
                anySelected = true;
                break;
            }
        }
        extractButton.setEnabled(anySelected);
    }

    // ─────────────────────────────────────────────────────────────
    //  EXTRACTION  (на окремому потоці — extractExecutor)
    // ─────────────────────────────────────────────────────────────

    private void startExtraction() {
        // Захист від подвійного натискання
        if (isExtracting.get()) {
            logger.w(TAG, "Extraction already in progress, ignoring request");
            Toast.makeText(this, "Extraction already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty list, possible when every selected box is no longer selectable, returns quietly
        // with no flags changed.
        List<ArchiveExtractor.ArchiveTarget> targets = buildTargetList();
        if (targets.isEmpty()) return;

        long totalBytes = 0;
        for (ArchiveExtractor.ArchiveTarget t : targets) {
            // The size is found by matching names. Example: ticking App Data and Obb Cache sums
            // archiveSizes[0] and archiveSizes[2].
            for (int j = 0; j < ARCHIVE_NAMES.length; j++) {
                if (ARCHIVE_NAMES[j].equals(t.archiveName)) {
                    totalBytes += archiveSizes[j];
                    break;
                }
            }
        }

        logger.i(TAG, "Starting extraction: " + targets.size() + " archive(s), "
                + formatSize(totalBytes) + " total");

        // Clearing both flags stops a cancel or pause left from the previous run from affecting
        // this one.
        isCancelled.set(false);
        isPaused.set(false);
        // Set before the space check and cleared again if that check fails, so each early return
        // leaves the flag false.
        isExtracting.set(true);

        // Перевірка вільного місця
        StorageChecker.Result spaceCheck =
                storageChecker.check(targets, ARCHIVE_NAMES, archiveSizes);

        if (!spaceCheck.hasEnoughSpace) {
            isExtracting.set(false);
            logger.w(TAG, "Not enough space: " + spaceCheck.shortageDescription);
            showSimpleDialog("Not Enough Space",
                    "Cannot start installation.\n\n" + spaceCheck.shortageDescription);
            return;
        }

        // Показуємо прогрес-діалог перед запуском потоку
        showProgressDialog();

        final long finalTotalBytes = totalBytes;

        // ── Витяг на окремому потоці ───────────────────────────
        extractExecutor.execute(() -> {
            extractor.extractAll(
                targets,
                finalTotalBytes,
                (bytesDone, total, currentName) -> {
                    // Called on the extraction thread, so each update is posted rather than
                    // applied here.
                    uiHandler.post(() -> updateProgress(bytesDone, total, currentName));
                },
                new ArchiveExtractor.ExtractionCallback() {
                    @Override
                    public void onSuccess() {
                        // Every outcome leads to onExtractionDone on the main thread; only the
                        // success flag differs.
                        uiHandler.post(() -> onExtractionDone(true));
                    }

                    @Override
                    public void onFailure(String reason) {
                        logger.e(TAG, "Extraction failure reported: " + reason);
                        uiHandler.post(() -> onExtractionDone(false));
                    }

                    @Override
                    public void onCancelled() {
                        uiHandler.post(() -> onExtractionDone(false));
                    }
                });
        });
    }

    /** Збирає список ArchiveTarget для вибраних чекбоксів. */
    private List<ArchiveExtractor.ArchiveTarget> buildTargetList() {
        // Applies the same enabled-and-checked filter as refreshExtractButton, so the button state
        // and this list agree; targets come in index order 0 to 2.
        List<ArchiveExtractor.ArchiveTarget> targets = new ArrayList<ArchiveExtractor.ArchiveTarget>();

        for (int i = 0; i < 3; i++) {
            CheckBox cb = checkBoxes[i];
            if (cb == null || !cb.isEnabled() || !cb.isChecked()) continue;

            targets.add(new ArchiveExtractor.ArchiveTarget(
                    ARCHIVE_NAMES[i],
                    archivePaths[i],
                    ARCHIVE_DISPLAY_NAMES[i],
                    archiveSizes[i]
            ));
        }
        return targets;
    }

    private void onExtractionDone(boolean success) {
        // Cleared before the destroyed check, so the guard against a second start is released
        // however the run ends.
        isExtracting.set(false);
        if (isDestroyed) return;
        dismissDialog(progressDialog);

        // Завжди перезапускаємо сканування, щоб UI відобразив поточний стан
        // (installed / not installed) незалежно від результату.
        startScan();

        // Показуємо результат користувачу
        if (success) {
            logger.i(TAG, "Extraction finished successfully");
            showSimpleDialog("Installation Complete",
                    "All selected archives have been successfully installed!");
        } else if (!isCancelled.get()) {
            // Якщо не cancelled — значить помилка
            logger.e(TAG, "Extraction finished with error");
            showSimpleDialog("Installation Error",
                    "An error occurred during installation. Please try again.");
        } else {
            // Cancelled — не показуємо error dialog (юзер сам натиснув Cancel)
            logger.i(TAG, "Extraction was cancelled by user");
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  PROGRESS DIALOG UI
    // ─────────────────────────────────────────────────────────────

    private void showProgressDialog() {
        if (isDestroyed) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(
                R.layout.main_activity_extraction_progress_dialog, null);
        // Not cancellable, so the only ways to close it are Cancel, Minimize or onExtractionDone.
        builder.setView(dialogView).setCancelable(false);

        Button pauseBtn    = dialogView.findViewById(R.id.dataManager_pauseButton);
        Button cancelBtn   = dialogView.findViewById(R.id.dataManager_cancelButton);
        Button minimizeBtn = dialogView.findViewById(R.id.dataManager_minimizeButton);

        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(v -> {
                // Click handlers run on the main thread only, so reading and then setting the flag
                // cannot interleave with another click.
                boolean nowPaused = !isPaused.get();
                isPaused.set(nowPaused);
                pauseBtn.setText(nowPaused ? "Continue" : "Pause");
            });
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> {
                // Only the flag is set here; the run ends when the extractor reports back, and
                // onExtractionDone then rescans.
                isCancelled.set(true);
                dismissDialog(progressDialog);
                Toast.makeText(this, "Extraction cancelled", Toast.LENGTH_SHORT).show();
            });
        }
        if (minimizeBtn != null) {
            minimizeBtn.setOnClickListener(v -> {
                // The flags stay untouched, so extraction keeps going; updateProgress then returns
                // early because the dialog is not showing, while the result dialog still appears
                // at the end.
                dismissDialog(progressDialog);
                Toast.makeText(this, "Extraction continues in background", Toast.LENGTH_SHORT).show();
            });
        }

        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Оновлює progress-bar, відсоток і рядок розміру.
     * Поки загальний розмір невідомий (totalBytes <= 0), показує 0%.
     */
    private void updateProgress(long bytesDone, long totalBytes, String archiveName) {
        // Views are looked up on every update because the dialog is rebuilt for each run.
        if (progressDialog == null || !progressDialog.isShowing() || isDestroyed) return;
        ProgressBar bar = progressDialog.findViewById(R.id.dataManager_progressBar);
        TextView pct  = progressDialog.findViewById(R.id.dataManager_progressText);
        TextView info = progressDialog.findViewById(R.id.dataManager_sizeText);
        TextView arch = progressDialog.findViewById(R.id.dataManager_currentArchiveText);

        if (arch != null) arch.setText("Extracting: " + archiveName);

        // A non-positive total would divide by zero below, so 0% is shown instead.
        if (totalBytes <= 0) {
            // Загальний розмір ще невідомий — показуємо 0%
            if (bar  != null) { bar.setProgress(0); }
            if (pct  != null) pct.setText("0%");
            if (info != null) info.setText("Calculating size…");
            return;
        }

        // Example: 50 MB done of 200 MB gives 5000/200 = 25%; Math.min keeps it at 100 if
        // bytesDone ever passes the total.
        int percent = (int) Math.min(100L, (bytesDone * 100) / totalBytes);
        if (bar  != null) bar.setProgress(percent);
        if (pct  != null) pct.setText(percent + "%");
        if (info != null) info.setText(formatSize(bytesDone) + " / " + formatSize(totalBytes));
    }

    // ─────────────────────────────────────────────────────────────
    //  ДОЗВОЛИ
    // ─────────────────────────────────────────────────────────────

    private boolean hasAllPermissions() {
        // API 30 and later test only the all-files grant; API 23 to 29 need both runtime
        // permissions; below API 23 they are granted at install, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: потрібен дозвіл «All files access».
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)   == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void requestRequiredPermissions() {
        logger.i(TAG, "Requesting permissions (API " + Build.VERSION.SDK_INT + ")");

        // Below API 23 hasAllPermissions already returns true, so onScanComplete never reaches
        // this method there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showManageStorageDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLegacyPermissions();
        }
        // API < 23: runtime-запит не потрібен.
    }

    private void showManageStorageDialog() {
        new AlertDialog.Builder(this)
                .setTitle("File Permissions Required")
                .setMessage(
                        "This app needs access to manage files. "
                        + "Please grant 'All files access' permission.")
                .setCancelable(false)
                .setPositiveButton("Open Settings", (d, w) -> {
                    try {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // The result returns to onActivityResult under
                        // MANAGE_STORAGE_REQUEST_CODE.
                        startActivityForResult(intent, MANAGE_STORAGE_REQUEST_CODE);
                    } catch (Exception e) {
                        // Запасний варіант — загальний екран «All files access»
                        logger.w(TAG, "ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION unavailable, fallback", e);
                        // The fallback uses the same request code, so onActivityResult handles
                        // both screens alike.
                        startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                                MANAGE_STORAGE_REQUEST_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> onPermissionDenied())
                .show();
    }

    private void requestLegacyPermissions() {
        List<String> needed = new ArrayList<String>();
        // Only permissions not yet granted are asked for, so the result array lists just those.
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!needed.isEmpty()) {
            logger.i(TAG, "Requesting legacy permissions: " + needed);
            requestPermissions(needed.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    private void onPermissionDenied() {
        logger.w(TAG, "Permissions denied by user");
        Toast.makeText(this, "File access permissions are required.", Toast.LENGTH_LONG).show();
        // Finishing closes the installer; nothing here retries the request.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) return;

        // Any single refusal, or a cancelled request with no results, finishes the activity.
        if (grantResults.length == 0) {
            onPermissionDenied();
            return;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
                return;
            }
        }
        logger.i(TAG, "Legacy permissions granted");
        // Bound with the scan results collected before the request, without scanning again.
        bindUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MANAGE_STORAGE_REQUEST_CODE) return;

        // Decided by the current grant state rather than resultCode, so leaving the settings
        // screen with Back still counts if access was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager()) {
            logger.i(TAG, "MANAGE_EXTERNAL_STORAGE granted");
            bindUI();
        } else {
            logger.w(TAG, "MANAGE_EXTERNAL_STORAGE denied");
            onPermissionDenied();
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  ЗАПУСК ГРИ
    // ─────────────────────────────────────────────────────────────

    /**
     * Запускає гру через UnityLauncherActivity і завершує поточну Activity.
     * Клас шукається через Class.forName(), без прямого імпорту.
     */
    private void launchGame() {
        try {
            // Loaded by name at run time; if the class is missing, ClassNotFoundException falls
            // into the catch and the activity stays open.
            Class<?> launcherClass = Class.forName("com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity");
            Intent unityIntent = new Intent(this, launcherClass);
            startActivity(unityIntent);

            // Finished only after startActivity succeeds, so a failed launch keeps this screen for
            // the error toast.
            finish();
        } catch (Exception e) {
            logger.e(TAG, "Failed to launch game", e);
            Toast.makeText(this, "Error launching application", Toast.LENGTH_SHORT).show();
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  ХЕЛПЕРИ
    // ─────────────────────────────────────────────────────────────

    private void showSimpleDialog(String title, String message) {
        // Called after async work, so the guard avoids building a dialog on a destroyed activity.
        if (isDestroyed) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void dismissDialog(AlertDialog dialog) {
        // Safe to call with null or an already closed dialog, which the cancel, minimize and
        // completion paths rely on when they overlap.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private String formatSize(long bytes) {
        // Example: 500 gives "500 B", 1536 gives "1.5 KB", and 3145728 gives "3.0 MB";
        // String.format follows the default locale, so the decimal separator may be a comma.
        if (bytes < 1024)               return bytes + " B";
        if (bytes < 1024 * 1024)        return String.format("%.1f KB", bytes / 1024.0);
        return                                 String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
