// Stand-in for the Naver map SDK's LatLngBounds (the SDK is served by no registry here): the
// smallest box holding the included points, built with Builder.
package com.naver.maps.geometry;

public final class LatLngBounds {
    public final LatLng southWest;
    public final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng getCenter() {
        return new LatLng((southWest.latitude + northEast.latitude) / 2,
                (southWest.longitude + northEast.longitude) / 2);
    }

    public static final class Builder {
        private double south = Double.NaN, west, north, east;

        public Builder include(LatLng p) {
            if (Double.isNaN(south)) {
                south = north = p.latitude;
                west = east = p.longitude;
            } else {
                south = Math.min(south, p.latitude);
                north = Math.max(north, p.latitude);
                west = Math.min(west, p.longitude);
                east = Math.max(east, p.longitude);
            }
            return this;
        }

        /** Throws when no point was included, since there is no box to give. */
        public LatLngBounds build() {
            if (Double.isNaN(south)) throw new IllegalStateException("no points included");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
