// Stand-in for the ad SDK's banner view (the real SDK is not used here): a plain grey box with
// the word "Ad" on it, so that layouts can hold it and MainActivity can show or hide it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Loads nothing: the stand-in has no ad server behind it. */
    public void loadAd(AdRequest request) {
    }
}
