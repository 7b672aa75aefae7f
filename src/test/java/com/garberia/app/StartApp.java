package com.garberia.app;

import static com.garberia.app.AppHarness.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=StartApp [-Dlink=garberia://open?route=orders].
 * Not one of the tests (its name is not a test name); it prints what the WebView was asked to do.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        String link = System.getProperty("link", "");
        setOnline(true);
        MainActivity activity = start(link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        RecordingWebView web = web(activity);
        int finished = 0;
        for (int step = 0; step < 40; step++) {
            for (; finished < web.loadedUrls.size(); finished++) finishPage(activity, web.loadedUrls.get(finished));
            idle(100);
        }
        web.loadedUrls.forEach(url -> System.out.println("loaded:   " + url));
        web.scripts.forEach(script -> System.out.println("script:   " + script));
        System.out.println("splash:   " + (shows(activity, "GARBERIA COSMETICS") ? "shows" : "gone"));
        System.out.println("offline:  " + (shows(activity, "No Internet Connection") ? "shows" : "hidden"));
    }
}
