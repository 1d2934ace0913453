package com.example.chengyujielong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app under Robolectric, its host here, as Android and the user would:
 * mvn -B test -Dtest=UpdateLauncher -Durl=URL [-DfileName=..] [-Dsha256=..] [-DversionName=..]
 * It prints what the screen and the notification show and each Intent the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, System.getProperty("url", ""))
                .putExtra(MainActivity.EXTRA_FILE_NAME, System.getProperty("fileName"))
                .putExtra(MainActivity.EXTRA_SHA256, System.getProperty("sha256"))
                .putExtra(MainActivity.EXTRA_VERSION_NAME, System.getProperty("versionName"));
        // Robolectric's first Activity loads the framework for seconds: do it before the update.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        ServiceController<UpdateDownloadService> service = null;
        String screen = null;
        String notice = null;
        long deadline = System.currentTimeMillis() + 600000L;
        boolean settled = false;
        while (!settled && System.currentTimeMillis() < deadline) {
            settled = !UpdateManager.hasActiveWork();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                service = service != null ? service
                        : Robolectric.buildService(UpdateDownloadService.class, intent).create();
                System.out.println("服务启动: " + intent);
                service.startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
                System.out.println("服务停止: " + intent);
                if (service != null) {
                    service.destroy();
                    service = null;
                }
            }
            String text = ((TextView) activity.get().findViewById(R.id.status)).getText().toString();
            if (!text.equals(screen)) {
                System.out.println("屏幕: " + (screen = text));
            }
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(1);
            String noticeText = notification == null ? null
                    : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (noticeText != null && !noticeText.equals(notice)) {
                System.out.println("通知: " + (notice = noticeText));
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
                System.out.println("Intent: " + intent + " " + intent.getData());
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                    System.out.println("用户在设置中允许安装未知来源应用，返回应用");
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    activity.pause().resume();
                }
            }
            Thread.sleep(50L);
        }
    }
}
