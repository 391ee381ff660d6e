/*
 * Drives the web screens under Robolectric by calling the WebView's client, chrome-client and
 * download callbacks by hand, because ShadowWebView loads nothing, and then checks what the
 * activity did with each event: view visibility, the action-bar title, menu state, stored
 * preferences, the shadow's last loaded URL and goBack count, DownloadManager requests and
 * activities started for a result. Each test builds its own activity through Host or Robolectric.
 * Within a test, events are fired in the order a real load gives them (started, finished, title,
 * error), because later assertions depend on what earlier events set.
 */
package com.fcbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.dalrovo.tech.ui.activity.BrowserActivity;
import com.dalrovo.tech.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import im.delight.android.webview.AdvancedWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * Reads the title from the action bar's custom view, so it fails with a cast or null error,
     * not an assertion, on a screen without that TextView.
     */
    private static String title(Activity activity) {
        return ((TextView) ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar()
                .getCustomView()).getText().toString();
    }

    @Test
    public void pageEventsDriveProgressErrorPageTitleCookieAndInitScript() throws Exception {
        MainActivity main = Host.launch();
        ShadowLooper.idleMainLooper();
        AdvancedWebView webView = Host.webView(main);
        // The shadow records loads and evaluated script and hands back the clients set on the
        // view; the test calls those clients as the engine would.
        ShadowWebView web = shadowOf(webView);
        // a secure page may not pull in script over plain http
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        View progress = main.findViewById(R.id.progressbar);
        View errorPage = main.findViewById(R.id.error_page);
        String url = "http://www.example.com/user";

        // The client returned here is the one AdvancedWebView installs, which passes each event on
        // to the listener the screen registered.
        web.getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The cookies are set before the finish event, because storing them is expected to happen
        // on finish.
        CookieManager.getInstance().setCookie(url, "lang=en");
        CookieManager.getInstance().setCookie(url, "UsUser=42");
        web.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(url, title(main));
        assertTrue(Host.qrItem(main).isVisible());
        // With lang=en ahead of UsUser=42, only UsUser=42 is expected under the page URL, so what
        // is kept starts at the UsUser entry; cookieIsKeptFromUsUserOn covers the case with no
        // UsUser cookie.
        assertEquals("UsUser=42", main.getSharedPreferences("webView", Context.MODE_PRIVATE).getString(url, null));
        // Only checks that the script evaluated on finish mentions mobile.addImageUrl, not the
        // rest of its text.
        assertTrue(web.getLastEvaluatedJavascript().contains("mobile.addImageUrl"));

        // A title from the chrome client replaces the URL that the finish event put in the title.
        web.getWebChromeClient().onReceivedTitle(webView, "Account");
        assertEquals("Account", title(main));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        web.getWebViewClient().onReceivedError(webView, -2, "offline", url);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        web.getWebViewClient().onPageStarted(webView, "http://elsewhere.example/", null);
        errorPage.performClick();
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(url, web.getLastLoadedUrl());
    }

    @Test
    public void homeMenuAGivenUrlAndBackNavigate() {
        MainActivity main = Host.launch();
        ShadowWebView web = shadowOf(Host.webView(main));
        main.showMainFragment("http://page.example/scanned");
        ShadowLooper.idleMainLooper();
        assertEquals("http://page.example/scanned", web.getLastLoadedUrl());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_home));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.base_url), web.getLastLoadedUrl());

        // With history reported, the up item and the back key each call goBack once, giving counts
        // 1 and then 2, and the key is consumed without finishing the activity.
        web.setCanGoBack(true);
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(main.isFinishing());

        web.setCanGoBack(false);
        // Loading another URL first makes the next check meaningful, since base_url was already
        // the last load.
        Host.webView(main).loadUrl("http://other.example/");
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(main.getString(R.string.base_url), web.getLastLoadedUrl());
        // Without history the back key finishes the activity, while the up item above reloads
        // base_url instead.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadIsQueuedWithTheSystem() {
        MainActivity main = Host.launch();
        AdvancedWebView webView = Host.webView(main);
        // The listener turns the Content-Disposition into the suggested name report.pdf with
        // URLUtil.guessFileName before the screen sees it.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://files.example/report.pdf", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("http://files.example/report.pdf"), shadowOf(request).getUri());
        // The destination path comes from that suggested name.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/report.pdf"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileInputOpensAChooserAndThePickedFileReachesThePage() {
        MainActivity main = Host.launch();
        AdvancedWebView webView = Host.webView(main);
        // An array holds the result because a lambda can only capture effectively final locals.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // AdvancedWebView returns false unless an activity was given through setListener, so true
        // shows the screen registered itself.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Intent.createChooser carries the GET_CONTENT intent as its EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri file = Uri.parse("content://files/1");
        // The result reaches the callback only if the activity passes it on to the web view's
        // onActivityResult, which wraps the single data URI in a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertNotNull(received[0]);
        assertEquals(file, received[0][0]);
    }

    @Test
    public void browserScreenOpensItsUrlAndShowsThePageTitle() {
        BrowserActivity browser = Host.open(new Intent().putExtra("url", "http://article.example/s/1"),
                BrowserActivity.class);
        // The web view sits in the view of the fragment tagged MainFragment, not directly in the
        // activity's layout.
        AdvancedWebView webView = browser.getSupportFragmentManager().findFragmentByTag("MainFragment").getView()
                .findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("http://article.example/s/1", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, "http://article.example/s/1");
        web.getWebChromeClient().onReceivedTitle(webView, "Article");
        assertEquals("Article", title(browser));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void cookieIsKeptFromUsUserOn() {
        MainActivity main = Host.launch();
        AdvancedWebView webView = Host.webView(main);
        String url = "http://www.example.com/plain";
        CookieManager.getInstance().setCookie(url, "theme=dark");
        // With no UsUser cookie present, the whole cookie string is expected to be stored.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals("theme=dark", main.getSharedPreferences("webView", Context.MODE_PRIVATE).getString(url, null));
    }

    @Test
    public void desktopModeOnlyForTheListedSite() {
        // This URL extra is expected to switch on desktop mode; Host.launch below starts without
        // it.
        MainActivity desktop = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("url", "http://www.site.example/")).setup().get();
        MainActivity mobile = Host.launch();
        assertTrue(Host.webView(desktop).getSettings().getUserAgentString().contains("X11"));
        // String.valueOf turns a null user agent into "null", so the check cannot throw when
        // desktop mode is off.
        assertFalse(String.valueOf(Host.webView(mobile).getSettings().getUserAgentString()).contains("X11"));
    }
}
