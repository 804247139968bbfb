// Stand-in for the Naver map SDK's OverlayImage (the SDK is served by no registry here): holds
// the bitmap a marker shows.
package com.naver.maps.map.overlay;

import android.graphics.Bitmap;

public final class OverlayImage {
    public final Bitmap bitmap;

    private OverlayImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static OverlayImage fromBitmap(Bitmap bitmap) {
        return new OverlayImage(bitmap);
    }
}
