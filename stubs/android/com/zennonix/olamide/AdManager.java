/*
 * Stand-in for the ad service, which is not part of this build: the ad slot shows a plain
 * placeholder text and nothing is loaded from the network.
 */
package com.zennonix.olamide;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout slot) {
        if (slot == null)
            return;
        slot.removeAllViews();
        TextView placeholder = new TextView(slot.getContext());
        placeholder.setText(R.string.ad_placeholder);
        slot.addView(placeholder);
    }

    public static void refresh() {
    }
}
