/*
 * One static helper sends an ACTION_IMAGE_CAPTURE intent that carries the output Uri as
 * EXTRA_OUTPUT, and requestCode tells this result apart from the caller's other results.
 */
package com.dalrovo.tech.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CameraLauncher {

    /**
     * 打开相机拍照，照片写入uri，结果回到activity的onActivityResult
     */
    public static void openCamera(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }
}
