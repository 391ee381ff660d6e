/*
 * Holds an empty WebChromeClient subclass for pages to extend.
 */
package com.dalrovo.tech.ui.widget;

import android.webkit.WebChromeClient;

public class HtmlWebView {

    /**
     * 网页的WebChromeClient基类
     */
    public static class BaseWebChromeClient extends WebChromeClient {
    }
}
