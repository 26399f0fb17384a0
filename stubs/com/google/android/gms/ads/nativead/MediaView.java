/*
 * Stand-in for Google Mobile Ads' MediaView: a plain, empty FrameLayout (the stand-in ads have no
 * images or video).
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
