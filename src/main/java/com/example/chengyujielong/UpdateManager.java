/*
 * Coordinates one in-app update download for the whole process: it fetches an APK over HTTP,
 * resumes from a .part file with a Range request, checks the SHA-256, and then hands the file to
 * the current MainActivity for installation. Activity lifecycle calls (attach, onForeground,
 * onBackground, detach) rebind a weak reference to the newest Activity, and UpdateDownloadService
 * keeps the process alive while work remains. start and restoreLocked queue download on a single
 * worker thread. That worker reports through updateProgress and dispatchSnapshot to the
 * notification and the Activity, and on success passes control to maybeLaunchPendingInstall.
 * Shared static state is guarded by LOCK and mirrored into SharedPreferences, so a restarted
 * process can resume or keep waiting to install.
 */
package com.example.chengyujielong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps update ownership outside MainActivity. The download is rebound to
 * the newest Activity instance after recreation, and only one active task
 * runs at a time so the same partial file is never written concurrently.
 */
final class UpdateManager {
    /**
     * Preference file that mirrors DownloadState; persistLocked writes it, clearPersistedLocked
     * wipes it, and restoreLocked reads it at most once per process.
     */
    private static final String PREFS_NAME = "chengyu-update-state-v1";
    /**
     * Cap on consecutive automatic retries for network or timeout failures; updateProgress resets
     * retryCount whenever new bytes arrive, so the cap only counts failures with no progress in
     * between.
     */
    private static final int MAX_NETWORK_RETRIES = 5;
    /**
     * Guards every mutable static field below; methods whose names end in Locked expect the caller
     * to already hold it.
     */
    private static final Object LOCK = new Object();
    /**
     * A single worker thread runs download and its delayed retries one after another, so two
     * download runs never write the same .part file at once.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> new Thread(runnable, "chengyu-apk-update"));

    /**
     * Null until the first bind or onServiceReady; restoreLocked, persistLocked and
     * clearPersistedLocked do nothing while it is null.
     */
    private static Context applicationContext;
    /**
     * Weak so a destroyed Activity can be collected; every bind replaces it, and detach clears it
     * only for the instance that is still current.
     */
    private static WeakReference<MainActivity> activityReference =
            new WeakReference<>(null);
    /**
     * Shared between the worker and UI callers; start and restoreLocked replace it whole, other
     * methods change fields under LOCK, and readers outside the lock get a copy from
     * dispatchSnapshot.
     */
    private static DownloadState state = new DownloadState();
    /**
     * Set by start, restoreLocked and scheduleRetry, and cleared when download succeeds or fails
     * for good; while true, start refuses to queue a second task.
     */
    private static boolean taskRunning;
    /**
     * maybeLaunchPendingInstall opens the installer only while this is true.
     */
    private static boolean foreground;
    /**
     * One-shot flag so the preferences are read only once, even though restoreLocked is reached
     * from several entry points.
     */
    private static boolean restored;

    private UpdateManager() {
    }

    /**
     * Binds without marking the Activity as foreground, then pushes the current status so a
     * recreated Activity shows progress at once.
     */
    static void attach(MainActivity activity) {
        bind(activity, false);
        dispatchSnapshot();
    }

    /**
     * Restarts the service if work is pending, refreshes the UI, and then tries the install that
     * may have been waiting for the app to return.
     */
    static void onForeground(MainActivity activity) {
        bind(activity, true);
        boolean keepServiceAlive;
        synchronized (LOCK) {
            // permission_required alone does not restart the service here;
            // maybeLaunchPendingInstall handles that case when the user comes back.
            keepServiceAlive = taskRunning || state.pendingInstall;
        }
        if (keepServiceAlive) {
            UpdateDownloadService.start(activity);
        }
        dispatchSnapshot();
        maybeLaunchPendingInstall(activity);
    }

    /**
     * May run in a fresh process that has no Activity yet, so it takes the context from the
     * service and lets restoreLocked resume a persisted download.
     */
    static void onServiceReady(Context context) {
        boolean keepServiceAlive;
        synchronized (LOCK) {
            if (applicationContext == null && context != null) {
                applicationContext = context.getApplicationContext();
            }
            restoreLocked();
            keepServiceAlive = taskRunning || state.pendingInstall
                    || "permission_required".equals(state.state);
        }
        // Stops the service only when no download, pending install or permission request remains,
        // using the same test as hasActiveWork.
        if (!keepServiceAlive) {
            UpdateDownloadService.stop(context);
        }
        dispatchSnapshot();
    }

