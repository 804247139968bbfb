// Stand-in for the Naver map SDK's MapFragment (the SDK is served by no registry here): a real
// androidx Fragment whose view is a plain solid area (no tiles are drawn) and which hands its
// NaverMap to every getMapAsync callback on the main thread, as the SDK does once a map is ready.
package com.naver.maps.map;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class MapFragment extends Fragment {
    private static final String ARG_MAP_TYPE = "mapType";
    private NaverMap map;

    public static MapFragment newInstance(NaverMapOptions options) {
        MapFragment f = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAP_TYPE, options.getMapType().name());
        f.setArguments(args);
        return f;
    }

    private NaverMap map() {
        if (map == null) {
            Bundle args = getArguments();
            String type = args == null ? null : args.getString(ARG_MAP_TYPE);
            map = new NaverMap(type == null ? NaverMap.MapType.Basic : NaverMap.MapType.valueOf(type));
        }
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        NaverMap m = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = new View(inflater.getContext());
        v.setBackgroundColor(Color.rgb(0x9E, 0xB8, 0x9A));
        return v;
    }
}
