// Stand-in for the Naver map SDK's Overlay base (the SDK is served by no registry here): an
// overlay is drawn on the map it is attached to (setMap), with its visibility, z-index and tap
// listener kept for tests to read.
package com.naver.maps.map.overlay;

import com.naver.maps.map.NaverMap;

public abstract class Overlay {
    public interface OnClickListener {
        boolean onClick(Overlay overlay);
    }

    private NaverMap map;
    private boolean visible = true;
    private int globalZIndex;
    private OnClickListener onClickListener;

    public NaverMap getMap() {
        return map;
    }

    /** Attaches to the map, or detaches with null. */
    public void setMap(NaverMap newMap) {
        if (newMap == map) return;
        if (map != null) map.attach(this, false);
        map = newMap;
        if (newMap != null) newMap.attach(this, true);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getGlobalZIndex() {
        return globalZIndex;
    }

    public void setGlobalZIndex(int z) {
        globalZIndex = z;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }
}
