package com.example.chengyujielong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process in the foreground with a progress notification while
 * UpdateManager has work, and brings a persisted download back to life when
 * the system restarts it after the process died.
 */
public final class UpdateDownloadService extends Service {
    private static final String CHANNEL_ID = "chengyu-update";
    private static final int NOTIFICATION_ID = 1;
    private static volatile UpdateDownloadService running;

    static void start(Context context) {
        context.startForegroundService(new Intent(context, UpdateDownloadService.class));
    }

    static void stop(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, UpdateDownloadService.class));
        }
    }

    static void updateNotification(String state, int percent, long downloaded, long total) {
        UpdateDownloadService service = running;
        if (service != null) {
            service.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
                    service.buildNotification(state, percent, total));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification("downloading", 0, 0L));
        UpdateManager.onServiceReady(this);
        return UpdateManager.hasActiveWork() ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String state, int percent, long total) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("成语填空更新")
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        switch (state) {
            case "downloading":
                return builder.setContentText("正在下载更新 " + percent + "%")
                        .setProgress(100, percent, total <= 0).build();
            case "installing":
                return builder.setContentText("下载完成，正在打开安装程序。").build();
            case "permission_required":
                return builder.setContentText("请允许安装未知来源应用后继续。").build();
            case "error":
                return builder.setContentText("更新失败，请返回应用重试。").build();
            default:
                return builder.build();
        }
    }
}
