package com.example.chengyujielong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own: UpdateManager starts with no state, as after process death. */
@RunWith(RobolectricTestRunner.class)
public class ProcessRestartTest extends UpdateTestBase {
    @Test
    public void restartedServiceResumesPersistedDownloadAndInstallWaitsForActivity()
            throws Exception {
        downloads().mkdirs();
        Files.write(downloads().toPath().resolve("chengyu.apk.part"), Arrays.copyOf(APK, HALF));
        replies.add(exchange -> send(exchange, 206, Arrays.copyOfRange(APK, HALF, APK.length)));
        app.getSharedPreferences("chengyu-update-state-v1", Context.MODE_PRIVATE).edit()
                .putBoolean("active", true).putString("state", "downloading")
                .putString("sourceUrl", url()).putString("fileName", "chengyu.apk").commit();

        UpdateDownloadService service =
                Robolectric.buildService(UpdateDownloadService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        await(() -> shadowApp.getNextStoppedService() != null);
        assertEquals(List.of("bytes=" + HALF + "-"), ranges);
        assertNull(shadowApp.getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch(null, null);
        assertInstallerOpensApk(awaitStarted(Intent.ACTION_VIEW));
    }
}
