/*
 * Test helpers shared by the Robolectric suites. splash builds LaunchActivity from the package's
 * launch intent. launch idles past the splash delay, and follow turns the activity it starts into
 * a live MainActivity. open, webView and qrItem build on that, while serve, base and idleUntil let
 * tests load real files over HTTP and wait for work that Glide or decoder threads post back to the
 * main looper.
 */
package com.fcbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.dalrovo.tech.ui.activity.LaunchActivity;
import com.dalrovo.tech.ui.activity.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import im.delight.android.webview.AdvancedWebView;

/** The host's part in the tests: start as the launcher does, follow started activities, serve files. */
final class Host {

    static LaunchActivity splash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fcbe");
        // Fails early if the manifest's launcher entry is not LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
    }

    /** From the app's start: the splash passes and the web screen it opens is shown. */
    static MainActivity launch() {
        LaunchActivity splash = splash();
        // Three seconds is the splash delay that AppStartTest pins down.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return follow(splash, MainActivity.class);
    }

    /** After the app's start, an intent from outside opens one of its other screens. */
    static <T extends Activity> T open(Intent intent, Class<T> type) {
        MainActivity main = launch();
        // setClass replaces any component already in the caller's intent.
        main.startActivity(intent.setClass(main, type));
        return follow(main, type);
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static MenuItem qrItem(MainActivity main) throws ReflectiveOperationException {
        // Reads MainActivity's private qrMenuItem by reflection, so renaming that field breaks the
        // tests that use it.
        Field item = MainActivity.class.getDeclaredField("qrMenuItem");
        item.setAccessible(true);
        return (MenuItem) item.get(main);
    }

    static AdvancedWebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static BitMatrix qr(String text, int size) throws Exception {
        // A square matrix of size by size, where get(x, y) is true for dark modules.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** Serves the given paths on loopback; returns the server, whose address is base(server). */
    static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system choose a free port, which base reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Looks up only the path, so a query string is ignored. The map is read on each
            // request, so files added after start are still served.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        // The port comes from the running server, so each test gets its own address.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until done holds, for work that other threads post back. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of idle plus a 20 ms sleep, roughly five seconds, before failing. The
        // sleep gives other threads time to post.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
