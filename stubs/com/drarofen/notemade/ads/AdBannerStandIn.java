/*
 * STAND-IN: this view takes the place of an ad network banner, which is not rebuilt.
 * There is no ad network and no ad SDK behind it: it only shows the plain text "Ad" on a plain
 * background where the banner would be (Utils.setAds, for users without the product edition).
 */
package com.drarofen.notemade.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for an ad banner: a 50dp high strip with the text "Ad".
 */
public class AdBannerStandIn extends TextView {

    public AdBannerStandIn(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density + 0.5f));
    }
}
