/*
 * Keeps a static reference to the visible activity and offers window helpers. The encoders turn
 * text into Base64 of its UTF-8 bytes and back; the line and payload forms give identical output.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Screen helpers shared by the activities, and the encodings of the dispatch protocol and of the
 * stored settings: a whole line (encode/decode), a single field (encodeBytes/decodeBytes) and a
 * field that carries JSON or text (encodePayload/decodePayload). All are Base64 of UTF-8 text, so
 * no encoded value holds a comma, a quote or a line break.
 */
public class ActivityStateHelper {

    /** The activity the user sees now, or the last one seen. */
    static Activity current;

    /**
     * Called from onCreate and onResume, so after the user returns to a screen it points at that
     * screen again.
     */
    public static void setCurrent(Activity activity) {
        current = activity;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still supplies a window token for hiding the
        // keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void applyScreenSettings(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static String encode(String text) {
        // Example: "Hola" is 4 UTF-8 bytes and encodes to the 8 characters "SG9sYQ==".
        return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(decodeBytes(text), StandardCharsets.UTF_8);
    }

    public static String encodeBytes(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes a field; text that is not Base64 decodes to nothing. */
    public static byte[] decodeBytes(String text) {
        try {
            // The MIME decoder skips line breaks and other characters outside the alphabet, so
            // wrapped Base64 also decodes; the trim drops surrounding spaces.
            return Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    public static String encodePayload(String text) {
        return encode(text);
    }

    public static String decodePayload(String text) {
        return decode(text);
    }
}
