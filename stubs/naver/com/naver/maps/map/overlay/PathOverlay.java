// Stand-in for the Naver map SDK's PathOverlay (the SDK is served by no registry here): a line
// through coordinates, with its colours and widths kept.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PathOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int color, width, outlineWidth, outlineColor;

    public List<LatLng> getCoords() {
        return coords;
    }

    /** A path needs at least two coordinates. */
    public void setCoords(List<LatLng> coords) {
        if (coords.size() < 2) throw new IllegalArgumentException("a path needs at least 2 coords");
        this.coords = new ArrayList<>(coords);
    }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getOutlineWidth() { return outlineWidth; }
    public void setOutlineWidth(int w) { outlineWidth = w; }
    public int getOutlineColor() { return outlineColor; }
    public void setOutlineColor(int c) { outlineColor = c; }
}
