/*
 * Hosts one WebView that loads a bundled HTML page and connects it to native features by calling
 * page functions through evaluateJavascript. Deep links, app links and sign-in codes are parsed
 * into pending fields; each is delivered at once if the page is ready, or on the next
 * onPageFinished, which is what sets pageReady. Voice search, camera and file choosers, and
 * permission prompts report their outcomes back to the page the same way. Connectivity is tracked
 * by a default-network callback and a 250 ms poll: a native offline overlay is shown before the
 * page is ready, and a page banner afterwards. A payment flow keeps an external http(s) page
 * inside the WebView until an order-received page or the back key returns to the bundled page.
 */
package com.garberia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * FILE_CHOOSER_REQUEST serves both camera capture and content pickers, so onActivityResult
     * tells them apart through pendingCameraUri. The permission codes select branches in
     * onRequestPermissionsResult.
     */
    private static final int FILE_CHOOSER_REQUEST = 2001;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST = 1002;
    private static final int CAMERA_PERMISSION_REQUEST = 1003;

    private WebView webView;

    /**
     * Callback handed over by onShowFileChooser and held until a result arrives. The failure paths
     * here answer it with null and clear the field. A new chooser first answers the old one with
     * null, so the page is not left with a dangling request.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI of the temp file given to the camera. While it is non-null, a pending
     * FILE_CHOOSER_REQUEST is a camera capture, and its result is this URI rather than anything in
     * the returned intent.
     */
    private Uri pendingCameraUri;
    /**
     * Intent parked by startVoiceActivity while microphone permission is requested; it is launched
     * from onRequestPermissionsResult if the permission is granted.
     */
    private Intent pendingVoiceIntent;
    /**
     * At most one recognizer exists at a time: stopNativeVoiceRecognition cancels and destroys it
     * before a new one is created.
     */
    private SpeechRecognizer nativeVoiceRecognizer;
    /**
     * Shared by hasUsableInternet, which fetches it lazily, and setupNetworkMonitoring, which
     * registers networkCallback on it; onDestroy unregisters that callback.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Main-looper handler created lazily by startLiveNetworkMonitor; the monitor runnable
     * reschedules itself on it.
     */
    private Handler networkMonitorHandler;
    private Handler networkUiHandler;
    /**
     * Built once by showOfflineOverlay and afterwards only shown or hidden.
     */
    private View offlineOverlay;
    private View offlineBanner;
    private View restoredBanner;
    /**
     * networkOnline is the last state acted on, and transitions are only reacted to once
     * networkStateInitialized is set. offlineGateVisible mirrors whether the native overlay is
     * showing, so the hide animation runs only when needed.
     */
    private boolean networkOnline = false;
    private boolean networkStateInitialized = false;
    private boolean offlineGateVisible = false;

    // Re-checks connectivity every 250 ms while the activity is resumed.
    private final Runnable networkMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the activity is finishing, the loop stops instead of touching a dying activity;
            // otherwise each pass reschedules itself after checking.
            if (isFinishing() || isDestroyed()) return;
            updateNetworkState(false);
            if (networkMonitorHandler != null) {
                networkMonitorHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity is started. Only the first recognition match is used. JSONObject.quote turns it
     * into a valid JS string literal, for example he said "hi" becomes "he said \"hi\"". The
     * window.garberiaVoiceResult && guard makes the call a no-op when the page has not defined
     * that function.
     */
    private final ActivityResultLauncher<Intent> voiceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null || webView == null) return;
                ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches == null || matches.isEmpty()) return;
                String spokenText = matches.get(0);
                webView.evaluateJavascript("window.garberiaVoiceResult && window.garberiaVoiceResult(" + JSONObject.quote(spokenText) + ");", null);
            });

    /**
     * Deep-link work waiting for the page. pendingRoute uses "home" to mean nothing to open, and
     * empty strings mean nothing pending for the URL fields and pendingGoogleCode.
     */
    private String pendingRoute = "home";
    private String pendingWebUrl = "";
    private String pendingAppLinkUrl = "";
    /**
     * True while an external payment page is loaded. It makes shouldOverrideUrlLoading keep every
     * http(s) navigation in the WebView, and it makes back return to the payment selector.
     */
    private boolean paymentFlowActive = false;
    /**
     * Set when back leaves a payment, so that the next bundled-page finish calls
     * garberiaRestorePaymentReturnState.
     */
    private boolean restoringPaymentSelector = false;
    /**
     * Set by the first onPageFinished and not cleared anywhere in this class. Before it is set,
     * work stays pending and offline shows the native overlay rather than a page banner.
     */
    private boolean pageReady = false;
    private String pendingGoogleCode = "";
    /**
     * pendingNativeVoiceRecognition marks a recognizer start that is waiting on microphone
     * permission. nativeVoiceResultDelivered makes the listener ignore error or result callbacks
     * that arrive after a result has been sent.
     */
    private boolean pendingNativeVoiceRecognition = false;
    private boolean nativeVoiceResultDelivered = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            // Asks the page to refresh its badge 350 ms after resuming; the guard skips this if
            // the page lacks the function.
            webView.postDelayed(() -> {
                webView.evaluateJavascript(
                        "window.refreshNotificationBadge && window.refreshNotificationBadge();",
                        null
                );
            }, 350);
        }

        // Polling runs only between onResume and onPause, because onPause removes the runnable.
        startLiveNetworkMonitor();
    }

    @Override
    protected void onPause() {
        stopLiveNetworkMonitor();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver registered in onCreate is removed here. unregisterReceiver throws if it
            // is not registered, and that exception is swallowed.
            unregisterReceiver(notificationReceiver);
        } catch (Exception ignored) {
        }

        stopLiveNetworkMonitor();

        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }

        // Releases the recognizer and start sound, and unmutes the music stream if a mute is still
        // pending, without notifying the page.
        stopNativeVoiceRecognition(false);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent reflect the new link while handleDeepLink reads it. The link
        // is then replaced with a plain ACTION_MAIN intent, so later getIntent calls do not see
        // the consumed link again.
        setIntent(intent);
        handleDeepLink(intent);
        setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class));
    }

    /**
     * Path whitelist for https app links. Families with a bare page accept both the exact path and
     * a trailing-slash prefix, so "/orders" and "/orders/12" pass but "/ordersx" does not.
     * Product, category and wheel paths need the slash, so "/product" alone fails. A null path is
     * rejected.
     */
    private boolean isAllowedAppLinkPath(String path) {
        if (path == null) return false;
        return path.startsWith("/product/")
                || path.startsWith("/product-category/")
                || path.startsWith("/category/")
                || path.equals("/my-account")
                || path.startsWith("/my-account/")
                || path.equals("/orders")
                || path.startsWith("/orders/")
                || path.equals("/search")
                || path.startsWith("/search/")
                || path.equals("/product-search")
                || path.startsWith("/product-search/")
                || path.equals("/garberia-retailer-profile")
                || path.startsWith("/garberia-retailer-profile/")
                || path.startsWith("/app-wheel/")
                || path.startsWith("/wheel/");
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra("garberia_route");
        if (route == null || route.trim().isEmpty()) {
            route = intent.getStringExtra("route");
        }

        Uri data = intent.getData();
        if (data != null
                && "https".equalsIgnoreCase(data.getScheme())
                && "shop.example".equalsIgnoreCase(data.getHost())
                && isAllowedAppLinkPath(data.getPath())) {
            String path = data.getPath() == null ? "" : data.getPath();
            if (path.startsWith("/app-wheel/") || path.startsWith("/wheel/")) {
                // Example: "/wheel/spring" splits into ["", "wheel", "spring"] and becomes route
                // "wheel/spring". "/wheel/" splits into ["", "wheel"] because trailing empties are
                // dropped, so the slug falls back to "garberia-wheel".
                String[] parts = path.split("/");
                String slug = parts.length > 2 && parts[2] != null ? parts[2].trim() : "garberia-wheel";
                if (slug.isEmpty()) slug = "garberia-wheel";
                route = "wheel/" + slug;
                // A wheel link becomes a route, so any app-link URL set earlier is dropped. Other
                // allowed paths keep the whole URL for garberiaOpenWebLink.
                pendingAppLinkUrl = "";
            } else {
                pendingAppLinkUrl = data.toString();
            }
        }

        if (data != null && "garberia".equalsIgnoreCase(data.getScheme()) && "open".equalsIgnoreCase(data.getHost())) {
            String deepLinkRoute = data.getQueryParameter("route");
            if (deepLinkRoute != null && !deepLinkRoute.trim().isEmpty()) {
                route = deepLinkRoute;
            }

            String googleCode = data.getQueryParameter("google_code");
            if (googleCode == null || googleCode.trim().isEmpty()) {
                googleCode = data.getQueryParameter("garberia_google_code");
            }
            if (googleCode != null && !googleCode.trim().isEmpty()) {
                pendingGoogleCode = googleCode.trim();
                pendingWebUrl = "";
                pendingAppLinkUrl = "";
            }
        }

        // Unlike the app-link branch above, this does not check isAllowedAppLinkPath. Any path on
        // the host that carries a code still stores it, and storing it clears the pending URLs.
        if (data != null
                && "https".equalsIgnoreCase(data.getScheme())
                && "shop.example".equalsIgnoreCase(data.getHost())) {
            String httpsGoogleCode = data.getQueryParameter("google_code");
            if (httpsGoogleCode == null || httpsGoogleCode.trim().isEmpty()) {
                httpsGoogleCode = data.getQueryParameter("garberia_google_code");
            }
            if (httpsGoogleCode != null && !httpsGoogleCode.trim().isEmpty()) {
                pendingGoogleCode = httpsGoogleCode.trim();
                pendingWebUrl = "";
                pendingAppLinkUrl = "";
            }
        }

        // Only a non-blank route replaces pendingRoute, so a link without one keeps the previous
        // or default value.
        if (route != null && !route.trim().isEmpty()) {
            pendingRoute = route;
        }

        // With the page loaded, the pending fields are snapshotted and reset so onPageFinished
        // does not replay them. pendingGoogleCode is cleared only inside the runnable, and only
        // when the code is sent. A web URL load or an app link returns early; otherwise the code
        // and the route are both delivered.
        if (webView != null && pageReady) {
            final String routeToOpen = pendingRoute;
            final String googleCodeToOpen = pendingGoogleCode;
            final String webUrlToOpen = pendingWebUrl;
            final String appLinkUrlToOpen = pendingAppLinkUrl;
            pendingRoute = "home";
            pendingWebUrl = "";
            pendingAppLinkUrl = "";
            webView.postDelayed(() -> {
                if (webUrlToOpen != null && !webUrlToOpen.isEmpty()) {
                    webView.loadUrl(webUrlToOpen);
                    return;
                }
                if (appLinkUrlToOpen != null && !appLinkUrlToOpen.isEmpty()) {
                    webView.evaluateJavascript("window.garberiaOpenWebLink && window.garberiaOpenWebLink(" + JSONObject.quote(appLinkUrlToOpen) + ");", null);
                    return;
                }
                if (googleCodeToOpen != null && !googleCodeToOpen.isEmpty()) {
                    webView.evaluateJavascript("window.garberiaGoogleCallback && window.garberiaGoogleCallback(" + JSONObject.quote(googleCodeToOpen) + ");", null);
                    pendingGoogleCode = "";
                }
                if (routeToOpen != null && !routeToOpen.trim().isEmpty()) {
                    webView.evaluateJavascript("window.garberiaOpenRoute && window.garberiaOpenRoute(" + JSONObject.quote(routeToOpen) + ");", null);
                }
            }, 250);
        }
    }

    public void beginPaymentFlow(String paymentUrl) {
        String safeUrl = paymentUrl == null ? "" : paymentUrl.trim();
        try {
            String scheme = Uri.parse(safeUrl).getScheme();
            paymentFlowActive = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            if (!paymentFlowActive || webView == null || safeUrl.isEmpty()) return;

            // Posted so that loadUrl runs on the WebView's thread even when this public method is
            // called from elsewhere.
            webView.post(() -> {
                try {
                    webView.loadUrl(safeUrl);
                } catch (Exception ignored) {
                    paymentFlowActive = false;
                }
            });
        } catch (Exception ignored) {
            paymentFlowActive = false;
        }
    }

    /**
     * Checks for an http(s) URL on the shop host whose lowercased path contains
     * "/order-received/". The regex also accepts a bare ".../checkout/order-received" with no
     * trailing slash, which contains() misses. Parse failures count as false.
     */
    private boolean isGarberiaOrderReceivedUrl(String url) {
        String safeUrl = url == null ? "" : url;
        try {
            Uri uri = Uri.parse(safeUrl);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            if (!"shop.example".equalsIgnoreCase(uri.getHost())) return false;
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            return path.contains("/order-received/") || path.matches(".*/checkout/order-received(?:/.*)?" );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clears the payment flag, reloads the bundled page, and opens the orders route 350 ms later;
     * the route call is a no-op if the page has not yet defined it.
     */
    private void finishPaymentAndOpenOrders() {
        paymentFlowActive = false;
        if (webView == null) return;

        webView.loadUrl("file:///android_asset/index.html");
        webView.postDelayed(() -> {
            webView.evaluateJavascript("window.garberiaOpenRoute && window.garberiaOpenRoute('orders');", null);
        }, 350);
    }

    /**
     * The flag set here makes the asset's onPageFinished call garberiaRestorePaymentReturnState
     * 180 ms after load.
     */
    private void restorePaymentSelector() {
        if (webView == null) return;
        paymentFlowActive = false;
        restoringPaymentSelector = true;
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Runs only once the page is ready. The field is cleared before the delayed load, so each
     * pending URL is loaded at most once.
     */
    private void openPendingWebUrlIfReady() {
        if (webView == null || !pageReady || pendingWebUrl == null || pendingWebUrl.trim().isEmpty()) return;
        final String urlToOpen = pendingWebUrl.trim();
        pendingWebUrl = "";
        webView.postDelayed(() -> webView.loadUrl(urlToOpen), 200);
    }

    @SuppressWarnings("unused")
    public void startNativeVoiceRecognition() {
        // Without microphone permission, the start is parked in pendingNativeVoiceRecognition and
        // resumed by onRequestPermissionsResult.
        Runnable action = () -> {
            try {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    pendingNativeVoiceRecognition = true;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST);
                    return;
                }
                launchNativeVoiceRecognition();
            } catch (Exception e) {
                notifyNativeVoiceError("Unable to start voice search");
            }
        };

        // SpeechRecognizer must be created and driven from the main thread, so off-main callers
        // are routed through runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            runOnUiThread(action);
        }
    }

    /**
     * Stops any previous session and resets the delivered flag, then wires recognizer callbacks to
     * page states: ready, listening and processing. The app's start tone plays first; only when it
     * completes is the music stream muted and listening started, so the tone is heard before the
     * recognizer starts.
     */
    private void launchNativeVoiceRecognition() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            notifyNativeVoiceError("Voice search is unavailable on this device.");
            return;
        }

        stopNativeVoiceRecognition(false);
        nativeVoiceResultDelivered = false;

        try {
            nativeVoiceRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            nativeVoiceRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    notifyNativeVoiceState("ready");
                }

                @Override
                public void onBeginningOfSpeech() {
                    notifyNativeVoiceState("listening");
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    if (webView == null) return;
                    // Maps dB to 0..100 by (rms + 2) * 5: -2 gives 0, 8 gives 50, 18 gives 100.
                    // Values outside that range are clamped, so -10 gives 0 and 30 gives 100.
                    int level = Math.max(0, Math.min(100, Math.round((rmsdB + 2f) * 5f)));
                    webView.post(() -> {
                        try {
                            webView.evaluateJavascript("window.garberiaVoiceLevel && window.garberiaVoiceLevel(" + level + ");", null);
                        } catch (Exception ignored) {
                        }
                    });
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    notifyNativeVoiceState("processing");
                }

                @Override
                public void onError(int error) {
                    // Once a result has been sent, a trailing error is ignored. Otherwise each
                    // error code gets a user message, and the session is torn down.
                    if (nativeVoiceResultDelivered) return;
                    String message;
                    switch (error) {
                        case SpeechRecognizer.ERROR_AUDIO:
                            message = "Voice search could not start. Please try again.";
                            break;
                        case SpeechRecognizer.ERROR_CLIENT:
                            message = "Voice search could not start. Please try again.";
                            break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            message = "Microphone permission is required for voice search.";
                            break;
                        case SpeechRecognizer.ERROR_NETWORK:
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            message = "Voice search needs a network connection. Please try again.";
                            break;
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            message = "I couldn't hear a clear search. Please try again.";
                            break;
                        default:
                            message = "Voice search could not start. Please try again.";
                            break;
                    }
                    notifyNativeVoiceError(message);
                    stopNativeVoiceRecognition(false);
                }

                @Override
                public void onResults(Bundle results) {
                    // Only the first match is used, since the intent asks for one result. A null
                    // or blank match is reported as not heard rather than sent as an empty search.
                    if (nativeVoiceResultDelivered) return;
                    ArrayList<String> matches = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches == null || matches.isEmpty() || matches.get(0) == null || matches.get(0).trim().isEmpty()) {
                        notifyNativeVoiceError("I couldn't hear a clear search. Please try again.");
                    } else {
                        nativeVoiceResultDelivered = true;
                        notifyNativeVoiceResult(matches.get(0).trim());
                    }
                    stopNativeVoiceRecognition(false);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });

            // The intent is built before the tone plays. The lambda runs from the tone's
            // completion listener, or immediately when no tone can play. Any failure to start
            // unmutes audio, tears the session down and reports an error.
            Intent intent = buildVoiceRecognizerIntent();
            playGarberiaVoiceStartSound(() -> {
                try {
                    muteRecognizerStartupSound();
                    nativeVoiceRecognizer.startListening(intent);
                    notifyNativeVoiceState("ready");
                } catch (Exception e) {
                    restoreRecognizerAudio();
                    stopNativeVoiceRecognition(false);
                    notifyNativeVoiceError("Voice search could not start. Please try again.");
                }
            });
        } catch (Exception e) {
            stopNativeVoiceRecognition(false);
            notifyNativeVoiceError("Voice search could not start. Please try again.");
        }
    }


    /**
     * Free-form model with the language fixed to en-IN, one result and no partial results,
     * matching the empty onPartialResults.
     */
    static Intent buildVoiceRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    private MediaPlayer voiceStartSound;
    /**
     * Holds only the unmute timer, so removeCallbacksAndMessages(null) on it cancels only that
     * timer.
     */
    private final Handler voiceAudioHandler = new Handler(Looper.getMainLooper());
    private boolean recognizerAudioMuted = false;

    /**
     * Releases any previous player first. onFinished runs in three cases: MediaPlayer.create
     * returns null, playback completes, or creating or starting the player throws.
     */
    private void playGarberiaVoiceStartSound(Runnable onFinished) {
        try {
            if (voiceStartSound != null) {
                try {
                    voiceStartSound.release();
                } catch (Exception ignored) {
                }
                voiceStartSound = null;
            }

            voiceStartSound = MediaPlayer.create(this, R.raw.garberia_voice_start);
            if (voiceStartSound == null) {
                if (onFinished != null) onFinished.run();
                return;
            }

            voiceStartSound.setOnCompletionListener(player -> {
                try {
                    player.release();
                } catch (Exception ignored) {
                }
                // The identity check keeps an older player's completion from clearing a newer
                // player's field.
                if (voiceStartSound == player) {
                    voiceStartSound = null;
                }
                if (onFinished != null) {
                    onFinished.run();
                }
            });
            voiceStartSound.start();
        } catch (Exception e) {
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

    // Silences the music stream so the recognizer's own start tone is not heard; restored after a short delay.
    private void muteRecognizerStartupSound() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            recognizerAudioMuted = true;
            // Clears any earlier restore, so the 2800 ms unmute timer counts from this mute.
            voiceAudioHandler.removeCallbacksAndMessages(null);
            voiceAudioHandler.postDelayed(this::restoreRecognizerAudio, 2800);
        } catch (Exception ignored) {
        }
    }

    private void restoreRecognizerAudio() {
        // Does nothing unless muteRecognizerStartupSound raised the flag. The finally block lowers
        // the flag even if unmuting throws, so a failed unmute is not retried.
        if (!recognizerAudioMuted) return;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        } catch (Exception ignored) {
        } finally {
            recognizerAudioMuted = false;
        }
    }

    /**
     * Posts the state to the page; a null state is sent as an empty string.
     */
    private void notifyNativeVoiceState(String state) {
        if (webView == null) return;
        webView.post(() -> {
            try {
                webView.evaluateJavascript("window.garberiaVoiceState && window.garberiaVoiceState(" + JSONObject.quote(state == null ? "" : state) + ");", null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Sends the recognized text to the same page function the activity-based voice path uses.
     */
    private void notifyNativeVoiceResult(String text) {
        if (webView == null) return;
        webView.post(() -> {
            try {
                webView.evaluateJavascript("window.garberiaVoiceResult && window.garberiaVoiceResult(" + JSONObject.quote(text == null ? "" : text) + ");", null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * A null message is replaced with a default, so the page always gets a string.
     */
    private void notifyNativeVoiceError(String message) {
        if (webView == null) return;
        webView.post(() -> {
            try {
                webView.evaluateJavascript("window.garberiaVoiceError && window.garberiaVoiceError(" + JSONObject.quote(message == null ? "Voice search failed" : message) + ");", null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Each step checks for null, so this can be called when nothing is active. The recognizer is
     * cancelled, then destroyed. Any playing tone is stopped, the pending unmute timer is
     * cancelled, and the music stream is unmuted immediately. Both voice flags are reset.
     * notifyIdle tells the page the session ended.
     */
    public void stopNativeVoiceRecognition(boolean notifyIdle) {
        if (nativeVoiceRecognizer != null) {
            try {
                nativeVoiceRecognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                nativeVoiceRecognizer.destroy();
            } catch (Exception ignored) {
            }
            nativeVoiceRecognizer = null;
        }

        if (voiceStartSound != null) {
            try {
                voiceStartSound.stop();
            } catch (Exception ignored) {
            }
            try {
                voiceStartSound.release();
            } catch (Exception ignored) {
            }
            voiceStartSound = null;
        }

        voiceAudioHandler.removeCallbacksAndMessages(null);
        restoreRecognizerAudio();

        pendingNativeVoiceRecognition = false;
        nativeVoiceResultDelivered = false;
        if (notifyIdle) {
            notifyNativeVoiceState("idle");
        }
    }


    /**
     * Activity-based voice path, whose result arrives in voiceLauncher. Without permission the
     * intent is parked for onRequestPermissionsResult; launch failures, such as no activity
     * handling the intent, show a toast.
     */
    public void startVoiceActivity(Intent intent) {
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                pendingVoiceIntent = intent;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST);
                return;
            }

            voiceLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Voice search is unavailable on this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pendingCameraFileChooserPermission marks a camera request that came from the file chooser
     * rather than from requestCameraPermissionForWeb; onRequestPermissionsResult uses it to choose
     * a branch. forceCameraFileChooser is one-shot and is consumed by the next onShowFileChooser.
     */
    private boolean pendingCameraFileChooserPermission = false;
    private boolean forceCameraFileChooser = false;

    @SuppressWarnings("unused")
    public void prepareCameraFileChooser() {
        forceCameraFileChooser = true;
    }

    @SuppressWarnings("unused")
    public void requestCameraPermissionForWeb() {
        try {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                notifyCameraPermission(true);
                return;
            }
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } catch (Exception e) {
            notifyCameraPermission(false);
        }
    }

    private void notifyCameraPermission(boolean granted) {
        if (webView == null) return;
        // Passes a bare JS boolean literal.
        webView.post(() -> webView.evaluateJavascript("window.garberiaCameraPermissionResult && window.garberiaCameraPermissionResult(" + (granted ? "true" : "false") + ");", null));
    }

    private boolean launchCameraForFileChooser() {
        try {
            // Creates a temp file in the cache directory and exposes it through the package's
            // ".fileprovider" FileProvider authority. The grant flags let the camera app write to
            // the file.
            File imageFile = File.createTempFile("garberia_camera_", ".jpg", getCacheDir());
            pendingCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no camera activity resolves, or anything throws, the URI is cleared and false is
            // returned so the caller can fall back or cancel.
            if (cameraIntent.resolveActivity(getPackageManager()) == null) {
                pendingCameraUri = null;
                return false;
            }

            startActivityForResult(Intent.createChooser(cameraIntent, "Take photo"), FILE_CHOOSER_REQUEST);
            return true;
        } catch (Exception e) {
            pendingCameraUri = null;
            return false;
        }
    }

    /**
     * Limits the notification request to one per activity instance.
     */
    private boolean notificationPermissionRequestIssued = false;


    @SuppressWarnings("unused")
    public void requestNotificationPermissionAfterOnboarding() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (notificationPermissionRequestIssued) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;

        notificationPermissionRequestIssued = true;
        runOnUiThread(() -> {
            try {
                // Rechecked on the UI thread because the grant may change before the posted action
                // runs. No branch below handles this request code, so its outcome is not reported
                // to the page.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults, as when a request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Chooser-originated requests either launch the camera or cancel the chooser with
            // null, so the page's pending file input is always answered; a denial also shows the
            // settings prompt.
            if (pendingCameraFileChooserPermission) {
                pendingCameraFileChooserPermission = false;
                if (granted) {
                    if (!launchCameraForFileChooser()) {
                        forceCameraFileChooser = false;
                        ValueCallback<Uri[]> callback = filePathCallback;
                        filePathCallback = null;
                        if (callback != null) callback.onReceiveValue(null);
                        Toast.makeText(this, "Unable to open camera right now. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ValueCallback<Uri[]> callback = filePathCallback;
                    filePathCallback = null;
                    if (callback != null) callback.onReceiveValue(null);
                    showPermissionSettingsPrompt(
                            "Camera access is needed for taking a photo.",
                            Manifest.permission.CAMERA
                    );
                }
                return;
            }

            // Requests from the page get the result directly, plus a settings prompt when denied.
            notifyCameraPermission(granted);
            if (!granted) {
                showPermissionSettingsPrompt(
                        "Camera access is needed for visual search.",
                        Manifest.permission.CAMERA
                );
            }
            return;
        }

        if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            // A parked native recognizer start takes precedence over a parked activity intent. Any
            // denial clears both and shows the prompt.
            if (granted && pendingNativeVoiceRecognition) {
                pendingNativeVoiceRecognition = false;
                launchNativeVoiceRecognition();
                return;
            }

            if (granted && pendingVoiceIntent != null) {
                Intent intentToOpen = pendingVoiceIntent;
                pendingVoiceIntent = null;
                try {
                    voiceLauncher.launch(intentToOpen);
                } catch (Exception ignored) {
                }
                return;
            }

            pendingNativeVoiceRecognition = false;
            pendingVoiceIntent = null;
            showPermissionSettingsPrompt(
                    "Microphone access is needed for voice search.",
                    Manifest.permission.RECORD_AUDIO
            );
            return;
        }

    }

    /**
     * Does nothing if the permission is now granted. If the system would still show a rationale, a
     * toast is enough. Otherwise, typically after "don't ask again", a dialog offers the app
     * details settings screen.
     */
    private void showPermissionSettingsPrompt(String reason, String permission) {
        try {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(this, reason + " Please allow it to continue.", Toast.LENGTH_LONG).show();
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle("Permission needed")
                    .setMessage(reason + " You can enable it from App Settings.")
                    .setNegativeButton("Not now", null)
                    .setPositiveButton("Open Settings", (dialog, which) -> {
                        try {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())
                            );
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    })
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Online means the active network has both INTERNET and VALIDATED, so an unvalidated network,
     * such as one behind a captive portal, counts as offline, as does any exception.
     */
    private boolean hasUsableInternet() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivityManager == null) return false;

            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) return false;

            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            return false;
        }
    }

    private int dp(float dpValue) {
        // Converts dp to pixels with rounding: at density 2.75, dp(22f) = 60.5, which rounds to
        // 61.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dpValue * density);
    }

    private TextView networkText(String value, float sizeSp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        // The size passed to setTextSize(float) is in sp.
        text.setFontFeatureSettings("kern");
        if (bold) {
            text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return text;
    }

    private GradientDrawable roundedBg(int color, float radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke width of 0 means no border, as used for the retry button.
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Three layers are centred in a 112 dp frame: a 96 dp ring, a 78 dp ring and a 64 dp logo. The
     * logo scales between 0.94 and 1.06, and the inner ring's alpha cycles between 0.42 and 0.95.
     * Both cycles are 1150 ms, reverse, and repeat indefinitely.
     */
    private View buildOfflineIcon() {
        FrameLayout icon = new FrameLayout(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(112), dp(112));
        icon.setLayoutParams(iconParams);

        View outerPulse = new View(this);
        outerPulse.setBackground(roundedBg(0x22D97A45, 56, 0x33D97A45, 1));
        FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER);
        icon.addView(outerPulse, outerParams);

        View innerPulse = new View(this);
        innerPulse.setBackground(roundedBg(0x18D97A45, 48, 0x55D97A45, 1));
        FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(dp(78), dp(78), Gravity.CENTER);
        icon.addView(innerPulse, innerParams);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.garberia_logo_mark);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setPadding(dp(18), dp(18), dp(18), dp(18));
        logo.setBackground(roundedBg(0xFFFFFCF9, 39, 0x26D97A45, 1));
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER);
        icon.addView(logo, logoParams);

        ScaleAnimation logoPulse = new ScaleAnimation(
                0.94f, 1.06f,
                0.94f, 1.06f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        logoPulse.setDuration(1150);
        logoPulse.setRepeatMode(Animation.REVERSE);
        logoPulse.setRepeatCount(Animation.INFINITE);
        logoPulse.setInterpolator(new AccelerateDecelerateInterpolator());
        logo.startAnimation(logoPulse);

        AlphaAnimation ringPulse = new AlphaAnimation(0.42f, 0.95f);
        ringPulse.setDuration(1150);
        ringPulse.setRepeatMode(Animation.REVERSE);
        ringPulse.setRepeatCount(Animation.INFINITE);
        ringPulse.setInterpolator(new AccelerateDecelerateInterpolator());
        innerPulse.startAnimation(ringPulse);

        return icon;
    }

    private void showOfflineOverlay() {
        // The overlay is built on first use and later only made visible again.
        if (offlineOverlay != null) {
            offlineOverlay.setVisibility(View.VISIBLE);
            offlineGateVisible = true;
            return;
        }

        View rootView = findViewById(R.id.root_container);
        // Requires the root to be a FrameLayout; if it is not, nothing is shown and
        // offlineGateVisible stays false.
        if (!(rootView instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) rootView;

        FrameLayout overlay = new FrameLayout(this);
        // Clickable and focusable, so touches stop at the overlay instead of reaching the WebView
        // beneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setBackgroundColor(0xF9FFF7F1);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(28), dp(22), dp(28), dp(24));
        card.setBackground(roundedBg(0xFFFFFFFF, 28, 0x1FD97A45, 1));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        cardParams.leftMargin = dp(22);
        cardParams.rightMargin = dp(22);
        overlay.addView(card, cardParams);

        card.addView(buildOfflineIcon());

        TextView title = networkText("No Internet Connection", 24, 0xFF241C19, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(18);
        card.addView(title, titleParams);

        TextView message = networkText("Please turn on Wi-Fi or mobile data\nto continue using GARBERIA.", 14, 0xFF756A65, false);
        message.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(8);
        card.addView(message, messageParams);

        TextView retry = networkText("TRY AGAIN", 14, 0xFFFFFFFF, true);
        retry.setBackground(roundedBg(0xFFD97A45, 18, 0, 0));
        retry.setPadding(dp(24), 0, dp(24), 0);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(52)
        );
        retryParams.topMargin = dp(22);
        card.addView(retry, retryParams);

        retry.setOnClickListener(v -> {
            // Retry checks validated internet directly. On success it marks the state online and
            // initialized, hides the gate and reloads the page. On failure it plays a small press
            // bounce and changes the message.
            if (hasUsableInternet()) {
                networkOnline = true;
                networkStateInitialized = true;
                hideOfflineOverlay();
                if (webView != null) webView.reload();
            } else {
                retry.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90)
                        .withEndAction(() -> retry.animate().scaleX(1f).scaleY(1f).setDuration(120).start())
                        .start();
                message.setText("Still offline. Please check your Wi-Fi\nor mobile data and try again.");
            }
        });

        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        offlineOverlay = overlay;
        offlineGateVisible = true;
    }

    private void showNetworkBanner(boolean online) {
        // After the page is ready, network changes are shown by the page's own banner instead of
        // the native overlay.
        if (webView == null) return;
        String script = "(function(){if(window.garberiaShowNetworkStatusBanner)window.garberiaShowNetworkStatusBanner("
                + (online ? "true" : "false") + ");})();";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void hideOfflineOverlay() {
        // The flag drops at once; the view fades over 180 ms, becomes GONE, and has its alpha
        // reset to 1 so the next show is opaque.
        if (offlineOverlay == null) return;
        offlineGateVisible = false;
        offlineOverlay.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            offlineOverlay.setVisibility(View.GONE);
            offlineOverlay.setAlpha(1f);
        }).start();
    }

    private void updateNetworkState(boolean force) {
        // After initialization only transitions matter: offline to online hides the gate and shows
        // the restored banner, and online to offline shows the native overlay before the page is
        // ready or the page banner after. For example, two polls that both see online return at
        // the equality check.
        boolean online = hasUsableInternet();

        if (!force && networkStateInitialized) {
            if (online == networkOnline) return;
            networkOnline = online;
            if (online) {
                if (offlineGateVisible) hideOfflineOverlay();
                showNetworkBanner(true);
            } else {
                if (!pageReady) {
                    showOfflineOverlay();
                } else {
                    showNetworkBanner(false);
                }
            }
            return;
        }

        // The first or forced check only records the state and shows the overlay if offline,
        // without any banner.
        networkOnline = online;
        networkStateInitialized = true;
        if (!online) {
            showOfflineOverlay();
        }
    }

    // A newly available network is treated as online even before it is validated.
    private void updateNetworkStateFromSignal(boolean networkAvailable) {
        // onAvailable can fire before validation, so the checked result may still be false here.
        // Such a signal flips the state to online until a later check sees otherwise. A lost
        // signal, or a validated one, goes through the normal path.
        boolean verifiedOnline = hasUsableInternet();
        if (networkAvailable && !verifiedOnline) {
            if (!networkStateInitialized) {
                networkOnline = true;
                networkStateInitialized = true;
                return;
            }
            if (!networkOnline) {
                networkOnline = true;
                if (offlineGateVisible) hideOfflineOverlay();
                showNetworkBanner(true);
            }
            return;
        }
        updateNetworkState(false);
    }

    private void startLiveNetworkMonitor() {
        if (networkMonitorHandler == null) {
            networkMonitorHandler = new Handler(Looper.getMainLooper());
        }
        // Removing the runnable first keeps repeated resumes from running two poll loops.
        networkMonitorHandler.removeCallbacks(networkMonitorRunnable);
        networkMonitorHandler.post(networkMonitorRunnable);
    }

    private void stopLiveNetworkMonitor() {
        if (networkMonitorHandler != null) {
            networkMonitorHandler.removeCallbacks(networkMonitorRunnable);
        }
    }

    private void setupNetworkMonitoring() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;

            // Each callback hops to the UI thread before touching state or views, since
            // ConnectivityManager callbacks arrive on another thread.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    runOnUiThread(() -> updateNetworkStateFromSignal(true));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    runOnUiThread(() -> updateNetworkStateFromSignal(false));
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    runOnUiThread(() -> updateNetworkState(false));
                }
            };

            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // A forced first check records the starting state. Exceptions are swallowed, leaving
            // the poll to track connectivity.
            updateNetworkState(true);
        } catch (Exception ignored) {
        }
    }

    void applyGarberiaSystemAppearance(String themeMode) {
        // Only "dark", matched after trimming and ignoring case, selects dark. Any other value,
        // including null, selects light.
        boolean dark = "dark".equalsIgnoreCase(themeMode == null ? "" : themeMode.trim());
        int chromeColor = Color.parseColor(dark ? "#0F0D0C" : "#FFF7F1");

        // Each step has its own try so one failing call does not skip the others.
        try {
            getWindow().setStatusBarColor(chromeColor);
            getWindow().setNavigationBarColor(chromeColor);
        } catch (Exception ignored) {
        }

        try {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // Light-appearance bars mean dark icons, so they are turned on in light mode and off
            // in dark mode.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
        } catch (Exception ignored) {
        }

        try {
            View root = findViewById(R.id.root_container);
            if (root != null) root.setBackgroundColor(chromeColor);
        } catch (Exception ignored) {
        }
    }


    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

    /**
     * Forwards the in-app notification broadcast to the page. Where RECEIVER_NOT_EXPORTED is used,
     * other apps cannot deliver to it.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) {
                webView.post(() -> {
                    webView.evaluateJavascript(
                            "window.onGarberiaNotificationArrived && window.onGarberiaNotificationArrived();",
                            null
                    );
                });
            }
        }
    };

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout; the insets listener below turns system bars into padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    notificationReceiver,
                    new IntentFilter("com.garberia.app.INAPP_NOTIFICATION"),
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            registerReceiver(
                    notificationReceiver,
                    new IntentFilter("com.garberia.app.INAPP_NOTIFICATION")
            );
        }


        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root_container);

        if (root != null) {
            // The original padding is captured once, so each insets pass adds to the base instead
            // of accumulating. Example: base top 0, status bar 24 px, cutout 32 px gives top
            // padding 32. The bottom also considers mandatory gesture insets.
            final int left = root.getPaddingLeft();
            final int top = root.getPaddingTop();
            final int right = root.getPaddingRight();
            final int bottom = root.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                Insets gestures = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());

                v.setPadding(
                        left + Math.max(bars.left, cutout.left),
                        top + Math.max(bars.top, cutout.top),
                        right + Math.max(bars.right, cutout.right),
                        bottom + Math.max(Math.max(bars.bottom, cutout.bottom), gestures.bottom)
                );

                // Insets are returned unconsumed, so child views still receive them.
                return insets;
            });

            ViewCompat.requestApplyInsets(root);
        }

        // The splash covers the WebView while it loads; hidePremiumSplash removes it from
        // onPageFinished.
        showPremiumSplash();

        // Runs before webView is assigned, so everything it finds stays pending until
        // onPageFinished.
        handleDeepLink(getIntent());
        setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class));

        webView = findViewById(R.id.webview);
        // JavaScript and DOM storage serve the bundled page, and file access lets it load from
        // android_asset. The bridge is exposed as window.GARBERIA, the name the injected scripts
        // call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.addJavascriptInterface(new GarberiaNativeBridge(this), "GARBERIA");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                final ArrayList<String> acceptedTypes = new ArrayList<>();
                boolean cameraCapture = false;
                boolean allowMultiple = false;
                try {
                    cameraCapture = params != null && params.isCaptureEnabled();
                    allowMultiple = params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                    String[] rawTypes = params == null ? null : params.getAcceptTypes();
                    if (rawTypes != null) {
                        for (String rawType : rawTypes) {
                            if (rawType == null) continue;
                            for (String splitType : rawType.split(",")) {
                                String type = splitType.trim().toLowerCase(Locale.US);
                                if (type.isEmpty()) continue;

                                // Bare file extensions are mapped to MIME types.
                                if (type.startsWith(".")) {
                                    String ext = type.substring(1);
                                    if (ext.equals("jpg") || ext.equals("jpeg")) type = "image/jpeg";
                                    else if (ext.equals("png")) type = "image/png";
                                    else if (ext.equals("webp")) type = "image/webp";
                                    else if (ext.equals("gif")) type = "image/gif";
                                    else type = "*/*";
                                } else if (!type.contains("/")) {
                                    if (type.equals("jpg") || type.equals("jpeg")) type = "image/jpeg";
                                    else if (type.equals("png")) type = "image/png";
                                    else if (type.equals("webp")) type = "image/webp";
                                    else if (type.equals("gif")) type = "image/gif";
                                    else type = "*/*";
                                }

                                if (!acceptedTypes.contains(type)) acceptedTypes.add(type);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // With no usable accept types the chooser defaults to images.
                if (acceptedTypes.isEmpty()) {
                    acceptedTypes.add("image/*");
                }

                boolean imageOnly = true;
                for (String type : acceptedTypes) {
                    if (!type.startsWith("image/") && !type.equals("image/*")) {
                        imageOnly = false;
                        break;
                    }
                }

                // The forced flag is consumed here, so it applies only to this chooser.
                boolean forcedCamera = forceCameraFileChooser;
                forceCameraFileChooser = false;
                boolean shouldOpenDirectCamera = (cameraCapture || forcedCamera) && imageOnly;

                if (shouldOpenDirectCamera) {
                    try {
                        // Without camera permission the callback is kept and true returned. The
                        // chooser branch of onRequestPermissionsResult then launches the camera or
                        // cancels.
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            pendingCameraFileChooserPermission = true;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                            return true;
                        }

                        if (launchCameraForFileChooser()) {
                            return true;
                        }

                        // A forced camera request cancels on failure. A capture-attribute request
                        // instead falls through to the picker.
                        if (forcedCamera) {
                            ValueCallback<Uri[]> chooserCallback = filePathCallback;
                            filePathCallback = null;
                            if (chooserCallback != null) chooserCallback.onReceiveValue(null);
                            Toast.makeText(MainActivity.this, "Unable to open camera right now. Please try again.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } catch (Exception e) {
                        if (forcedCamera) {
                            ValueCallback<Uri[]> chooserCallback = filePathCallback;
                            filePathCallback = null;
                            if (chooserCallback != null) chooserCallback.onReceiveValue(null);
                            Toast.makeText(MainActivity.this, "Unable to open camera right now. Please try again.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }

                try {
                    Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (acceptedTypes.size() == 1) {
                        contentIntent.setType(acceptedTypes.get(0));
                    } else {
                        contentIntent.setType("image/*");
                    }

                    contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                    if (acceptedTypes.size() > 1) {
                        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toArray(new String[0]));
                    }

                    startActivityForResult(Intent.createChooser(contentIntent, "Select proof file"), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception ignored) {
                }

                // Falls back to OPEN_DOCUMENT with persistable grants if the GET_CONTENT chooser
                // cannot start.
                try {
                    Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    documentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    if (acceptedTypes.size() == 1) {
                        documentIntent.setType(acceptedTypes.get(0));
                    } else {
                        documentIntent.setType("image/*");
                    }

                    documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                    if (acceptedTypes.size() > 1) {
                        documentIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toArray(new String[0]));
                    }

                    startActivityForResult(Intent.createChooser(documentIntent, "Select proof file"), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception ignored) {
                }

                // If both pickers fail, the page's file input is cancelled with null.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                Toast.makeText(MainActivity.this, "Unable to open file picker", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url == null || url.isEmpty()) return;

            // The download URL itself is not fetched. The page is searched for the payment QR
            // image, and its src is passed to the bridge's downloadQrCode. Nothing happens if no
            // such image exists.
            webView.evaluateJavascript(
                    "(function(){var img=document.querySelector('#upiwc-payment-qr-code img');if(img && img.src && window.GARBERIA && GARBERIA.downloadQrCode){GARBERIA.downloadQrCode(img.src);}})();",
                    null
            );
        });

        webView.postDelayed(() -> {
            // A capture-phase click handler on #upi-download sends the QR image to the bridge and
            // stops the page's own handling. It is injected 1000 ms after creation and again after
            // each page finish.
            webView.evaluateJavascript(
                    "(function(){" +
                            "document.addEventListener('click',function(e){var b=e.target.closest('#upi-download');if(!b)return;var img=document.querySelector('#upiwc-payment-qr-code img');if(img && img.src && window.GARBERIA && GARBERIA.downloadQrCode){e.preventDefault();e.stopImmediatePropagation();GARBERIA.downloadQrCode(img.src);}},true);" +
                            "})();",
                    null
            );
        }, 1000);
        setupNetworkMonitoring();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                // Blocks only when both the cached flag and a live check say offline.
                if (!networkOnline && !hasUsableInternet()) {
                    runOnUiThread(() -> {
                        if (pageReady) {
                            showNetworkBanner(false);
                        } else {
                            showOfflineOverlay();
                        }
                    });
                    return true;
                }
                String scheme = uri.getScheme();

                if ("garberia".equalsIgnoreCase(scheme)) {
                    if ("external".equalsIgnoreCase(uri.getHost())) {
                        String externalUrl = uri.getQueryParameter("url");
                        if (externalUrl != null && !externalUrl.trim().isEmpty()) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivity(browserIntent);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    return true;
                }

                if ("https".equalsIgnoreCase(scheme)
                        && "shop.example".equalsIgnoreCase(uri.getHost())) {
                    String googleCode = uri.getQueryParameter("google_code");
                    if (googleCode == null || googleCode.trim().isEmpty()) {
                        googleCode = uri.getQueryParameter("garberia_google_code");
                    }
                    if (googleCode != null && !googleCode.trim().isEmpty()) {
                        final String safeGoogleCode = googleCode.trim();
                        pendingGoogleCode = safeGoogleCode;
                        pendingWebUrl = "";
                        pendingAppLinkUrl = "";
                        // With the page ready, the code is delivered 200 ms later; otherwise
                        // onPageFinished sends it.
                        if (pageReady) {
                            view.postDelayed(() -> {
                                view.evaluateJavascript(
                                        "window.garberiaGoogleCallback && window.garberiaGoogleCallback(" + JSONObject.quote(safeGoogleCode) + ");",
                                        null
                                );
                            }, 200);
                            pendingGoogleCode = "";
                        }
                        return true;
                    }
                }

                // Schemes such as tel: or upi: go to whatever app handles them; if none does, the
                // exception is ignored.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(browserIntent);
                    } catch (Exception ignored) {
                    }
                    return true;
                }

                String requestedHost = uri.getHost();
                String appHost = null;

                SharedPreferences prefs = getSharedPreferences("garberia", MODE_PRIVATE);
                String savedApiBase = prefs.getString("api_base", "");
                if (savedApiBase != null) {
                    try {
                        if (!savedApiBase.trim().isEmpty()) {
                            appHost = Uri.parse(savedApiBase).getHost();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // During payment, gateway redirects of any http(s) host stay inside the WebView.
                if (paymentFlowActive) {
                    view.loadUrl(uri.toString());
                    return true;
                }

                if (requestedHost != null && appHost != null && requestedHost.equalsIgnoreCase(appHost)) {
                    view.loadUrl(uri.toString());
                    return true;
                }

                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(browserIntent);
                } catch (Exception ignored) {
                }

                return true;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored. A main-frame failure counts as offline only if
                // the live check agrees.
                if (!request.isForMainFrame()) return;
                if (!hasUsableInternet()) {
                    networkOnline = false;
                    runOnUiThread(() -> {
                        if (pageReady) {
                            showNetworkBanner(false);
                        } else {
                            showOfflineOverlay();
                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finish marks the page ready. A finish while offline shows the native
                // overlay.
                pageReady = true;
                if (!hasUsableInternet()) {
                    networkOnline = false;
                    showOfflineOverlay();
                }
                // Loading any bundled asset ends the payment flow, and after a back from payment
                // it restores the selector state.
                if (url != null && url.startsWith("file:///android_asset/")) {
                    paymentFlowActive = false;
                    if (restoringPaymentSelector) {
                        restoringPaymentSelector = false;
                        view.postDelayed(() -> {
                            view.evaluateJavascript(
                                    "window.garberiaRestorePaymentReturnState && window.garberiaRestorePaymentReturnState();",
                                    null
                            );
                        }, 180);
                    }
                }

                // Reaching order-received during payment returns to the bundled page and opens
                // orders. It returns before hiding the splash; the asset's own finish does that.
                if (paymentFlowActive && isGarberiaOrderReceivedUrl(url)) {
                    finishPaymentAndOpenOrders();
                    return;
                }
                hidePremiumSplash();

                // A pending web URL or app link each return early, so a pending code and route
                // wait for the next page finish.
                if (pendingWebUrl != null && !pendingWebUrl.trim().isEmpty()) {
                    final String urlToOpen = pendingWebUrl.trim();
                    pendingWebUrl = "";
                    view.postDelayed(() -> view.loadUrl(urlToOpen), 200);
                    return;
                }
                if (pendingAppLinkUrl != null && !pendingAppLinkUrl.trim().isEmpty()) {
                    final String webLinkToOpen = pendingAppLinkUrl.trim();
                    pendingAppLinkUrl = "";
                    view.postDelayed(() -> {
                        view.evaluateJavascript(
                                "window.garberiaOpenWebLink && window.garberiaOpenWebLink(" + JSONObject.quote(webLinkToOpen) + ");",
                                null
                        );
                    }, 300);
                    return;
                }
                // The code is sent after 350 ms. A pending route other than "home" is sent after
                // 250 ms.
                if (pendingGoogleCode != null && !pendingGoogleCode.isEmpty()) {
                    final String codeToSend = pendingGoogleCode;
                    pendingGoogleCode = "";
                    view.postDelayed(() -> {
                        view.evaluateJavascript(
                                "window.garberiaGoogleCallback && window.garberiaGoogleCallback(" + JSONObject.quote(codeToSend) + ");",
                                null
                        );
                    }, 350);
                }

                if (!"home".equals(pendingRoute)) {
                    final String routeToOpen = pendingRoute;
                    pendingRoute = "home";
                    view.postDelayed(() -> {
                        view.evaluateJavascript(
                                "window.garberiaOpenRoute && window.garberiaOpenRoute(" + JSONObject.quote(routeToOpen) + ");",
                                null
                        );
                    }, 250);
                }
                view.postDelayed(() -> {
                    view.evaluateJavascript(
                            "(function(){" +
                                    "document.addEventListener('click',function(e){var b=e.target.closest('#upi-download');if(!b)return;var img=document.querySelector('#upiwc-payment-qr-code img');if(img && img.src && window.GARBERIA && GARBERIA.downloadQrCode){e.preventDefault();e.stopImmediatePropagation();GARBERIA.downloadQrCode(img.src);}},true);" +
                                    "})();",
                            null
                    );
                }, 500);
            }
        });

        // The bundled page starts loading; the steps below run before it finishes.
        webView.loadUrl("file:///android_asset/index.html");
        SharedPreferences prefs =
                getSharedPreferences("garberia", MODE_PRIVATE);

        String savedFcm = prefs.getString("fcm_token", "");

        // The cached token is offered after 1200 ms; the guard skips the call if the page has not
        // defined the setter.
        if (!savedFcm.isEmpty()) {
            String safeToken = JSONObject.quote(savedFcm);

            webView.postDelayed(() -> {
                webView.evaluateJavascript(
                        "window.garberiaSetFcmToken && window.garberiaSetFcmToken(" + safeToken + ");",
                        null
                );
            }, 1200);
        }

        // The fresh token is stored for the next launch and sent to the page. When a cached token
        // exists too, the page can receive both.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) return;

                    String token = task.getResult();
                    if (token == null || token.trim().isEmpty()) return;

                    prefs.edit()
                            .putString("fcm_token", token)
                            .apply();

                    if (webView != null) {
                        String safeToken = JSONObject.quote(token);

                        webView.postDelayed(() -> {
                            webView.evaluateJavascript(
                                    "window.garberiaSetFcmToken && window.garberiaSetFcmToken(" + safeToken + ");",
                                    null
                            );
                        }, 1200);
                    }
                });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back during payment restores the payment selector. Otherwise the page gets first
                // chance through garberiaHandleBack, then WebView history, then finish().
                if (webView == null) return;
                if (paymentFlowActive) {
                    restorePaymentSelector();
                    return;
                }

                webView.evaluateJavascript(
                        "window.garberiaHandleBack ? window.garberiaHandleBack() : 'false';",
                        value -> {
                            // The callback value is JSON-encoded: a JS boolean true arrives as
                            // true and the string 'true' as "true" in quotes. Both count as
                            // handled.
                            if ("\"true\"".equals(value) || "true".equals(value)) {
                                return;
                            }

                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * Non-null while the splash is attached; hidePremiumSplash clears it after removal.
     */
    private View splashView;

    /**
     * Calls with int arguments, such as dp(112), resolve to this overload; float arguments use
     * dp(float). Both round the same product.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showPremiumSplash() {
        FrameLayout root = findViewById(R.id.root_container);
        if (root == null) return;

        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(Color.rgb(255, 247, 241));
        splash.setClickable(true);
        // Elevation 50 draws the splash above siblings without elevation, including a later
        // offline overlay, until the splash is removed. Being clickable, it absorbs taps.
        splash.setElevation(50f);

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.garberia_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams logoParams =
                new LinearLayout.LayoutParams(dp(175), dp(90));

        logoParams.gravity = Gravity.CENTER;
        center.addView(logo, logoParams);

        TextView brand = new TextView(this);
        brand.setText("GARBERIA COSMETICS");
        brand.setTextColor(Color.rgb(247, 147, 89));
        brand.setTextSize(11);
        brand.setGravity(Gravity.CENTER);
        brand.setLetterSpacing(0.24f);

        LinearLayout.LayoutParams brandParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        brandParams.topMargin = dp(4);
        center.addView(brand, brandParams);

        View loaderRing = new View(this);

        GradientDrawable ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);
        ringDrawable.setColor(Color.TRANSPARENT);
        ringDrawable.setStroke(dp(2), Color.rgb(247, 147, 89));

        loaderRing.setBackground(ringDrawable);

        LinearLayout.LayoutParams loaderParams =
                new LinearLayout.LayoutParams(dp(28), dp(28));

        loaderParams.gravity = Gravity.CENTER;
        loaderParams.topMargin = dp(14);
        center.addView(loaderRing, loaderParams);

        splash.addView(
                center,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                )
        );

        root.addView(
                splash,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        splashView = splash;

        // Logo fades and scales up from 0.88 over 520 ms. The brand text starts at 220 ms and the
        // loader ring at 360 ms.
        logo.setAlpha(0f);
        logo.setScaleX(0.88f);
        logo.setScaleY(0.88f);

        logo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(520)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        brand.setAlpha(0f);
        brand.animate()
                .alpha(1f)
                .setStartDelay(220)
                .setDuration(360)
                .start();

        loaderRing.setAlpha(0f);
        loaderRing.animate()
                .alpha(1f)
                .setStartDelay(360)
                .setDuration(280)
                .start();

        loaderRing.animate()
                .rotation(360f)
                .setStartDelay(400)
                .setDuration(760)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    private void hidePremiumSplash() {
        // Waits 450 ms, fades over 420 ms, then detaches. The null checks at each stage let
        // repeated calls from later page finishes pass harmlessly.
        if (splashView == null) return;

        splashView.postDelayed(() -> {
            if (splashView == null) return;
            splashView.animate()
                    .alpha(0f)
                    .setDuration(420)
                    .withEndAction(() -> {
                        if (splashView == null) return;
                        ViewGroup parent = (ViewGroup) splashView.getParent();
                        if (parent != null) {
                            parent.removeView(splashView);
                        }

                        splashView = null;
                    })
                    .start();
        }, 450);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only chooser results are handled. The callback is taken and cleared first, so it is
        // answered at most once.
        if (requestCode != FILE_CHOOSER_REQUEST) return;

        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        Uri[] results = null;

        try {
            if (resultCode == RESULT_OK) {
                // A camera capture returns its temp-file URI. Otherwise, multi-select ClipData, a
                // single data URI, or the WebView's own parseResult is used. A cancel or exception
                // yields null.
                if (pendingCameraUri != null) {
                    results = new Uri[]{pendingCameraUri};
                    try {
                        grantUriPermission(getPackageName(), pendingCameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                } else if (data != null) {
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                            takeReadPermissionIfPossible(data, results[i]);
                        }
                    } else if (data.getData() != null) {
                        Uri uri = data.getData();
                        takeReadPermissionIfPossible(data, uri);
                        results = new Uri[]{uri};
                    } else {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                }
            }
        } catch (Exception e) {
            results = null;
        }

        // Cleared in every case, so the next chooser result is not mistaken for a camera capture.
        pendingCameraUri = null;

        if (callback != null) {
            callback.onReceiveValue(results);
        }
    }

    /**
     * Tries to keep read access to a picked URI. takePersistableUriPermission throws
     * SecurityException when the provider did not grant a persistable permission, and that is
     * swallowed.
     */
    private void takeReadPermissionIfPossible(Intent data, Uri uri) {
        if (uri == null) return;
        try {
            int flags = data == null ? 0 : data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception ignored) {
        }
    }
}
