/*
 * Shows web content in an AdvancedWebView, starting from the URL given to newInstance or else the
 * base_url string. Before a load, a cookie saved for that URL in the webView preferences is
 * written back into CookieManager. After each page finishes, its cookie is saved under the page
 * URL, the toolbar title is updated and the raw init script is injected. onActivityCreated must
 * run resolveUrl before restoreCookie and configureWebView, because both read url. Page events
 * arrive through the Listener methods.
 */
package com.dalrovo.tech.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.fcbe.R;
import com.dalrovo.tech.util.CameraLauncher;
import com.dalrovo.tech.util.ImageTask;
import com.dalrovo.tech.util.PermissionHelper;
import com.dalrovo.tech.ui.activity.MainActivity;
import com.dalrovo.tech.ui.activity.ToolbarActivity;
import com.dalrovo.tech.ui.widget.HtmlWebView;

import im.delight.android.webview.AdvancedWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 主页面Fragment，加载网页
 *
 */
public class MainFragment extends BaseFragment implements AdvancedWebView.Listener {

    private final static String TAG = MainFragment.class.getSimpleName();

    /**
     * Keys are page URLs and values are cookie strings; saveSessionCookie writes them and
     * restoreCookie reads them.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * url tracks the last requested or finished page and is what the error page reloads. pageTitle
     * comes from the chrome client, and initScript from the raw init resource.
     */
    private String url, pageTitle, initScript;
    private AdvancedWebView webView;
    private ProgressBar progressBar;
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraImageUri;
    private View errorPage;

