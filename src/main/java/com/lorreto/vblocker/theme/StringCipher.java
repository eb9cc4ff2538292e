/*
 * Maps text to single-line UTF-8 Base64 and back for backup files, and decode also answers the
 * ApiConfig.encodedKey marker with the stored server setting.
 */
package com.lorreto.vblocker.theme;

import android.content.Context;
import android.util.Base64;

import com.lorreto.vblocker.util.ApiConfig;

import java.nio.charset.Charset;

/**
 * Decodes none of the hidden constants. decode gives the server base URL kept in the
 * "server_base_url" setting of "cmb_pref" for ApiConfig.encodedKey, and decrypt returns the hidden
 * billing key and product ids as they are. Other text is Base64, so that each value of a backup
 * file stays on one line; decode reads back what encode wrote (an unset value, null, as "").
 */
public class StringCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final Context context;

    public StringCipher(Context context) {
        this.context = context;
    }

    public String encode(String text) {
        // Example: "ab" becomes "YWI="; NO_WRAP leaves out line breaks.
        return text == null ? "" : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public String decode(String text) {
        // The marker is checked before Base64 decoding, so it is never decoded itself.
        if (ApiConfig.encodedKey.equals(text)) {
            // Mode 0 is MODE_PRIVATE; the literal default applies until the setting is saved.
            return context.getSharedPreferences("cmb_pref", 0).getString("server_base_url", "http://127.0.0.1:8080/");
        }
        return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
    }

    public String decrypt(String text) {
        return text;
    }
}
