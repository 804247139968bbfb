// Stand-in for the Naver map SDK's UiSettings (the SDK is served by no registry here): keeps the
// zoom-control flag it is given.
package com.naver.maps.map;

public final class UiSettings {
    private boolean zoomControlEnabled = true;

    public boolean isZoomControlEnabled() {
        return zoomControlEnabled;
    }

    public void setZoomControlEnabled(boolean enabled) {
        zoomControlEnabled = enabled;
    }
}
