/*
 * Robolectric tests of the "mobile" JavaScript interface that pages in MainActivity call. Each
 * test launches the app afresh and serves PNGs from a loopback server through the shared files
 * map. The long-press dialog's item 0 saves the image to the camera folder, asking for storage
 * permission first when needed, and item 1 decodes it as a QR code. The tests also cover the image
 * browser, file naming in saveBitmapToDcim and QrDecoder's failure callback.
 */
package com.fcbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.dalrovo.tech.ui.activity.ImageBrowserActivity;
import com.dalrovo.tech.ui.activity.MainActivity;
import com.dalrovo.tech.util.ImageTask;
import com.dalrovo.tech.util.QrDecoder;
import com.dalrovo.tech.util.ScanCallback;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageBridgeTest {

    /**
     * Shared with the running server, so images added by serve during a test are reachable at
     * once.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private MainActivity main;
    private ImageTask mobile;

    @Before
    public void start() throws Exception {
        server = Host.serve(files);
        main = Host.launch();
        // The object the web view registers under the name "mobile" is an ImageTask.
        mobile = (ImageTask) shadowOf(Host.webView(main)).getJavascriptInterface("mobile");
    }

    @After
    public void stop() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so exact pixel colours survive the round trip checked by the save test.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap plain(int color) {
        // A 40x40 image of one colour, with no QR code in it.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static Bitmap qrImage(String text) throws Exception {
        BitMatrix code = Host.qr(text, 200);
        // One bitmap pixel per matrix cell, black for dark modules on white.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private String serve(String path, Bitmap bitmap) {
        files.put(path, png(bitmap));
        // Returns the full URL that the page would pass to the bridge.
        return Host.base(server) + path;
    }

    /** A long press on the page's image, then the dialog's item. */
    private void longPressAndChoose(String url, int item) {
        mobile.onLongClicked(url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position item: 0 saves and 1 scans, as the tests use them.
        dialog.getListView().performItemClick(null, item, item);
    }

    private static File saved(String name) {
        // The folder under external storage where saved images land.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
    }

    @Test
    public void bridgeGivesVersionCollectsImagesAndOpensTheBrowser() {
        assertEquals(2, mobile.getVersionCode());
        mobile.addImageUrl("http://img.example/a.png");
        // The empty URL is not collected, so the list ends with two entries.
        mobile.addImageUrl("");
        mobile.addImageUrl("http://img.example/b.png");
        mobile.showImage("http://img.example/b.png");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> list = intent.getStringArrayListExtra(ImageBrowserActivity.imageListKey);
        assertEquals(2, list.size());
        // Only membership is checked, not order, so the tapped image's index is read from the list
        // itself.
        assertTrue(list.contains("http://img.example/a.png") && list.contains("http://img.example/b.png"));
        assertEquals("http://img.example/b.png", intent.getStringExtra(ImageBrowserActivity.initSrcKey));
    }

    @Test
    public void imageBrowserStartsAtTheTappedImageAndMovesThrough() throws Exception {
        String red = serve("/red.png", plain(Color.RED));
        String blue = serve("/blue.png", plain(Color.BLUE));
        mobile.addImageUrl(red);
        mobile.addImageUrl(blue);
        mobile.showImage(blue);
        ImageBrowserActivity browser = Host.follow(main, ImageBrowserActivity.class);
        ViewPager pager = browser.findViewById(R.id.image_pager);
        ArrayList<String> list = browser.getIntent().getStringArrayListExtra(ImageBrowserActivity.imageListKey);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the tapped image's index in the list the browser received.
        assertEquals(list.indexOf(blue), pager.getCurrentItem());
        // Glide loads off the main thread, so the test waits until both pages exist and have
        // drawables.
        Host.idleUntil(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        pager.setCurrentItem(list.indexOf(red));
        assertEquals(list.indexOf(red), pager.getCurrentItem());
    }

    @Test
    public void saveWritesThePngToTheCameraFolder() throws Exception {
        // Permission is granted up front, so the save goes straight through and ends with the
        // save_suc toast.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPressAndChoose(serve("/img/photo.png", plain(Color.GREEN)), 0);
        Host.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
        Bitmap written = BitmapFactory.decodeFile(saved("photo.png").getPath());
        // Pixel (5, 5) of the written file proves the image's content was stored, not just a file.
        assertEquals(Color.GREEN, written.getPixel(5, 5));
    }

    @Test
    public void saveWithoutPermissionAsksAndSavesOnceGranted() throws Exception {
        longPressAndChoose(serve("/img/later.png", plain(Color.RED)), 0);
        // Without the permission, the save asks for it with request code 2 and writes nothing yet.
        Host.idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(saved("later.png").exists());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting through the result callback finishes the pending save before it returns, with
        // no idling needed.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(saved("later.png").exists());
        assertEquals(main.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanOpensTheCodesTextOrToastsWhenThereIsNone() throws Exception {
        // Item 1 decodes the served QR image, and text that is a URL opens an ACTION_VIEW intent
        // for it.
        longPressAndChoose(serve("/code.png", qrImage("http://code.example/x")), 1);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://code.example/x", view.getDataString());

        // A plain white image holds no code, so an error toast appears and no activity starts.
        longPressAndChoose(serve("/plain.png", plain(Color.WHITE)), 1);
        Host.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.error_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedLoadToasts() throws Exception {
        // The server answers 404 for this path, and the load failure must show some toast, whose
        // text is not fixed here.
        longPressAndChoose(Host.base(server) + "/missing.png", 1);
        Host.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedFileIsNamedAfterTheLastPathSegment() {
        // The file takes the URL's last path segment, and a segment without an extension gets .png
        // added.
        assertTrue(MainActivity.saveBitmapToDcim(plain(Color.RED), "http://img.example/p/q/pic.jpg"));
        assertTrue(saved("pic.jpg").exists());
        assertTrue(MainActivity.saveBitmapToDcim(plain(Color.RED), "http://img.example/p/noext"));
        assertTrue(saved("noext.png").exists());
    }

    @Test
    public void decoderReportsFailureForAnImageWithoutCode() {
        boolean[] failed = {false};
        // The callback runs before decodeBitmap returns, since failed is checked straight away.
        QrDecoder.decodeBitmap(plain(Color.BLACK), new ScanCallback() {
            @Override
            public void onSuccess(String result) {
                throw new AssertionError(result);
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        assertTrue(failed[0]);
    }
}
