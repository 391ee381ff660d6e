/*
 * Runs a dedicated looper thread that hosts a DecodeHandler, so decode messages are handled away
 * from the caller's thread. The constructor builds ZXing hints: the formats (all 1D, QR and Data
 * Matrix when none are given), an optional character set, and the result-point callback. After
 * start(), run prepares the Looper, creates the handler and then releases the latch. awaitHandler
 * blocks until that point, so the thread must be started before it is called, or the caller waits
 * forever.
 */
package com.uuzuche.lib_zxing.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.zbar.lib.ScanCallback;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程
 *
 */
public final class DecodeThread extends Thread {

    private final ScanCallback activity;
    private final Hashtable<DecodeHintType, Object> hints;
    /**
     * Written on the decode thread and read by other threads after the latch opens; countDown
     * before await gives the ordering that makes the value visible.
     */
    private Handler handler;
    private final CountDownLatch handlerLatch;

    public DecodeThread(ScanCallback activity,
                 Vector<BarcodeFormat> decodeFormats,
                 String characterSet,
                 ResultPointCallback resultPointCallback) {
        this.activity = activity;
        handlerLatch = new CountDownLatch(1);
        hints = new Hashtable<DecodeHintType, Object>(3);
        //如果没指定扫描格式，默认全部支持
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
            decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);//条形码格式
        // Hashtable rejects null values, so a null character set is left out and ZXing picks one
        // itself.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);//字符编码
        }
        // For the same reason, resultPointCallback must be non-null or this put throws
        // NullPointerException.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    public Handler awaitHandler() {
        try {
            // An interrupt ends the wait early and is swallowed, so the handler returned may still
            // be null.
            handlerLatch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        // The Looper must be prepared before the Handler is created, because a Handler binds to
        // the current thread's looper.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerLatch.countDown();
        // Blocks until the looper quits; the thread lives for that long.
        Looper.loop();
    }

}
