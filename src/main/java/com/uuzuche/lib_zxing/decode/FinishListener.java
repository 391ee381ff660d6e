package com.uuzuche.lib_zxing.decode;

import android.app.Activity;

/**
 * 闲置超时后关闭扫描页面
 *
 */
public final class FinishListener implements Runnable {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void run() {
        // The timer runs this on its own thread; the activity is finished on its UI thread.
        activityToFinish.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityToFinish.finish();
            }
        });
    }

}
