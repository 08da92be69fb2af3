/*
 * Creates a platform Toast without showing it, so callers must still call show() themselves.
 */
package com.quamevo.litwallz.util;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static Toast make(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
