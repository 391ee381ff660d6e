/*
 * Robolectric tests of the app's start. They check that the splash opens MainActivity after
 * exactly three seconds and finishes itself, that leaving the splash early starts nothing, and
 * which URL the web screen loads with and without a "url" extra.
 */
package com.fcbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrovo.tech.ui.activity.LaunchActivity;
import com.dalrovo.tech.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensWebScreenAfterThreeSecondsAndFinishes() {
        LaunchActivity splash = Host.splash();
        // At 2900 ms nothing has started yet, and the next 100 ms reach the 3000 ms mark, when
        // MainActivity must start.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashEarlyCancelsIt() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The splash is left well before its delay. Idling 5 s afterwards must start nothing, so
        // the pending start has to be dropped when the activity goes away.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void webScreenLoadsBaseUrlFromTheStart() {
        MainActivity main = Host.launch();
        // With no "url" extra the web view loads the base_url string resource.
        assertEquals(main.getString(R.string.base_url), shadowOf(Host.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void webScreenLoadsTheUrlExtra() {
        // A "url" extra replaces the base URL, and the activity stays open instead of finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "http://page.example/a");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("http://page.example/a", shadowOf(Host.webView(main)).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }
}
