/*
 * Robolectric tests of the page-to-app bridge. Each test calls a GarberiaNativeBridge method taken
 * from the running activity. It then checks the WebView's loaded URL or evaluated script, the
 * started intent, the permission request, the dialog or the toast. startApp gives every test a
 * fresh ready activity, and idle follows most bridge calls because most bridge methods post their
 * work to the UI thread. The tests cover the API base and payment flows, in-app and system voice
 * search, camera and notification permissions, system bar colours and saving the payment QR code.
 */
package com.garberia.app;

import static com.garberia.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private RecordingWebView web;

    @Before
    public void startApp() {
        // Each test starts from an online activity whose app page has finished loading.
        activity = startReady(null);
        web = web(activity);
    }

    /**
     * Grants at application level, so the activity's later permission checks see the permission as
     * held.
     */
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * Returns "" when no dialog was shown or the latest one is dismissed; otherwise returns the
     * text of the platform message view.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pageSetsApiBaseSoShopLinksStayInWebViewAndOtherHostsOpenTheBrowser() {
        // With the API base set, same-host links load in the WebView and other hosts open a
        // browser intent.
        bridge(activity).setApiBase("https://shop.example");

        assertTrue(openLink(activity, "https://shop.example/product/rose-serum"));
        assertEquals("https://shop.example/product/rose-serum", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(openLink(activity, "https://elsewhere.test/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.test/page", browser.getDataString());
    }

    @Test
    public void paymentLoadsGatewayKeepsLinksInWebViewAndOrderReceivedOpensOrders() {
        // A non-http payment URL is not loaded, so the WebView keeps the app page.
        bridge(activity).beginPaymentFlow("upi://pay?pa=shop");
        idle(100);
        assertEquals(INDEX, web.getLastLoadedUrl());

        // Surrounding spaces are expected to be trimmed before the gateway URL loads.
        bridge(activity).beginPaymentFlow(" https://pay.gateway.test/checkout ");
        idle(100);
        assertEquals("https://pay.gateway.test/checkout", web.getLastLoadedUrl());

        // While paying, a link to another host, such as the bank page, stays in the WebView
        // instead of opening a browser.
        assertTrue(openLink(activity, "https://bank.test/otp"));
        assertEquals("https://bank.test/otp", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reaching an order-received page returns to the app page at once and opens orders after a
        // delay; this script uses single quotes, unlike the JSON-quoted hooks.
        finishPage(activity, "https://shop.example/checkout/order-received/42/?key=x");
        assertEquals(INDEX, web.getLastLoadedUrl());
        idle(400);
        assertEquals("window.garberiaOpenRoute && window.garberiaOpenRoute('orders');", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backWhilePayingReturnsToAppPageAndRestoresPaymentState() {
        bridge(activity).beginPaymentFlow("https://pay.gateway.test/checkout");
        idle(100);
        // Back during payment is expected to reload the app page instead of stepping through
        // gateway history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(INDEX, web.getLastLoadedUrl());

        // When the app page finishes, the page is asked to restore its payment return state.
        finishPage(activity, INDEX);
        idle(200);
        assertTrue(web.scripts.contains("window.garberiaRestorePaymentReturnState && window.garberiaRestorePaymentReturnState();"));
    }

    @Test
    public void inAppVoiceSearchAsksForMicrophoneThenReportsStateLevelResultAndErrors() {
        // Without the microphone permission, the first start requests it, and denying it shows a
        // dialog explaining why it is needed.
        bridge(activity).startNativeVoiceRecognition();
        denyRequested(activity, Manifest.permission.RECORD_AUDIO);
        assertTrue(dialogMessage().startsWith("Microphone access is needed for voice search."));

        grant(Manifest.permission.RECORD_AUDIO);
        // A service answering the RecognitionService interface makes speech recognition available,
        // so the in-app recognizer gets created.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        bridge(activity).startNativeVoiceRecognition();
        idle(10);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is asked for Indian English, and the page is told it is ready.
        assertEquals("en-IN", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(web.scripts.contains("window.garberiaVoiceState && window.garberiaVoiceState(\"ready\");"));
        // An RMS change of 8 is expected to reach the page as level 50; the conversion is done in
        // the activity.
        shadowOf(recognizer).triggerOnRmsChanged(8f);
        idle(10);
        assertEquals("window.garberiaVoiceLevel && window.garberiaVoiceLevel(50);", web.getLastEvaluatedJavascript());
        // End of speech moves the page into the processing state.
        shadowOf(recognizer).triggerOnEndOfSpeech();
        idle(10);
        assertEquals("window.garberiaVoiceState && window.garberiaVoiceState(\"processing\");", web.getLastEvaluatedJavascript());

        // A whitespace-only result counts as no result and is reported as an error.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("  ")));
        shadowOf(recognizer).triggerOnResults(results);
        idle(10);
        assertEquals("window.garberiaVoiceError && window.garberiaVoiceError(\"I couldn't hear a clear search. Please try again.\");",
                web.getLastEvaluatedJavascript());

        // Each start makes a new recognizer, so the latest one is read again; the result is
        // trimmed before it reaches the page.
        bridge(activity).startNativeVoiceRecognition();
        idle(10);
        recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(" rose serum ")));
        shadowOf(recognizer).triggerOnResults(results);
        idle(10);
        assertEquals("window.garberiaVoiceResult && window.garberiaVoiceResult(\"rose serum\");", web.getLastEvaluatedJavascript());

        bridge(activity).startNativeVoiceRecognition();
        idle(10);
        // ERROR_NETWORK is expected to map to a message asking for a network connection.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle(10);
        assertEquals("window.garberiaVoiceError && window.garberiaVoiceError(\"Voice search needs a network connection. Please try again.\");",
                web.getLastEvaluatedJavascript());

        // Stopping returns the page to the idle state.
        bridge(activity).stopNativeVoiceRecognition();
        idle(10);
        assertEquals("window.garberiaVoiceState && window.garberiaVoiceState(\"idle\");", web.getLastEvaluatedJavascript());
    }

    @Test
    public void systemVoiceScreenHandsFirstMatchToPage() {
        // The system voice screen is started for a result, also with Indian English.
        grant(Manifest.permission.RECORD_AUDIO);
        bridge(activity).startVoiceActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("en-IN", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // An empty match list sends no script, so the script count is unchanged.
        int before = web.scripts.size();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>()));
        assertEquals(before, web.scripts.size());

        bridge(activity).startVoiceActivity();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // With several matches, only the first is passed to the page.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lip balm", "lip bomb"))));
        assertEquals("window.garberiaVoiceResult && window.garberiaVoiceResult(\"lip balm\");", web.getLastEvaluatedJavascript());
    }

    @Test
    public void cameraPermissionForVisualSearchReachesPage() {
        // A denied camera request reports false to the page and shows a dialog explaining why
        // camera access is needed.
        bridge(activity).requestCameraPermissionForWeb();
        denyRequested(activity, Manifest.permission.CAMERA);
        idle(10);
        assertEquals("window.garberiaCameraPermissionResult && window.garberiaCameraPermissionResult(false);", web.getLastEvaluatedJavascript());
        assertTrue(dialogMessage().startsWith("Camera access is needed for visual search."));

        // Once the permission is held, the page gets true.
        grant(Manifest.permission.CAMERA);
        bridge(activity).requestCameraPermissionForWeb();
        idle(10);
        assertEquals("window.garberiaCameraPermissionResult && window.garberiaCameraPermissionResult(true);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void notificationPermissionIsAskedOnceAfterOnboarding() {
        // POST_NOTIFICATIONS is requested on the first call.
        bridge(activity).requestNotificationPermissionAfterOnboarding();
        idle(10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // assertSame shows the second call made no new request, so the permission is asked only
        // once.
        bridge(activity).requestNotificationPermissionAfterOnboarding();
        idle(10);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void systemAppearanceFollowsPageTheme() {
        // The dark theme paints the status bar, navigation bar and root background #0F0D0C.
        bridge(activity).applyGarberiaSystemAppearance("dark");
        assertEquals(Color.parseColor("#0F0D0C"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#0F0D0C"), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor("#0F0D0C"), ((ColorDrawable) activity.findViewById(R.id.root_container).getBackground()).getColor());

        // An unrecognised mode is expected to give #FFF7F1 as the status bar colour.
        bridge(activity).applyGarberiaSystemAppearance("sepia");
        assertEquals(Color.parseColor("#FFF7F1"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void qrCodeFromDataOrHttpUrlIsSavedAsPicture() throws Exception {
        // Output streams are registered for row ids 1 and 2 before any insert, and ids start at 1,
        // so the first saved image goes to saved and the second to downloaded.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStreamSupplier(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), () -> saved);
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        resolver.registerOutputStreamSupplier(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), () -> downloaded);
        resolver.setNextDatabaseIdForInserts(1);

        // A base64 data URL is decoded on the calling thread; its bytes must equal the eight bytes
        // asserted below, and the MIME type comes from its header.
        bridge(activity).downloadQrCode("data:image/png;base64,iVBORw0KGgo=");
        idle(10);
        assertEquals("QR code saved to Pictures", ShadowToast.getTextOfLatestToast());
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, saved.toByteArray());

        // An ftp URL is refused without an insert, so the next insert is the http download.
        bridge(activity).downloadQrCode("ftp://shop.example/qr.png");
        idle(10);
        assertEquals("Unable to download the QR code", ShadowToast.getTextOfLatestToast());

        // A local server on an ephemeral port serves three bytes as image/jpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qr.jpg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            bridge(activity).downloadQrCode("http://127.0.0.1:" + server.getAddress().getPort() + "/qr.jpg");
            // The download runs on its own thread and posts its toast, so the test sleeps and
            // idles up to 100 times, 5 seconds in all, until a third toast appears.
            for (int wait = 0; wait < 100 && ShadowToast.shownToastCount() < 3; wait++) {
                Thread.sleep(50);
                idle(10);
            }
            // The second insert takes its MIME type from the response Content-Type.
            assertEquals("image/jpeg", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
            assertEquals("QR code saved to Pictures", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new byte[]{1, 2, 3}, downloaded.toByteArray());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
