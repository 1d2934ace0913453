package com.example.chengyujielong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** An HTTP server on 127.0.0.1 and MainActivity started as Android starts it. */
abstract class UpdateTestBase {
    static final byte[] APK = new byte[64 * 1024];
    static final int HALF = APK.length / 2;
    static final String INSTALLING = "下载完成，正在打开安装程序。";

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 31 + i / 7);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final Queue<HttpHandler> replies = new ConcurrentLinkedQueue<>();
    final List<String> ranges = new CopyOnWriteArrayList<>();
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;

    @Before
    public void startServer() throws IOException {
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            HttpHandler reply = replies.poll();
            (reply != null ? reply : (HttpHandler) ex -> send(ex, 200, APK)).handle(exchange);
        });
        server.start();
    }

    @After
    public void stopServer() {
        gate.countDown();
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Sends half of the APK, then drops the connection. */
    static void drop(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(APK, 0, HALF);
        exchange.getResponseBody().flush();
        throw new IOException("connection dropped");
    }

    /** Sends half of the APK, then the rest once the test opens the gate. */
    void gated(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, APK.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(APK, 0, HALF);
            output.flush();
            gate.await();
            output.write(APK, HALF, HALF);
        } catch (InterruptedException error) {
            throw new IOException(error);
        }
    }

    ActivityController<MainActivity> launch(String url, String sha256) {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, url)
                .putExtra(MainActivity.EXTRA_FILE_NAME, "chengyu update v3.5")
                .putExtra(MainActivity.EXTRA_SHA256, sha256)
                .putExtra(MainActivity.EXTRA_VERSION_NAME, "3.5");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10L);
        }
    }

    static String status(ActivityController<MainActivity> controller) {
        return ((TextView) controller.get().findViewById(R.id.status)).getText().toString();
    }

    Intent awaitStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    File downloads() {
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    String notificationText() {
        Notification notification =
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return notification == null ? ""
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    void assertInstallerOpensApk(Intent intent) throws IOException {
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(APK, input.readAllBytes());
        }
    }
}
