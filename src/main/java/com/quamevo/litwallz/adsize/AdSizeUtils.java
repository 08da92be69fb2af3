/*
 * Any header value other than 1, for example 0 or 2, shows the toolbar. GONE frees the toolbar's
 * space, and requestLayout asks the main layout to measure again.
 */
package com.quamevo.litwallz.adsize;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

/** Shows the toolbar row above the page's main layout unless the HEADER setting hides it (1). */
public class AdSizeUtils {
    public static void setVisibility(int header, Toolbar toolbar, LinearLayout mainLayout) {
        toolbar.setVisibility(header == 1 ? View.GONE : View.VISIBLE);
        mainLayout.requestLayout();
    }
}
