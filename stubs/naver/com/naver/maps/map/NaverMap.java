// Stand-in for the Naver map SDK's NaverMap (the SDK is served by no registry here). It draws no
// tiles; it keeps what the app gives it (map type, UI settings, the overlays attached to it, the
// last camera move) so the screens run and tests can see what was drawn.
package com.naver.maps.map;

import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NaverMap {
    public enum MapType { Basic, Hybrid }

    public interface OnCameraChangeListener {
        void onCameraChange(int reason, boolean animated);
    }

    private MapType mapType;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationOverlay locationOverlay = new LocationOverlay();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraListeners = new ArrayList<>();
    private CameraUpdate camera;

    public NaverMap(MapType mapType) {
        this.mapType = mapType;
        locationOverlay.setMap(this);
    }

    public MapType getMapType() {
        return mapType;
    }

    public void setMapType(MapType type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationOverlay getLocationOverlay() {
        return locationOverlay;
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListeners.add(listener);
    }

    /** Moves at once; listeners hear REASON_DEVELOPER, not animated. */
    public void moveCamera(CameraUpdate update) {
        camera = update;
        for (OnCameraChangeListener l : new ArrayList<>(cameraListeners)) {
            l.onCameraChange(CameraUpdate.REASON_DEVELOPER, false);
        }
    }

    /** The last camera move, or null before the first. */
    public CameraUpdate getCamera() {
        return camera;
    }

    /** The overlays attached now, in the order they were attached. */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** Called by Overlay.setMap only. */
    public void attach(Overlay overlay, boolean add) {
        if (add) overlays.add(overlay); else overlays.remove(overlay);
    }
}
