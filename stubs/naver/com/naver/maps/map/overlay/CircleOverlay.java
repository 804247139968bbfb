// Stand-in for the Naver map SDK's CircleOverlay (the SDK is served by no registry here): a
// filled circle of a radius in metres around a centre.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

public final class CircleOverlay extends Overlay {
    private LatLng center;
    private double radius;
    private int color, outlineWidth;

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getOutlineWidth() { return outlineWidth; }
    public void setOutlineWidth(int w) { outlineWidth = w; }
}
