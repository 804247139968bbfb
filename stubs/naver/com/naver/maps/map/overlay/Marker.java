// Stand-in for the Naver map SDK's Marker (the SDK is served by no registry here): a pin at a
// position with its icon, anchor and captions kept.
package com.naver.maps.map.overlay;

import android.graphics.PointF;

import com.naver.maps.geometry.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    /**
     * The icon starts as null in this stub, whereas the SDK's Marker starts with its default icon.
     */
    private OverlayImage icon;
    private PointF anchor = new PointF(0.5f, 1f);
    private String captionText = "", subCaptionText = "";
    private int subCaptionColor, subCaptionHaloColor;
    private boolean hideCollidedCaptions;

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public OverlayImage getIcon() { return icon; }
    public void setIcon(OverlayImage icon) { this.icon = icon; }
    public PointF getAnchor() { return anchor; }
    public void setAnchor(PointF anchor) { this.anchor = anchor; }
    public String getCaptionText() { return captionText; }
    public void setCaptionText(String text) { captionText = text; }
    public String getSubCaptionText() { return subCaptionText; }
    public void setSubCaptionText(String text) { subCaptionText = text; }
    public int getSubCaptionColor() { return subCaptionColor; }
    public void setSubCaptionColor(int c) { subCaptionColor = c; }
    public int getSubCaptionHaloColor() { return subCaptionHaloColor; }
    public void setSubCaptionHaloColor(int c) { subCaptionHaloColor = c; }
    public boolean getHideCollidedCaptions() { return hideCollidedCaptions; }
    public void setHideCollidedCaptions(boolean hide) { hideCollidedCaptions = hide; }
}