    public static MainFragment newInstance(String url) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_web, container, false);
        webView = view.findViewById(R.id.webview);
        progressBar = view.findViewById(R.id.progressbar);
        errorPage = view.findViewById(R.id.error_page);
        // Routes page start, finish, error and download events to this fragment's Listener
        // methods.
        webView.setListener(getActivity(), this);
        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = getActivity().getSharedPreferences("webView", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        resolveUrl();
        restoreCookie(url);

        loadInitScript();
        configureWebView();

        //初始化首次加载
        webView.loadUrl(url);

        // Tapping the error page hides it and retries the current url.
        errorPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorPage.setVisibility(View.GONE);
                webView.loadUrl(url);
            }
        });
    }

    private void loadInitScript() {
        InputStream inputStream = getResources().openRawResource(R.raw.init);
        ByteArrayOutputStream byteArrayOutPutStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is appended.
            while ((len = inputStream.read(buf)) >= 0) {
                byteArrayOutPutStream.write(buf, 0, len);
            }
            inputStream.close();
            // Decoded with the platform default charset. On an IOException initScript stays null,
            // and onPageFinished then injects the text javascript:null.
            initScript = byteArrayOutPutStream.toString();
            byteArrayOutPutStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        webView.onDestroy();
        super.onDestroy();
    }

    /**
     * 清除原有cookie后，为指定url写入cookie
     */
    private void setCookie(String url, String source) {
        try {
            Uri parse_url = Uri.parse(url);
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Every existing cookie, session and persistent, is removed first, so only the
            // restored cookie remains.
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();

            String cookieStr = source;

            cookieStr += String.format(";domain=%s", parse_url.getHost());
            cookieStr += String.format(";path=%s", url);

            cookieManager.setCookie(url, cookieStr);

            cookieSyncManager.sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);

        webSettings.setAllowContentAccess(true);               //在WebView中可用
        webSettings.setAllowFileAccess(true);                  //在WebView中可用
        webSettings.setAllowFileAccessFromFileURLs(false);      //在WebView中禁用
        webSettings.setAllowUniversalAccessFromFileURLs(false); //在WebView中禁用
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //低版本系统保存表单数据，不保存密码
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(true);
        }

        //启用地理定位
        webView.setGeolocationEnabled(true);

        //指定站点使用桌面模式
        String urlHost = Uri.parse(String.valueOf(url)).getHost();
        // String.valueOf turns a null url into the text null, whose parsed host is null, so
        // desktop mode stays off. Only the one listed host gets desktop mode.
        if ("www.site.example".equals(urlHost)) {
            webView.setDesktopMode(true);
        } else {
            webView.setDesktopMode(false);
        }

        //是否允许https和http混合
        webView.setMixedContentAllowed(false);

        //是否启用第三方cookie
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);

        //添加js交互接口
        webView.setWebChromeClient(new HtmlWebChromeClient());
        webView.addJavascriptInterface(new ImageTask(getContext()), "mobile");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarded to the web view first, since AdvancedWebView delivers file-chooser results
        // from here.
        webView.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code that launchCamera uses. launchCamera checks the permission again
        // itself, so a denial leads back into its request branch.
        if (requestCode == 100) {
            launchCamera();
        }
    }

    private void launchCamera() {
        // Without the camera permission, the request is sent and any pending file callback is
        // answered empty so the page is not left waiting. The photo is taken only on a later call.
        if (!PermissionHelper.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
            PermissionHelper.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                    100);
            clearFileCallbacks();
            return;
        }
        // The photo goes to a timestamped file URI in external cache, with request code 102.
        cameraImageUri = createImageUri();
        CameraLauncher.openCamera(getActivity(), cameraImageUri, 102);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
        errorPage.setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished(String url) {
        progressBar.setVisibility(View.GONE);
        errorPage.setVisibility(View.GONE);
        // The cookie is saved for the finished URL before url is replaced. Then the title is
        // refreshed, and the init script runs on every finished page.
        saveSessionCookie(url);
        this.url = url;
        updateTitle();
        webView.evaluateJavascript("javascript:" + initScript, null);
    }

    public void loadUrl(String url) {
        this.url = url;
        webView.loadUrl(url);
    }

    public void restoreCookie(String url) {
        String cookie = prefs.getString(url, null);
        // Nothing is restored when no cookie was saved for this exact URL, so existing cookies are
        // left in place.
        if (cookie != null) {
            setCookie(url, cookie);
        }
    }

    private void saveSessionCookie(String url) {
        try {
            final String USER_KEY = "UsUser";
            // getCookie can return null, which makes indexOf throw; the catch then skips saving.
            String sourcesCookie = CookieManager.getInstance().getCookie(url);
            int index = sourcesCookie.indexOf(USER_KEY);
            String value = sourcesCookie;
            // The stored value starts at UsUser when that key appears after the start: a=1;
            // UsUser=abc has index 5 and yields UsUser=abc. Otherwise the whole string is kept.
            if (index > 0) {
                value = sourcesCookie.substring(index);
            }
            prefsEditor.putString(url, value);
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        //处理下载
        AdvancedWebView.handleDownload(getActivity(), url, suggestedFilename);
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // The error page stays until the next page start or a tap on it.
        progressBar.setVisibility(View.GONE);
        errorPage.setVisibility(View.VISIBLE);
    }

    class HtmlWebChromeClient extends HtmlWebView.BaseWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            pageTitle = title;
            ((ToolbarActivity) getActivity()).setTitleText(String.valueOf(title));
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key is always consumed, and the activity finishes only when onBackPressed
        // returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.onBackPressed())
                getActivity().finish();
            return true;
        }
        return false;
    }

    public void updateTitle() {
        // Skipped when detached. The QR menu is shown only when hosted by MainActivity, and the
        // title falls back to url until a page title arrives.
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setQrMenuVisible(true);
            ((ToolbarActivity) getActivity()).setTitleText(pageTitle == null ? url : pageTitle);
        }
    }

    //Create a file uri to save image
    private Uri createImageUri() {
        File imagePath = new File(getActivity().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(imagePath);
    }

    public void resolveUrl() {
        Bundle args = getArguments();
        // Without arguments, url keeps its current value; an empty or null result falls back to
        // base_url.
        if (args != null && !args.isEmpty()) {
            url = args.getString("url");
        }

        if (TextUtils.isEmpty(url)) {
            url = getString(R.string.base_url);
        }
    }

    private void clearFileCallbacks() {
        // Only one callback is answered: the array form gets an empty array and the older
        // single-URI form gets null.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        } else if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }

        cameraImageUri = null;
    }

    public void goBackOrReload() {
        // With no history left, the start URL from the arguments is reloaded with its saved cookie
        // restored.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            resolveUrl();
            restoreCookie(url);
            webView.loadUrl(url);
        }
    }

}