    static void onBackground(MainActivity activity) {
        boolean keepServiceAlive;
        synchronized (LOCK) {
            // Identity check: an older instance going to the background after recreation must not
            // clear the foreground flag that the newer instance set.
            if (activityReference.get() == activity) {
                foreground = false;
            }
            keepServiceAlive = taskRunning || state.pendingInstall;
        }
        if (keepServiceAlive) {
            // The service keeps the process alive while the download continues without a visible
            // Activity.
            UpdateDownloadService.start(activity);
        }
    }

    static void detach(MainActivity activity) {
        synchronized (LOCK) {
            if (activityReference.get() == activity) {
                activityReference = new WeakReference<>(null);
                foreground = false;
            }
        }
    }

    /**
     * Returns false only for a blank URL. Otherwise it returns true, either after starting a new
     * task or because one is already running.
     */
    static boolean start(MainActivity activity, String sourceUrl, String fileName,
                         String expectedSha256, String versionName) {
        if (sourceUrl == null || sourceUrl.trim().isEmpty()) {
            return false;
        }
        DownloadRequest request;
        synchronized (LOCK) {
            bindLocked(activity, true);
            restoreLocked();
            // When a task is already running, the new arguments are ignored and only the service
            // is kept alive.
            if (taskRunning) {
                UpdateDownloadService.start(activity);
                return true;
            }
            String safeFileName = safeApkFileName(fileName);
            File directory = updateDirectoryLocked();
            File partialFile = new File(directory, safeFileName + ".part");
            File finalFile = new File(directory, safeFileName);
            // Resume only when the URL and sanitized name match the last task and a .part file
            // exists. For example, the same URL with a different file name deletes both the
            // partial file and the finished file, so stale bytes are never appended or installed.
            boolean canResume = state.sourceUrl != null
                    && state.sourceUrl.equals(sourceUrl)
                    && safeFileName.equals(state.fileName)
                    && partialFile.exists();
            if (!canResume) {
                deleteQuietly(partialFile);
                deleteQuietly(finalFile);
            }
            // State is rebuilt even when resuming, so progress fields start at zero; download
            // takes the real resume offset from the partial file's length on disk.
            state = new DownloadState();
            state.state = "downloading";
            state.sourceUrl = sourceUrl;
            state.fileName = safeFileName;
            state.expectedSha256 = expectedSha256 == null ? "" : expectedSha256.trim();
            state.versionName = versionName == null ? "" : versionName.trim();
            state.pendingInstall = false;
            state.retryCount = 0;
            taskRunning = true;
            // Persisted before the task is queued, so if the process dies now, restoreLocked
            // resumes the download next time.
            persistLocked();
            // The worker receives an immutable copy of these fields, so it never reads state
            // without the lock.
            request = new DownloadRequest(applicationContext, state.sourceUrl,
                    state.fileName, state.expectedSha256, state.versionName);
        }
        UpdateDownloadService.start(activity);
        dispatchSnapshot();
        EXECUTOR.execute(() -> download(request));
        return true;
    }

    /**
     * pendingInstall is set only for a non-null file, and permission_required keeps the persisted
     * entry active, so the request survives a process restart.
     */
    static void onInstallPermissionRequired(MainActivity activity, File apkFile) {
        synchronized (LOCK) {
            if (apkFile != null) {
                state.pendingInstall = true;
            }
            state.state = "permission_required";
            state.message = "请允许“成语填空”安装未知来源应用，然后返回继续安装。";
            state.errorCode = "install_permission";
            persistLocked();
        }
        dispatchSnapshot();
        stopDownloadService();
        activity.openInstallPermissionSettings();
    }

    static void onInstallerError(String message) {
        synchronized (LOCK) {
            state.state = "error";
            state.pendingInstall = false;
            state.errorCode = "installer";
            state.message = "无法打开安装程序，请稍后重试。";
            // Clearing the preferences means a later process restart will not retry the failed
            // install.
            clearPersistedLocked();
        }
        dispatchSnapshot();
        stopDownloadService();
    }

    private static void bind(MainActivity activity, boolean markForeground) {
        synchronized (LOCK) {
            bindLocked(activity, markForeground);
            restoreLocked();
        }
    }

    /**
     * Caller must hold LOCK; the foreground flag is only ever raised here, never lowered.
     */
    private static void bindLocked(MainActivity activity, boolean markForeground) {
        applicationContext = activity.getApplicationContext();
        activityReference = new WeakReference<>(activity);
        if (markForeground) {
            foreground = true;
        }
    }

