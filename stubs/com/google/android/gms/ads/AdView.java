/*
 * Stand-in for the Google Mobile Ads banner view, which can't be had here: a plain placeholder
 * that the layout inflates and that shows "Ad" once a request is handed to it. It serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the request as the view's tag and shows the placeholder. */
    public void loadAd(AdRequest request) {
        setTag(request);
        setText("Ad");
    }
}
