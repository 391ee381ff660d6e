/*
 * Robolectric tests of QR scanning. They cover the camera permission flow and the CaptureFragment
 * inside MainActivity, the standalone CaptureActivity, the idle timeout and the permission
 * explanation dialog. frame builds a landscape NV21 camera frame whose code DecodeHandler's
 * rotation brings upright at given portrait coordinates. surfaceCreated plays the device's part so
 * the screen opens the camera, and scan delivers one frame through the preview callback.
 */
package com.fcbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dalrovo.tech.ui.activity.CaptureActivity;
import com.dalrovo.tech.ui.activity.MainActivity;
import com.dalrovo.tech.ui.fragment.CaptureFragment;
import com.dalrovo.tech.ui.fragment.MainFragment;
import com.dalrovo.tech.util.PermissionHelper;
import com.google.zxing.common.BitMatrix;
import com.zbar.lib.ScanCallback;
import com.zbar.lib.camera.CameraManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Landscape camera frame size. After DecodeHandler's rotation the image is 480 wide and 640
     * tall.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Before
    public void beepHasMedia() {
        // The beep's media player needs media info for any source: a duration of 100 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void closeCamera() {
        // CameraManager is a process-wide instance, so its driver is closed to let the next test
        // open the camera afresh.
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
    }

    /** An NV21 camera frame whose Y plane holds a QR code at (left, top) of the portrait screen. */
    private static byte[] frame(String text, int left, int top, int size) throws Exception {
        // NV21 holds a Y plane of W*H bytes and then W*H/2 chroma bytes, here 460800 bytes in all.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // White luma and neutral chroma (128) give a blank grey-free background.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        BitMatrix code = Host.qr(text, size);
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (code.get(i, j)) {
                    // Inverts DecodeHandler's rotation, which sends data (x, y) to portrait column
                    // height-1-y and row x. Portrait point (0, 0) comes from data x = 0, y = 479,
                    // which is index 479 * 640.
                    frame[(top + j) + (HEIGHT - 1 - (left + i)) * WIDTH] = 0;
                }
            }
        }
        return frame;
    }

    /** The device's part: the preview surface is created, then the camera delivers frames. */
    private static Camera surfaceCreated(View screen) throws Exception {
        SurfaceView preview = screen.findViewById(R.id.capture_preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated, which is when the screen opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the camera that CameraManager opened, through its private field.
        return (Camera) field(CameraManager.class, "camera").get(CameraManager.get());
    }

    private static void pauseAndResume(Activity activity) {
        // Pausing closes the camera and resuming must reopen it on the surface that already
        // exists.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static byte[] centred(ScanCallback scan, String text) throws Exception {
        // A 10-pixel margin on each side keeps the whole code inside the crop. A 200x200 crop, for
        // instance, gives a 180-pixel code offset by 10.
        int size = Math.min(scan.getCropWidth(), scan.getCropHeight()) - 20;
        return frame(text, scan.getX() + 10, scan.getY() + 10, size);
    }

    private static void scan(View screen, ScanCallback scan, String text) throws Exception {
        // Delivers the frame through whatever preview callback the screen set on the camera.
        shadowOf(surfaceCreated(screen)).invokePreviewCallback(centred(scan, text));
    }

    private static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions are committed before the lookup in
        // R.id.content.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void cameraScanOfAnAddressLoadsItInTheWebScreen() throws Exception {
        MainActivity main = Host.launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code));
        // Without the camera permission, choosing the menu item asks for it with request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(main) instanceof CaptureFragment);
        // While scanning, the QR menu item is hidden.
        assertFalse(Host.qrItem(main).isVisible());
        // The timer is taken before leaving, because the fragment is replaced by the back key.
        Object timer = field(CaptureFragment.class, "inactivityTimer").get(shown(main));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shown(main) instanceof MainFragment);
        // Leaving the scanner with back clears the idle timer's pending task.
        assertNull(field(timer.getClass(), "inactivityFuture").get(timer));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code));
        CaptureFragment scan = (CaptureFragment) shown(main);
        // The activity title reads tips_scan while the scanner is shown.
        assertEquals(main.getString(R.string.tips_scan), main.getTitle());
        scan(scan.getView(), scan, "http://scan.example/page");
        // The web view is looked up anew each round, since it may not exist until MainFragment is
        // back.
        Host.idleUntil(() -> Host.webView(main) != null
                && "http://scan.example/page".equals(shadowOf(Host.webView(main)).getLastLoadedUrl()));
        assertTrue(shown(main) instanceof MainFragment);
        // A successful scan vibrates for 200 ms.
        assertEquals(200L, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void cameraScanOfPlainTextToastsAndReturns() throws Exception {
        MainActivity main = Host.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code));
        CaptureFragment scan = (CaptureFragment) shown(main);
        surfaceCreated(scan.getView());
        pauseAndResume(main); // the surface stays, the camera is closed and must open again
        // Text that is not an address gives the error toast and returns to MainFragment.
        scan(scan.getView(), scan, "just words");
        Host.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.error_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof MainFragment);
    }

    @Test
    public void scannerScreenStartsTheWebScreenWithTheAddress() throws Exception {
        // The scanner is opened as another screen after the app has started normally.
        CaptureActivity capture = Host.open(new Intent(), CaptureActivity.class);
        surfaceCreated(capture.getWindow().getDecorView());
        pauseAndResume(capture);
        scan(capture.getWindow().getDecorView(), capture, "http://scan.example/own");
        Host.idleUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The address is handed over in the "url" extra, which MainActivity loads.
        assertEquals("http://scan.example/own", next.getStringExtra("url"));
    }

    @Test
    public void idleScannerFinishes() throws Exception {
        CaptureActivity capture = Host.open(new Intent(), CaptureActivity.class);
        Object timer = field(CaptureActivity.class, "inactivityTimer").get(capture);
        // the idle task, run now rather than after five minutes
        ((Runnable) field(timer.getClass(), "inactivityFuture").get(timer)).run();
        ShadowLooper.idleMainLooper();
        // Running the idle task finishes the scanner.
        assertTrue(capture.isFinishing());
    }

    @Test
    public void deniedBeforeShowsTheExplanationWithASettingsButton() {
        MainActivity main = Host.launch();
        // Saying the permission was denied before makes the helper explain it instead of asking
        // straight away.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHelper.requestPermissions(main, new String[]{Manifest.permission.CAMERA}, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the settings hint and explains only the requested camera
        // permission, not storage.
        assertTrue(text.startsWith(main.getString(R.string.permission_settings)));
        assertTrue(text.contains(main.getString(R.string.permission_camera_explanation)));
        assertFalse(text.contains(main.getString(R.string.permission_external_explanation)));
        // The positive button opens this package's app details settings and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.fcbe"), settings.getData());
        assertFalse(dialog.isShowing());

        // the same request from a fragment alone explains through the fragment's activity
        PermissionHelper.requestPermissions(null, shown(main), new String[]{Manifest.permission.CAMERA}, 1);
        // The fragment-only request shows a new dialog, distinct from the first one.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void codeOutsideTheCropIsNotReadAndScanningGoesOn() throws Exception {
        CaptureActivity capture = Host.open(new Intent(), CaptureActivity.class);
        Camera camera = surfaceCreated(capture.getWindow().getDecorView());
        // The crop starts below row 130, so a 120-pixel code at (5, 5), covering rows 5 to 124,
        // lies wholly outside it.
        assertTrue(capture.getY() > 130);
        shadowOf(camera).invokePreviewCallback(frame("http://scan.example/outside", 5, 5, 120));
        // frames are decoded in order: the second result comes only after the first frame failed
        shadowOf(camera).invokePreviewCallback(centred(capture, "http://scan.example/inside"));
        Host.idleUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
        // Only the code inside the crop is read, and scanning went on after the first frame
        // failed.
        assertEquals("http://scan.example/inside", shadowOf(capture).getNextStartedActivity().getStringExtra("url"));
    }
}
