// Stand-in for the Naver map SDK's LocationOverlay (the SDK is served by no registry here): the
// map's one "you are here" mark, with its position kept.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

public final class LocationOverlay extends Overlay {
    private LatLng position;

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
