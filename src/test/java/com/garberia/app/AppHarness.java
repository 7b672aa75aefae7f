/*
 * Test helpers that launch MainActivity under Robolectric, set the emulated network state, and act
 * in the WebView's place by calling its client and chrome client as the platform would. The
 * WebView's shadow, RecordingWebView, is read back to inspect loaded URLs and evaluated scripts.
 * The main looper is advanced by hand with idle so that delayed posts run. A ready launch goes
 * online, launches, reports the app page finished and idles 1500 ms, which gives most tests their
 * starting state.
 */
package com.garberia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as Android would and plays the device's and the WebView's part. */
final class AppHarness {
    /**
     * The app page URL; passing it to finishPage marks the page as loaded.
     */
    static final String INDEX = "file:///android_asset/index.html";

    private AppHarness() {
    }

    /**
     * Offline is a capability set with nothing in it, and online adds INTERNET and VALIDATED; the
     * set is attached to the current active network, where the activity's capability lookups see
     * it.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // A null intent becomes ACTION_MAIN, as from the launcher; setup drives create, start,
        // resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class, intent == null ? new Intent(Intent.ACTION_MAIN) : intent).setup();
    }

    static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    /** Starts the app online and lets the WebView finish the app page. */
    static ActivityController<MainActivity> launchReady(Intent intent) {
        setOnline(true);
        ActivityController<MainActivity> controller = launch(intent);
        finishPage(controller.get(), INDEX);
        // 1500 ms lets the work the activity schedules after page load, such as the launch route
        // script, run before the test continues.
        idle(1500);
        return controller;
    }

    static MainActivity startReady(Intent intent) {
        return launchReady(intent).get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static RecordingWebView web(MainActivity activity) {
        // The shadow attached to the WebView, cast to RecordingWebView; the cast throws
        // ClassCastException if a different shadow is attached.
        return Shadow.extract(webView(activity));
    }

    /** What the WebView does once a page has loaded. */
    static void finishPage(MainActivity activity, String url) {
        web(activity).getWebViewClient().onPageFinished(webView(activity), url);
    }

    /** What the WebView asks its client when the page follows a link. */
    static boolean openLink(MainActivity activity, String url) {
        // A main-frame GET with a user gesture and no headers, as for a tapped link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the client handled the URL itself rather than letting the WebView load it.
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request);
    }

    /** Checks that the activity asked for the permission, and answers no as the user would. */
    static void denyRequested(MainActivity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first permission of the latest request is checked and answered as denied.
        assertEquals(permission, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    static GarberiaNativeBridge bridge(MainActivity activity) {
        // The object the activity registered under the name GARBERIA, which the page reaches as
        // window.GARBERIA.
        return (GarberiaNativeBridge) web(activity).getJavascriptInterface("GARBERIA");
    }

    static void idle(long millis) {
        // Advances the main looper clock by this many milliseconds and runs the tasks that fall
        // due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string; returns null
     * when none matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(MainActivity activity, String text) {
        View view = findText(activity.findViewById(R.id.root_container), text);
        if (view == null) return false;
        // Walks up the parents until one is not a View; any ancestor that is not VISIBLE makes the
        // text count as hidden.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }
}
