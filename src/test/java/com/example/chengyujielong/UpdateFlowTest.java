package com.example.chengyujielong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as Android starts it against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends UpdateTestBase {
    @Test
    public void downloadWithMatchingSha256OpensInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String sha256 = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
        ActivityController<MainActivity> controller = launch(url(), sha256.toUpperCase());

        Intent installer = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("content", installer.getData().getScheme());
        assertInstallerOpensApk(installer);
        assertArrayEquals(new String[] {"chengyu_update_v3.5.apk"}, downloads().list());
        await(() -> INSTALLING.equals(status(controller)));
    }

    @Test
    public void emptyUrlStartsNothing() {
        launch(" ", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void installWaitsForPermissionAndResumesWhenGranted() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = launch(url(), null);

        Intent settings = awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.example.chengyujielong", settings.getDataString());
        await(() -> status(controller).startsWith("请允许“成语填空”安装未知来源应用"));
        controller.pause().resume();
        assertNull(shadowApp.getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerOpensApk(awaitStarted(Intent.ACTION_VIEW));
    }

    @Test
    public void sha256MismatchRemovesFiles() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> controller = launch(url(), "00");

        await(() -> "安装包校验失败，请重新下载。".equals(status(controller)));
        assertEquals(0, downloads().list().length);
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void httpErrorEndsWithoutRetry() throws Exception {
        replies.add(exchange -> send(exchange, 500, new byte[0]));
        ActivityController<MainActivity> controller = launch(url(), null);

        await(() -> "更新服务器暂时不可用，请稍后重试。".equals(status(controller)));
        assertEquals(1, ranges.size());
    }

    @Test
    public void droppedConnectionIsRetriedAndResumed() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String range = "bytes=" + HALF + "-";
        HttpHandler partial = exchange ->
                send(exchange, 206, Arrays.copyOfRange(APK, HALF, APK.length));
        HttpHandler full = exchange -> send(exchange, 200, APK);
        HttpHandler unsatisfiable = exchange -> send(exchange, 416, new byte[0]);
        HttpHandler[][] cases = {{partial}, {full}, {unsatisfiable, full}};
        List<?>[] expected = {List.of("null", range), List.of("null", range),
                List.of("null", range, "null")};
        for (int i = 0; i < cases.length; i++) {
            ranges.clear();
            replies.add(UpdateTestBase::drop);
            replies.addAll(Arrays.asList(cases[i]));
            launch(url() + "?case=" + i, null);

            assertInstallerOpensApk(awaitStarted(Intent.ACTION_VIEW));
            assertEquals(expected[i], ranges);
        }
    }

    @Test
    public void missingInstallerEndsInInstallerError() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowApp.checkActivities(true);
        ActivityController<MainActivity> controller = launch(url(), null);

        await(() -> "无法打开安装程序，请稍后重试。".equals(status(controller)));
        assertFalse(UpdateManager.hasActiveWork());
    }

    @Test
    public void recreatedActivityGetsLaterEvents() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        replies.add(this::gated);
        ActivityController<MainActivity> controller = launch(url(), null);
        await(() -> status(controller).contains("50%"));
        MainActivity first = controller.get();

        controller.recreate();
        gate.countDown();
        await(() -> INSTALLING.equals(status(controller)));
        assertTrue(((TextView) first.findViewById(R.id.status)).getText().toString()
                .contains("50%"));
        assertInstallerOpensApk(awaitStarted(Intent.ACTION_VIEW));
        assertEquals(1, ranges.size());
    }

    @Test
    public void backgroundDownloadKeepsForegroundServiceUntilWorkEnds() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        replies.add(this::gated);
        ActivityController<MainActivity> controller = launch(url(), null);
        controller.pause();
        Intent started = shadowApp.getNextStartedService();
        UpdateDownloadService service = Robolectric
                .buildService(UpdateDownloadService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await(() -> "正在下载更新 50%".equals(notificationText()));
        assertNull(shadowApp.getNextStoppedService());

        gate.countDown();
        await(() -> shadowApp.getNextStoppedService() != null);
        assertEquals(INSTALLING, notificationText());
        assertNull(shadowApp.getNextStartedActivity());
        controller.resume();
        assertInstallerOpensApk(awaitStarted(Intent.ACTION_VIEW));
    }
}