    /**
     * Runs once per process. It returns without touching state when nothing active was persisted
     * or no file name was saved. It keeps a finished APK waiting for install, and resumes a
     * download that was interrupted mid-way.
     */
    private static void restoreLocked() {
        if (restored || applicationContext == null) {
            return;
        }
        restored = true;
        SharedPreferences prefs =
                applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // persistLocked writes active=true only while work is pending and clears the whole file
        // otherwise.
        if (!prefs.getBoolean("active", false)) {
            return;
        }
        DownloadState restoredState = new DownloadState();
        restoredState.state = prefs.getString("state", "downloading");
        restoredState.sourceUrl = prefs.getString("sourceUrl", "");
        restoredState.fileName = prefs.getString("fileName", "");
        restoredState.expectedSha256 = prefs.getString("expectedSha256", "");
        restoredState.versionName = prefs.getString("versionName", "");
        restoredState.pendingInstall = prefs.getBoolean("pendingInstall", false);
        restoredState.percent = prefs.getInt("percent", 0);
        restoredState.downloaded = prefs.getLong("downloaded", 0L);
        restoredState.total = prefs.getLong("total", 0L);
        restoredState.retryCount = prefs.getInt("retryCount", 0);
        if (restoredState.fileName.isEmpty()) {
            return;
        }
        state = restoredState;
        File directory = updateDirectoryLocked();
        File finalFile = new File(directory, safeApkFileName(state.fileName));
        // The APK is already complete, so the app keeps waiting for the next foreground call to
        // install it rather than downloading again.
        if (state.pendingInstall && finalFile.exists()) {
            return;
        }
        // Other states, such as permission_required without a finished file, are restored for
        // display only and start no task.
        if ("downloading".equals(state.state) && !state.sourceUrl.isEmpty()) {
            taskRunning = true;
            DownloadRequest request = new DownloadRequest(applicationContext,
                    state.sourceUrl, state.fileName, state.expectedSha256,
                    state.versionName);
            EXECUTOR.execute(() -> download(request));
        }
    }

    /**
     * Must pick the same directory that download computes on its own, because start and
     * maybeLaunchPendingInstall build paths that must point at the worker's files.
     */
    private static File updateDirectoryLocked() {
        File directory =
                applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory != null ? directory : applicationContext.getCacheDir();
    }

    /**
     * Copies the state under the lock and calls the service and Activity outside it; an idle
     * snapshot is skipped, so nothing is shown before any update starts.
     */
    private static void dispatchSnapshot() {
        MainActivity activity;
        DownloadState snapshot;
        synchronized (LOCK) {
            activity = activityReference.get();
            snapshot = state.copy();
        }
        if ("idle".equals(snapshot.state)) {
            return;
        }
        UpdateDownloadService.updateNotification(snapshot.state, snapshot.percent,
                snapshot.downloaded, snapshot.total);
        if (activity != null) {
            activity.postUpdateEvent(snapshot.state, snapshot.percent,
                    snapshot.downloaded, snapshot.total, snapshot.message,
                    snapshot.errorCode, snapshot.versionName);
        }
    }

    private static void updateProgress(int percent, long downloaded, long total) {
        synchronized (LOCK) {
            state.state = "downloading";
            // Capped at 99, so 100 appears only after the file is verified and renamed.
            state.percent = Math.max(0, Math.min(99, percent));
            // Any forward progress resets the retry budget. For example, going from 1000 to 5000
            // bytes sets retryCount back to 0.
            if (downloaded > state.downloaded) {
                state.retryCount = 0;
            }
            state.downloaded = Math.max(0L, downloaded);
            state.total = Math.max(0L, total);
            state.message = "";
            state.errorCode = "";
            // Persists on every call; the caller throttles how often this happens.
            persistLocked();
        }
        dispatchSnapshot();
    }

