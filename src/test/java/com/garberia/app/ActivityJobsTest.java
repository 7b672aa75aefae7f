/*
 * Robolectric tests that drive MainActivity through AppHarness. They assert on the JavaScript it
 * sends to the recording WebView, the intents it starts and the views it shows. The tests cover
 * deep and app links arriving at launch or through newIntent, link handling and back navigation
 * through the WebView client, file uploads through the chrome client's file chooser, broadcast and
 * resume refreshes, and the offline overlay and network banner. Most tests begin with startReady
 * so the page counts as loaded before the event under test; the early-offline and broadcast tests
 * use start or launch instead.
 */
package com.garberia.app;

import static com.garberia.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * An ACTION_VIEW intent with the link as its data, as the system delivers a tapped link.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Builds the exact script the activity is expected to evaluate for a page hook;
     * JSONObject.quote wraps and escapes the argument in double quotes, so
     * call("garberiaOpenRoute", "orders") gives window.garberiaOpenRoute &&
     * window.garberiaOpenRoute("orders");.
     */
    private static String call(String hook, String argument) {
        return "window." + hook + " && window." + hook + "(" + JSONObject.quote(argument) + ");";
    }

    @Test
    public void deepLinksAndAppLinksReachThePage() {
        // The route from the launch intent is sent once the page is ready.
        MainActivity routed = startReady(view("garberia://open?route=orders"));
        assertTrue(web(routed).scripts.contains(call("garberiaOpenRoute", "orders")));
        // A second page-finished event plus idle time must not replay the launch route, so the
        // count of that script stays at 1.
        finishPage(routed, INDEX);
        idle(1500);
        assertEquals("a later page load keeps its own route", 1, web(routed).scripts.stream().filter(call("garberiaOpenRoute", "orders")::equals).count());
        // An extra on a plain intent is another way to name the route.
        assertTrue(web(startReady(new Intent().putExtra("garberia_route", "cart"))).scripts.contains(call("garberiaOpenRoute", "cart")));
        assertTrue(web(startReady(view("https://shop.example/product/rose-serum"))).scripts
                .contains(call("garberiaOpenWebLink", "https://shop.example/product/rose-serum")));
        // The wheel path with no further segment is expected to become the route
        // "wheel/garberia-wheel".
        assertTrue(web(startReady(view("https://shop.example/wheel/"))).scripts.contains(call("garberiaOpenRoute", "wheel/garberia-wheel")));
        // A google_code query on the custom scheme goes to the Google callback hook instead of a
        // route.
        assertTrue(web(startReady(view("garberia://open?google_code=abc"))).scripts.contains(call("garberiaGoogleCallback", "abc")));

        // A cart path is expected to be ignored, so neither the link hook nor the route hook
        // appears in any script.
        RecordingWebView ignored = web(startReady(view("https://shop.example/cart/secret")));
        assertTrue(ignored.scripts.stream().noneMatch(s -> s.contains("garberiaOpenWebLink") || s.contains("garberiaOpenRoute")));

        // For an activity that is already running, the link arrives through newIntent, and idle
        // lets the posted route script run.
        ActivityController<MainActivity> controller = launchReady(null);
        controller.newIntent(view("https://shop.example/app-wheel/spring"));
        idle(300);
        assertEquals(call("garberiaOpenRoute", "wheel/spring"), web(controller.get()).getLastEvaluatedJavascript());
        // As with the launch intent, a later page load must not send the newIntent route again.
        finishPage(controller.get(), INDEX);
        idle(1500);
        assertEquals(1, web(controller.get()).scripts.stream().filter(call("garberiaOpenRoute", "wheel/spring")::equals).count());
    }

    @Test
    public void pageLinksGoToOtherAppsTheGoogleCallbackOrWaitWhileOffline() {
        MainActivity activity = startReady(null);
        RecordingWebView web = web(activity);

        // The external scheme carries a percent-encoded URL; the activity is expected to decode it
        // and start a view intent for it instead of loading it.
        assertTrue(openLink(activity, "garberia://external?url=https%3A%2F%2Fmaps.example%2Fstore"));
        assertEquals("https://maps.example/store", shadowOf(activity).getNextStartedActivity().getDataString());
        // Phone links go to another app as ACTION_VIEW with the tel: data unchanged.
        assertTrue(openLink(activity, "tel:+911234567890"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());

        // A google_code on an https page is handed to the page callback after a delay, which is
        // why the test idles 250 ms.
        assertTrue(openLink(activity, "https://shop.example/my-account?google_code=xyz"));
        idle(250);
        assertEquals(call("garberiaGoogleCallback", "xyz"), web.getLastEvaluatedJavascript());

        // While offline, a link to another host starts no app. The WebView is expected to stay on
        // the app page, and the page is told to show its offline banner.
        setOnline(false);
        idle(300);
        assertTrue(openLink(activity, "https://elsewhere.test/page"));
        idle(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(INDEX, web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().contains("garberiaShowNetworkStatusBanner(false)"));
    }

    @Test
    public void backIsOfferedToThePageThenToWebViewHistory() {
        MainActivity activity = startReady(null);
        RecordingWebView web = web(activity);
        // Lets goBack be observed when the page declines to handle back.
        web.setCanGoBack(true);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back is first offered to the page; the 'false' fallback covers a page without the hook.
        assertEquals("window.garberiaHandleBack ? window.garberiaHandleBack() : 'false';", web.getLastEvaluatedJavascript());
        // Answering the evaluate callback by hand acts as the page: "true" means the page handled
        // back, so WebView history is untouched.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With "false" the activity falls back to WebView history, so the goBack count becomes 1.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
    }

    /**
     * Minimal chooser parameters carrying only the mode, accept types and capture flag; the title,
     * filename hint and createIntent return null.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        private final int mode;
        private final boolean capture;
        private final String[] types;

        Chooser(int mode, boolean capture, String... types) {
            this.mode = mode;
            this.capture = capture;
            this.types = types;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Records the chooser result; called separates a null delivery, as on cancel or denial, from
     * no delivery at all.
     */
    private static class Received implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            called = true;
        }
    }

    /**
     * Calls the activity's chrome client as the WebView would when a file input is tapped, and
     * returns the recorder for later checks.
     */
    private static Received choose(MainActivity activity, Chooser params) {
        Received received = new Received();
        web(activity).getWebChromeClient().onShowFileChooser(webView(activity), received, params);
        return received;
    }

    @Test
    public void uploadsComeFromCameraOrPickerAndCancelReturnsNothing() {
        MainActivity activity = startReady(null);
        ShadowActivity shadow = shadowOf(activity);

        // After the camera chooser is prepared, a plain image chooser is expected to request the
        // camera permission; denying it must still answer the callback, with null.
        bridge(activity).prepareCameraFileChooser();
        Received denied = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*"));
        denyRequested(activity, Manifest.permission.CAMERA);
        assertTrue(denied.called);
        assertNull(denied.value);

        // With the permission granted and a camera app that resolves ACTION_IMAGE_CAPTURE, the
        // chooser wraps a capture intent whose output URI comes from the app's file provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        Received photo = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        Intent shoot = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.garberia.app.fileprovider", output.getAuthority());
        // The camera returns no data intent, so the expected result is the output URI that was
        // handed to it.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, photo.value);

        // A PDF accept type opens a content picker titled for proof files, with exactly that type.
        Received proof = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "application/pdf"));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Select proof file", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", content.getType());
        Uri picked = Uri.parse("content://docs/proof.pdf");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, proof.value);

        Received several = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, ".JPG, png"));
        picker = shadow.getNextStartedActivityForResult();
        content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData, and each item's URI is expected in order.
        ClipData clip = ClipData.newRawUri("photos", Uri.parse("content://docs/1.jpg"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2.png")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1.jpg"), Uri.parse("content://docs/2.png")}, several.value);

        // A cancelled picker must also answer the callback with null.
        Received cancelled = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*"));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    @Test
    public void inAppNotificationBroadcastAndResumeUpdateThePage() {
        // The test goes online before launch, and launch is used instead of launchReady, so
        // page-finished is never sent.
        setOnline(true);
        ActivityController<MainActivity> controller = launch(null);
        RecordingWebView web = web(controller.get());

        // The broadcast is limited to the app's own package; the activity is expected to tell the
        // page a notification arrived.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garberia.app.INAPP_NOTIFICATION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        idle(10);
        assertEquals("window.onGarberiaNotificationArrived && window.onGarberiaNotificationArrived();", web.getLastEvaluatedJavascript());

        // A pause and resume cycle is expected to refresh the badge after a delay, which the 400
        // ms idle covers.
        controller.pause().resume();
        idle(400);
        assertEquals("window.refreshNotificationBadge && window.refreshNotificationBadge();", web.getLastEvaluatedJavascript());
    }

    @Test
    public void offlineAtStartShowsOverlayUntilTryAgainFindsTheNetwork() {
        // Offline at launch shows the overlay text.
        setOnline(false);
        MainActivity activity = start(null);
        assertTrue(shows(activity, "No Internet Connection"));

        // Tapping TRY AGAIN while still offline keeps the overlay and shows a still-offline
        // message.
        findText(activity.findViewById(R.id.root_container), "TRY AGAIN").performClick();
        assertNotNull(findText(activity.findViewById(R.id.root_container), "Still offline. Please check your Wi-Fi\nor mobile data and try again."));

        // Once online, TRY AGAIN hides the overlay and reloads the WebView exactly once.
        setOnline(true);
        findText(activity.findViewById(R.id.root_container), "TRY AGAIN").performClick();
        idle(300);
        assertFalse(shows(activity, "No Internet Connection"));
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void afterThePageIsReadyNetworkChangesShowTheBanner() {
        MainActivity activity = startReady(null);
        RecordingWebView web = web(activity);
        // Template of the banner script; %s is the online flag.
        String banner = "(function(){if(window.garberiaShowNetworkStatusBanner)window.garberiaShowNetworkStatusBanner(%s);})();";

        // After the page is ready, losing the network only updates the page banner and does not
        // bring the overlay back.
        setOnline(false);
        idle(300);
        assertEquals(String.format(banner, "false"), web.getLastEvaluatedJavascript());
        assertFalse(shows(activity, "No Internet Connection"));

        // Calls onAvailable on every registered network callback, as the system would when the
        // network returns.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork()));
        idle(10);
        assertEquals(String.format(banner, "true"), web.getLastEvaluatedJavascript());
    }
}
