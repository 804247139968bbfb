// Stand-in for the Naver map SDK's LatLng (the SDK is served by no registry here): a plain
// latitude/longitude pair, with only the members this project calls.
package com.naver.maps.geometry;

import java.util.Objects;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LatLng{" + latitude + ", " + longitude + "}";
    }
}