    /**
     * Runs only on EXECUTOR. It resumes or restarts the .part file, streams the body while hashing
     * it, verifies the hash, renames the file to its final name, and then either starts the
     * install or decides between a retry and a final error.
     */
    private static void download(DownloadRequest request) {
        HttpURLConnection connection = null;
        File partialFile = null;
        File finalFile = null;
        // Stays true for network failures, so a retry can resume from the partial file; it is set
        // to false before checksum and file errors so that corrupt output gets deleted.
        boolean keepPartial = true;
        try {
            File directory = request.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                directory = request.context.getCacheDir();
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new UpdateException("file", "无法创建更新下载目录");
            }
            partialFile = new File(directory, request.fileName + ".part");
            finalFile = new File(directory, request.fileName);
            long downloaded = partialFile.exists() ? partialFile.length() : 0L;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (downloaded > 0) {
                // Hashes the bytes already on disk first, so the final digest covers the whole
                // file, not just this session's bytes.
                updateDigest(partialFile, digest);
            }
            boolean append = false;
            long total = 0L;
            boolean connected = false;
            // At most two passes. The second runs only after a 416 response has discarded the
            // partial file, and then downloaded is 0, so no Range header is sent.
            for (int attempt = 0; attempt < 2; attempt++) {
                URL url = new URL(request.sourceUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "ChengYuTianKong/3.4");
                if (downloaded > 0) {
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }
                int status = connection.getResponseCode();
                // Range not satisfiable: drop the partial file and start over.
                if (status == 416 && downloaded > 0) {
                    connection.disconnect();
                    connection = null;
                    deleteQuietly(partialFile);
                    downloaded = 0L;
                    digest = MessageDigest.getInstance("SHA-256");
                    continue;
                }
                // Redirects are followed first; any remaining non-2xx status becomes a "server"
                // error, which is not retried.
                if (status < 200 || status >= 300) {
                    throw new UpdateException("server", "更新服务器暂时不可用");
                }
                // Appends only when the server answered 206. A 200 carries the whole body, so
                // progress and the digest restart at zero and the stream below truncates the old
                // partial file.
                append = downloaded > 0
                        && status == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    downloaded = 0L;
                    digest = MessageDigest.getInstance("SHA-256");
                }
                long length = connection.getContentLengthLong();
                // For example, 4,000,000 bytes on disk plus a Content-Length of 6,000,000 for the
                // rest gives a total of 10,000,000; an unknown length gives 0, and the percentage
                // then stays at 0.
                total = length > 0 ? downloaded + length : 0L;
                connected = true;
                break;
            }
            if (!connected || connection == null) {
                throw new UpdateException("network", "网络连接中断");
            }
            int lastReportedPercent = -1;
            long lastProgressReportAt = 0L;
            int initialPercent = total > 0
                    ? (int) Math.min(99L, downloaded * 100L / total) : 0;
            // Reported before the first read, so a resumed download shows its starting position
            // right away.
            updateProgress(initialPercent, downloaded, total);
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(partialFile, append)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    downloaded += read;
                    int percent = total > 0
                            ? (int) Math.min(99L, downloaded * 100L / total) : 0;
                    long now = System.currentTimeMillis();
                    // Report progress only when the percentage changes or at least 250ms have passed.
                    if (percent != lastReportedPercent
                            || now - lastProgressReportAt >= 250L) {
                        lastReportedPercent = percent;
                        lastProgressReportAt = now;
                        updateProgress(percent, downloaded, total);
                    }
                }
                output.flush();
            }
            String actualSha256 = toHex(digest.digest());
            // An empty expected hash skips verification; the comparison ignores case because toHex
            // produces lowercase digits.
            if (!request.expectedSha256.isEmpty()
                    && !actualSha256.equalsIgnoreCase(request.expectedSha256)) {
                keepPartial = false;
                throw new UpdateException("checksum", "安装包校验失败");
            }
            // The old file is deleted before the rename because renameTo may fail when the target
            // already exists.
            if (finalFile.exists() && !finalFile.delete()) {
                keepPartial = false;
                throw new UpdateException("file", "无法替换旧的安装包");
            }
            if (!partialFile.renameTo(finalFile)) {
                keepPartial = false;
                throw new UpdateException("file", "无法保存安装包");
            }
            synchronized (LOCK) {
                // Cleared before the install handoff so hasActiveWork and persistLocked now count
                // only pendingInstall.
                taskRunning = false;
                state.state = "installing";
                state.percent = 100;
                state.downloaded = downloaded;
                state.total = total;
                state.pendingInstall = true;
                state.retryCount = 0;
                state.message = "下载完成，正在打开安装程序。";
                state.errorCode = "";
                persistLocked();
            }
            dispatchSnapshot();
            MainActivity activity;
            synchronized (LOCK) {
                activity = activityReference.get();
            }
            maybeLaunchPendingInstall(activity);
            stopDownloadService();
        } catch (Exception error) {
            if (!keepPartial) {
                deleteQuietly(partialFile);
                deleteQuietly(finalFile);
            }
            String code = errorCode(error);
            // Only "network" and "timeout" codes are retried, and only if scheduleRetry accepts;
            // in that case taskRunning stays true and the partial file is kept.
            if (isRetryable(code) && scheduleRetry(request)) {
                return;
            }
            synchronized (LOCK) {
                taskRunning = false;
                state.state = "error";
                state.percent = 0;
                // Shows how many bytes are actually left on disk after the cleanup above.
                state.downloaded = partialFile != null && partialFile.exists()
                        ? partialFile.length() : 0L;
                state.total = 0L;
                state.pendingInstall = false;
                state.errorCode = code;
                state.message = messageForCode(code);
                // Wiped so that a later process start does not resume a task that has already
                // failed.
                clearPersistedLocked();
            }
            dispatchSnapshot();
            stopDownloadService();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Feeds an existing file into the digest in 16 KiB chunks without changing the file.
     */
    private static void updateDigest(File file, MessageDigest digest) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
    }

    /**
     * Does nothing unless the Activity is present and in the foreground and an install is pending.
     * A missing APK becomes a file error. Without install permission, it opens the settings only
     * on the first move into permission_required, so repeated foreground calls do not loop, and
     * pendingInstall stays true for the next call. With permission, it clears pendingInstall
     * before launching, so the installer opens once.
     */
    private static void maybeLaunchPendingInstall(MainActivity activity) {
        if (activity == null) {
            return;
        }
        File apkFile;
        boolean requestPermission = false;
        synchronized (LOCK) {
            if (!foreground || !state.pendingInstall || state.fileName.isEmpty()) {
                return;
            }
            apkFile = new File(updateDirectoryLocked(), state.fileName);
            if (!apkFile.exists()) {
                state.state = "error";
                state.pendingInstall = false;
                state.errorCode = "file";
                state.message = messageForCode("file");
                clearPersistedLocked();
                dispatchSnapshot();
                stopDownloadService();
                return;
            }
            if (!activity.canInstallPackages()) {
                requestPermission = !"permission_required".equals(state.state);
                state.state = "permission_required";
                state.errorCode = "install_permission";
                state.message = messageForCode("install_permission");
                persistLocked();
                dispatchSnapshot();
            } else {
                state.pendingInstall = false;
                state.state = "installing";
                state.message = "下载完成，正在打开安装程序。";
                state.errorCode = "";
                clearPersistedLocked();
            }
        }
        if (requestPermission) {
            activity.openInstallPermissionSettings();
            stopDownloadService();
            return;
        }
        // Covers the permission_required case where the settings were already opened on an earlier
        // call: it waits without launching.
        if (!activity.canInstallPackages()) {
            return;
        }
        dispatchSnapshot();
        activity.launchInstaller(apkFile);
        stopDownloadService();
    }

    /**
     * The "active" test matches hasActiveWork. When nothing is active, the whole file is cleared
     * so restoreLocked later finds active false.
     */
    private static void persistLocked() {
        if (applicationContext == null) {
            return;
        }
        boolean active = taskRunning || state.pendingInstall
                || "permission_required".equals(state.state);
        SharedPreferences.Editor editor = applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (!active) {
            editor.clear().apply();
            return;
        }
        editor.putBoolean("active", true)
                .putString("state", state.state)
                .putString("sourceUrl", state.sourceUrl)
                .putString("fileName", state.fileName)
                .putString("expectedSha256", state.expectedSha256)
                .putString("versionName", state.versionName)
                .putBoolean("pendingInstall", state.pendingInstall)
                .putInt("percent", state.percent)
                .putLong("downloaded", state.downloaded)
                .putLong("total", state.total)
                .putInt("retryCount", state.retryCount)
                .apply();
    }

    private static void clearPersistedLocked() {
        if (applicationContext == null) {
            return;
        }
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    private static void stopDownloadService() {
        // The context is read under the lock so the service call itself happens outside it.
        Context context;
        synchronized (LOCK) {
            context = applicationContext;
        }
        UpdateDownloadService.stop(context);
    }

    static boolean hasActiveWork() {
        synchronized (LOCK) {
            return taskRunning || state.pendingInstall
                    || "permission_required".equals(state.state);
        }
    }

    private static boolean isRetryable(String code) {
        return "network".equals(code) || "timeout".equals(code);
    }

    /**
     * Refuses a retry when the state now belongs to a different URL or file, when an install is
     * pending, or when the cap is reached. The delay doubles each time: retries 1 to 5 wait 1000,
     * 2000, 4000, 8000 and 16000 ms, because the shift stops at 4.
     */
    private static boolean scheduleRetry(DownloadRequest request) {
        long delayMs;
        synchronized (LOCK) {
            if (request == null || !request.sourceUrl.equals(state.sourceUrl)
                    || !request.fileName.equals(state.fileName)
                    || state.pendingInstall
                    || state.retryCount >= MAX_NETWORK_RETRIES) {
                return false;
            }
            state.retryCount++;
            taskRunning = true;
            state.state = "downloading";
            state.message = "网络暂时中断，正在继续下载。";
            state.errorCode = "network";
            persistLocked();
            delayMs = Math.min(30000L, 1000L << Math.min(state.retryCount - 1, 4));
        }
        dispatchSnapshot();
        EXECUTOR.schedule(() -> download(request), delayMs, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen, and makes sure
     * the name ends in .apk. For example, "my update" becomes "my_update.apk", and null becomes
     * the default name.
     */
    private static String safeApkFileName(String fileName) {
        String safe = fileName == null ? "chengyu-tiankong-update.apk" : fileName;
        safe = safe.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            safe += ".apk";
        }
        return safe;
    }

    /**
     * Walks the cause chain and returns the first match. SocketTimeoutException is tested before
     * IOException because it is a subclass of it. Anything that is not an IOException, such as
     * NoSuchAlgorithmException, maps to "unknown".
     */
    private static String errorCode(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof UpdateException) {
                return ((UpdateException) current).code;
            }
            if (current instanceof SocketTimeoutException) {
                return "timeout";
            }
            if (current instanceof UnknownHostException
                    || current instanceof ConnectException
                    || current instanceof SocketException
                    || current instanceof IOException) {
                return "network";
            }
        }
        return "unknown";
    }

    /**
     * Any code not listed below, including "unknown", gets the generic failure text.
     */
    private static String messageForCode(String code) {
        switch (code) {
            case "checksum":
                return "安装包校验失败，请重新下载。";
            case "server":
                return "更新服务器暂时不可用，请稍后重试。";
            case "timeout":
                return "下载超时，请检查网络后重试。";
            case "network":
                return "网络连接中断，请返回应用后继续下载。";
            case "file":
                return "更新文件保存失败，请稍后重试。";
            case "install_permission":
                return "请允许“成语填空”安装未知来源应用，然后返回继续安装。";
            case "installer":
                return "无法打开安装程序，请稍后重试。";
            default:
                return "更新下载失败，请稍后重试。";
        }
    }

    /**
     * Two lowercase hex digits per byte; %x formats a negative byte as unsigned, so 0xff becomes
     * "ff", and a 32-byte SHA-256 gives 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    /**
     * The result of delete is ignored; callers continue whether or not the file went away.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Mutable status record. The state values used are idle, downloading, installing,
     * permission_required and error; it is changed only under LOCK.
     */
    private static final class DownloadState {
        String state = "idle";
        int percent;
        long downloaded;
        long total;
        String message = "";
        String errorCode = "";
        String sourceUrl = "";
        String fileName = "";
        String expectedSha256 = "";
        String versionName = "";
        boolean pendingInstall;
        int retryCount;

        /**
         * A field-by-field snapshot that dispatchSnapshot reads outside the lock; the string
         * fields are immutable, so sharing them is harmless.
         */
        DownloadState copy() {
            DownloadState copy = new DownloadState();
            copy.state = state;
            copy.percent = percent;
            copy.downloaded = downloaded;
            copy.total = total;
            copy.message = message;
            copy.errorCode = errorCode;
            copy.sourceUrl = sourceUrl;
            copy.fileName = fileName;
            copy.expectedSha256 = expectedSha256;
            copy.versionName = versionName;
            copy.pendingInstall = pendingInstall;
            copy.retryCount = retryCount;
            return copy;
        }
    }

    /**
     * Fixed inputs for one download run; scheduleRetry compares its URL and file name with the
     * current state to detect that a newer task has replaced it.
     */
    private static final class DownloadRequest {
        final Context context;
        final String sourceUrl;
        final String fileName;
        final String expectedSha256;
        final String versionName;

        DownloadRequest(Context context, String sourceUrl, String fileName,
                        String expectedSha256, String versionName) {
            this.context = context;
            this.sourceUrl = sourceUrl;
            this.fileName = fileName;
            this.expectedSha256 = expectedSha256;
            this.versionName = versionName;
        }
    }

    /**
     * The code feeds errorCode and messageForCode; the user sees the text from messageForCode, not
     * this exception's message.
     */
    private static final class UpdateException extends Exception {
        final String code;

        UpdateException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
