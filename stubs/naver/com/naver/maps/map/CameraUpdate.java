// Stand-in for the Naver map SDK's CameraUpdate (the SDK is served by no registry here): a
// camera move kept as data (a target point, or bounds with padding) for NaverMap.moveCamera.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;

public final class CameraUpdate {
    /** The camera moved because the program asked. */
    public static final int REASON_DEVELOPER = 0;
    /** The camera moved because the user dragged or pinched the map. */
    public static final int REASON_GESTURE = -1;

    public final LatLng target;
    /** Non-null for fitBounds. */
    public final LatLngBounds bounds;
    public final int paddingPx;

    private CameraUpdate(LatLng target, LatLngBounds bounds, int paddingPx) {
        this.target = target;
        this.bounds = bounds;
        this.paddingPx = paddingPx;
    }

    public static CameraUpdate scrollTo(LatLng target) {
        return new CameraUpdate(target, null, 0);
    }

    public static CameraUpdate fitBounds(LatLngBounds bounds, int paddingPx) {
        return new CameraUpdate(bounds.getCenter(), bounds, paddingPx);
    }
}
