// Stand-in for the Naver map SDK's NaverMapOptions (the SDK is served by no registry here): the
// map type a MapFragment starts with.
package com.naver.maps.map;

public final class NaverMapOptions {
    private NaverMap.MapType mapType = NaverMap.MapType.Basic;

    public NaverMapOptions mapType(NaverMap.MapType type) {
        this.mapType = type;
        return this;
    }

    public NaverMap.MapType getMapType() {
        return mapType;
    }
}
