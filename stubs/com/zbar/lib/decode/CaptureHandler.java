// Stand-in for the ZBar scanning library's capture handler (not served by any registry): starts the
// preview and the project's DecodeThread, feeds it frames and passes a result to the screen.
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.uuzuche.lib_zxing.decode.DecodeHandler;
import com.uuzuche.lib_zxing.decode.DecodeThread;
import com.zbar.lib.ScanCallback;
import com.zbar.lib.camera.CameraManager;

public final class CaptureHandler extends Handler {

    private final ScanCallback callback;
    private final DecodeThread decodeThread;
    private boolean running;

    public CaptureHandler(ScanCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
        decodeThread = new DecodeThread(callback, null, null, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                // no viewfinder draws the points
            }
        });
        decodeThread.start();
        running = true;
        CameraManager.get().startPreview();
        requestFrame();
    }

    private void requestFrame() {
        CameraManager.get().requestPreviewFrame(decodeThread.awaitHandler(), DecodeHandler.DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == DecodeHandler.DECODE_SUCCEEDED) {
            running = false;
            callback.handleDecode((String) message.obj);
        } else if (message.what == DecodeHandler.DECODE_FAILED) {
            requestFrame();
        }
    }

    public void quitSynchronously() {
        running = false;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.awaitHandler(), DecodeHandler.QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(DecodeHandler.DECODE_SUCCEEDED);
        removeMessages(DecodeHandler.DECODE_FAILED);
    }
}
