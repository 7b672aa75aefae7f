/*
 * Records each URL and script in order, then delegates to ShadowWebView. Tests read the two public
 * lists.
 */
package com.garberia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** ShadowWebView that keeps every loaded URL and evaluated script in order, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loadedUrls = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        // Calling super keeps getLastLoadedUrl working, which LaunchTest relies on.
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
