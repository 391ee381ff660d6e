/*
 * Runs on a decoding thread's looper. A DECODE message carries an NV21 frame in obj and its width
 * and height in arg1 and arg2. decode turns the frame upright, optionally crops it to the
 * ScanCallback's rectangle and gives it to the MultiFormatReader. The outcome is posted to the
 * callback's Handler, either as DECODE_SUCCEEDED with the text or as DECODE_FAILED. QUIT ends this
 * thread's loop.
 */
package com.uuzuche.lib_zxing.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zbar.lib.ScanCallback;

import java.util.Hashtable;

/**
 * 解码预览帧，结果发给扫描页面的Handler
 *
 */
public final class DecodeHandler extends Handler {

    /**
     * DECODE and QUIT are handled here, while DECODE_SUCCEEDED and DECODE_FAILED are sent to the
     * scanning screen's handler.
     */
    public static final int DECODE = 1;
    public static final int QUIT = 2;
    public static final int DECODE_SUCCEEDED = 3;
    public static final int DECODE_FAILED = 4;

    private final ScanCallback activity;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    /**
     * The hints are set once and apply to every frame decoded later.
     */
    DecodeHandler(ScanCallback activity, Hashtable<DecodeHintType, Object> hints) {
        this.activity = activity;
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == QUIT) {
            // Stops the looper of the thread running this handler, so no later DECODE messages are
            // handled.
            Looper.myLooper().quit();
        }
    }

    /**
     * Decodes an NV21 preview frame of the landscape camera, turned to the screen's portrait
     * orientation, inside the crop rectangle while the screen asks for it.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the first width * height bytes, the Y plane, are read, so chroma is ignored. Source
        // pixel (x, y) lands at row x, column height-1-y. With 640x480, data pixel (0, 479)
        // becomes rotated[0], the portrait top-left.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        PlanarYUVLuminanceSource source;
        if (activity.isNeedCapture()) {
            // The rotated image is height wide and width tall, and the crop rectangle is given in
            // those portrait coordinates.
            source = new PlanarYUVLuminanceSource(rotated, height, width, activity.getX(), activity.getY(),
                    activity.getCropWidth(), activity.getCropHeight(), false);
        } else {
            // Without a crop request the whole rotated frame is decoded.
            source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
        }
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Done in finally, so the reader is reset after both a success and a failure.
            multiFormatReader.reset();
        }
        Handler handler = activity.getHandler();
        // When the screen no longer has a handler, the result is dropped and no message is sent.
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message.obtain(handler, DECODE_SUCCEEDED, rawResult.getText()).sendToTarget();
        } else {
            Message.obtain(handler, DECODE_FAILED).sendToTarget();
        }
    }

}
