/*
 * Connects page script in a WebView to the Android host; the methods marked @JavascriptInterface
 * become callable from script once an instance is registered with the WebView. Script reports
 * image URLs through addImageUrl, which gathers them into a map keyed by URL, so a URL reported
 * twice is kept once. showImage later passes every gathered URL, plus the one tapped, to
 * ImageBrowserActivity. onLongClicked shows a two-item menu and sends the choice to
 * MainActivity.loadImage as an ImageAction. That path casts the context, so it must be a
 * MainActivity.
 */
package com.dalrovo.tech.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fcbe.R;
import com.dalrovo.tech.ui.activity.ImageBrowserActivity;
import com.dalrovo.tech.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class  ImageTask{

    private static final String TAG = ImageTask.class.getSimpleName();
    /**
     * Key and value are the same URL, so the map works as a set; HashMap iteration order does not
     * follow insertion, so the browser list may come out in a different order than the page
     * reported.
     */
    private Map<String, String> imageUrls = new HashMap<>();
    private Context context;

    public ImageTask(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void addImageUrl(final String url) {
        Log.d(TAG, url+"");
        // Null or empty URLs are ignored, so they never reach the image list.
        if (TextUtils.isEmpty(url)) return;
        imageUrls.put(url, url);
    }

    @JavascriptInterface
    public int getVersionCode() {
        return 2;
    }

    @JavascriptInterface
    public void onLongClicked(final String url) {
        Log.d(TAG + ".onLongClicked", url+"");
        String[] items = context.getResources().getStringArray(R.array.action_items);
        // Throws ClassCastException when this object was built with a context that is not a
        // MainActivity.
        final MainActivity mainActivity = (MainActivity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index matches the position in the action_items array: 0 saves the image, 1
                // scans it for a code, and any further entries do nothing.
                switch (which) {
                    case 0:

                        mainActivity.loadImage(url, ImageAction.SAVE);
                        break;

                    case 1:

                        mainActivity.loadImage(url, ImageAction.SCANCODE);
                        break;
                }
            }
        }).create();

        dialog.show();
    }

    @JavascriptInterface
    public void showImage(final String imageUrl) {
        ArrayList<String> imageList = new ArrayList<>();

        for (Map.Entry<String, String> entry : imageUrls.entrySet()) {
            imageList.add(entry.getValue());
        }

        Intent intent = new Intent(context, ImageBrowserActivity.class);
        intent.putStringArrayListExtra(ImageBrowserActivity.imageListKey, imageList);
        // The starting URL is sent even when it was never passed to addImageUrl, so it may be
        // missing from imageList.
        intent.putExtra(ImageBrowserActivity.initSrcKey, imageUrl);
        context.startActivity(intent);
    }

    public static enum ImageAction {
        SAVE, SCANCODE
    }

}
