/*
 * Robolectric tests of MainActivity's launch. The first test checks the splash, the asset page
 * with its GARBERIA bridge and WebView settings, inset padding, and that the splash lasts until
 * the page finishes. The second checks that the saved and the fresh push tokens both reach the
 * page as scripts, and that the fresh token is stored.
 */
package com.garberia.app;

import static com.garberia.app.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Runs before each test, so both start online; the first test's final check that no offline
     * message shows depends on this.
     */
    @Before
    public void online() {
        setOnline(true);
    }

    @Test
    public void launchShowsSplashLoadsPageWithBridgeAndDropsSplashOncePageFinishes() {
        MainActivity activity = start(null);
        RecordingWebView web = web(activity);

        assertTrue(shows(activity, "GARBERIA COSMETICS"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("GARBERIA") instanceof GarberiaNativeBridge);
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        assertFalse("file-page scripts keep same-origin rules", webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());

        View root = activity.findViewById(R.id.root_container);
        // System-bar insets of 24 top and 48 bottom must turn into the root's padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());

        // After 2000 ms the splash must still show, so it does not leave on a timer alone.
        idle(2000);
        assertTrue("the splash waits for the page", shows(activity, "GARBERIA COSMETICS"));
        finishPage(activity, "file:///android_asset/index.html");
        idle(1500);
        assertFalse(shows(activity, "GARBERIA COSMETICS"));
        assertFalse(shows(activity, "No Internet Connection"));
    }

    @Test
    public void savedAndNewPushTokensReachThePageAndTheNewOneIsSaved() {
        RuntimeEnvironment.getApplication().getSharedPreferences("garberia", Context.MODE_PRIVATE)
                .edit().putString("fcm_token", "saved-token").commit();
        // getToken hands back a completed Task, so getResult returns at once.
        String newToken = FirebaseMessaging.getInstance().getToken().getResult();

        MainActivity activity = start(null);
        idle(1500);

        // The order of the two scripts is not checked, only that each was evaluated.
        assertTrue(web(activity).scripts.contains("window.garberiaSetFcmToken && window.garberiaSetFcmToken(\"saved-token\");"));
        assertTrue(web(activity).scripts.contains("window.garberiaSetFcmToken && window.garberiaSetFcmToken(\"" + newToken + "\");"));
        assertEquals(newToken, activity.getSharedPreferences("garberia", Context.MODE_PRIVATE).getString("fcm_token", ""));
    }
}
