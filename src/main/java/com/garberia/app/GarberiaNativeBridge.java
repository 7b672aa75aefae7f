/*
 * Exposes methods the loaded page can call through the WebView JavaScript interface, and each one
 * forwards to the hosting MainActivity, most of them by posting onto the UI thread with
 * runOnUiThread. setApiBase is different: it writes straight to the private "garberia"
 * preferences. downloadQrCode does its work here. It decodes a base64 data URL inline or downloads
 * an http(s) URL on a new thread, then passes the bytes and MIME type to saveQrImage, which
 * inserts a MediaStore image row and writes to it. The outcome is reported through
 * finishQrDownload as a toast posted to the UI thread.
 */
package com.garberia.app;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The native jobs that the shop page reaches as window.GARBERIA; each hands on to MainActivity. */
public class GarberiaNativeBridge {
    /**
     * The activity every call forwards to; the bridge holds no other state.
     */
    private final MainActivity activity;

    public GarberiaNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setApiBase(String apiBase) {
        // A null argument stores "" rather than removing the key, and apply commits the write
        // asynchronously.
        activity.getSharedPreferences("garberia", Context.MODE_PRIVATE).edit()
                .putString("api_base", apiBase == null ? "" : apiBase.trim())
                .apply();
    }

    @JavascriptInterface
    public void beginPaymentFlow(String paymentUrl) {
        // JavascriptInterface methods are invoked on a WebView thread rather than the UI thread,
        // so the work is posted with runOnUiThread.
        activity.runOnUiThread(() -> activity.beginPaymentFlow(paymentUrl));
    }

    @JavascriptInterface
    public void startNativeVoiceRecognition() {
        // Forwarded directly without runOnUiThread, so the activity method runs on the interface's
        // calling thread.
        activity.startNativeVoiceRecognition();
    }

    @JavascriptInterface
    public void stopNativeVoiceRecognition() {
        activity.runOnUiThread(() -> activity.stopNativeVoiceRecognition(true));
    }

    @JavascriptInterface
    public void startVoiceActivity() {
        // The recognizer intent comes from a static builder on MainActivity; the bridge adds
        // nothing to it.
        activity.runOnUiThread(() -> activity.startVoiceActivity(MainActivity.buildVoiceRecognizerIntent()));
    }

    @JavascriptInterface
    public void prepareCameraFileChooser() {
        activity.runOnUiThread(activity::prepareCameraFileChooser);
    }

    @JavascriptInterface
    public void requestCameraPermissionForWeb() {
        activity.runOnUiThread(activity::requestCameraPermissionForWeb);
    }

    @JavascriptInterface
    public void requestNotificationPermissionAfterOnboarding() {
        activity.requestNotificationPermissionAfterOnboarding();
    }

    @JavascriptInterface
    public void applyGarberiaSystemAppearance(String themeMode) {
        activity.runOnUiThread(() -> activity.applyGarberiaSystemAppearance(themeMode));
    }

    /** Saves the payment QR image, a data: URL or an http(s) URL, as a picture on the device. */
    @JavascriptInterface
    public void downloadQrCode(String src) {
        // Null becomes "" and whitespace is trimmed; an empty or schemeless string gives a null
        // scheme and so falls to the failure branch.
        String safeSrc = src == null ? "" : src.trim();
        String scheme = Uri.parse(safeSrc).getScheme();
        if ("data".equalsIgnoreCase(scheme)) {
            int comma = safeSrc.indexOf(',');
            // Skips the five characters of "data:", so "data:image/png;base64,..." gives the
            // header "image/png;base64"; the scheme match ignores case, so the prefix is always
            // five characters long.
            String header = comma < 0 ? "" : safeSrc.substring(5, comma);
            try {
                // A data URL with no comma or without the ";base64" marker is rejected through the
                // same catch block, so it produces the failure toast.
                if (comma < 0 || !header.endsWith(";base64")) throw new IllegalArgumentException("not base64");
                byte[] image = Base64.decode(safeSrc.substring(comma + 1), Base64.DEFAULT);
                // Dropping the seven characters of ";base64" turns "image/png;base64" (16
                // characters) into "image/png" (9); this branch runs on the calling thread and
                // starts no thread of its own.
                finishQrDownload(saveQrImage(image, header.substring(0, header.length() - 7)));
            } catch (Exception e) {
                finishQrDownload(false);
            }
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Network I/O must stay off the main thread, so the download runs on a new thread;
            // saved stays false unless saveQrImage returns true.
            new Thread(() -> {
                boolean saved = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(safeSrc).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream image = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Copies the body in 8 KB chunks until read reports the end of the stream.
                        for (int n; (n = in.read(buffer)) > 0; ) image.write(buffer, 0, n);
                        // The Content-Type header may carry parameters after a semicolon;
                        // saveQrImage strips them.
                        saved = saveQrImage(image.toByteArray(), connection.getContentType());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
                finishQrDownload(saved);
            }).start();
        } else {
            finishQrDownload(false);
        }
    }

    /**
     * Inserts a new row under the external images collection and writes the bytes into it. Returns
     * false when the bytes are empty or the resolver yields no row or stream. Other errors
     * propagate to the caller's catch.
     */
    private boolean saveQrImage(byte[] image, String mimeType) throws Exception {
        // A null or non-image type falls back to image/png; otherwise parameters are cut, so
        // "image/jpeg; charset=x" becomes "image/jpeg".
        String mime = mimeType == null || !mimeType.startsWith("image/") ? "image/png" : mimeType.split(";")[0].trim();
        if (image.length == 0) return false;
        ContentValues values = new ContentValues();
        // The extension is the subtype after the six characters of "image/", for example "jpeg"
        // from "image/jpeg"; the millisecond timestamp gives saves made at different moments
        // different names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "garberia_qr_" + System.currentTimeMillis() + "." + mime.substring(6));
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // RELATIVE_PATH exists only from Android Q; earlier versions insert the row without a
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        // try-with-resources closes the stream even when write throws.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            if (out == null) return false;
            out.write(image);
        }
        return true;
    }

    private void finishQrDownload(boolean saved) {
        // Both the interface thread and the download thread reach here, so the toast is posted to
        // the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity,
                saved ? "QR code saved to Pictures" : "Unable to download the QR code",
                Toast.LENGTH_SHORT).show());
    }
}
