/*
 * Static helpers for the screens: joining strings with a separator, reading a whole stream into a
 * UTF-8 string, and showing an alert with one OK button.
 */
package com.plastaq.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Small helpers shared by the screens.
 */
public class Functions {

    public static String join(List<String> values, String separator) {
        return TextUtils.join(separator, values);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing in finally releases the stream even when a read throws.
            inputStream.close();
        }

        // Decoding once, after the last chunk, keeps a multi-byte UTF-8 character intact even when
        // it straddles two 4096-byte reads.
        return out.toString("UTF-8");
    }

    public static void showAlertMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
