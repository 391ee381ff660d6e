// Stand-in for the ZBar scanning library's callback (not served by any registry): the members that
// the capture screens implement.
package com.zbar.lib;

import android.os.Handler;

public interface ScanCallback {
    void handleDecode(String result);

    boolean isNeedCapture();

    int getX();

    int getY();

    int getCropWidth();

    int getCropHeight();

    Handler getHandler();
}
