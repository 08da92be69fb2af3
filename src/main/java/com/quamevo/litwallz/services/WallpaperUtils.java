/*
 * Builds pricing text in which the price part is drawn at 1.5 times the normal size.
 */
package com.quamevo.litwallz.services;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

public class WallpaperUtils {
    /** The text with the price in it drawn larger than the rest. */
    public static SpannableString createSizedText(String price, String text) {
        SpannableString sized = new SpannableString(text);
        // Only the first match is enlarged; e.g. the price "$1.99" in "Only $1.99 a month" spans 5
        // to 10. When the price is not found, the text is returned plain.
        int start = text.indexOf(price);
        if (start >= 0) {
            sized.setSpan(new RelativeSizeSpan(1.5f), start, start + price.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sized;
    }
}
