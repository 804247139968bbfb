/*
 * Puts a Naver map into an activity container. It registers an auth-failure callback on the SDK
 * instance, reuses or creates a MapFragment in that container, and passes the loaded NaverMap to
 * onReady with the hybrid type set.
 */
package me.minebex.app.ui

import androidx.fragment.app.FragmentActivity
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.NaverMapOptions
import com.naver.maps.map.NaverMapSdk

/**
 * 네이버 지도 SDK 인증 실패 처리 + [MapFragment] 부착.
 */
object NaverMapHost {

    private const val CLIENT_ID = "YOUR_NAVER_CLIENT_ID"

    /**
     * attach does not consult this check.
     */
    fun clientIdReady(): Boolean = CLIENT_ID.isNotBlank() && CLIENT_ID != "REPLACE_ME"

    fun attach(
        activity: FragmentActivity,
        containerId: Int,
        onAuthFailed: (String) -> Unit,
        onReady: (NaverMap) -> Unit,
    ) {
        // Registered before the fragment is created so failures during map loading reach
        // onAuthFailed.
        NaverMapSdk.getInstance(activity).setOnAuthFailedListener { e ->
            onAuthFailed("지도 인증 실패 (${e.errorCode})\n${e.message ?: ""}")
        }

        val fm = activity.supportFragmentManager
        // Reusing a fragment already in the container avoids stacking a second map when attach
        // runs again.
        var mapFragment = fm.findFragmentById(containerId) as? MapFragment
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance(
                NaverMapOptions().mapType(NaverMap.MapType.Hybrid),
            )
            // commitNow attaches the fragment synchronously before getMapAsync below.
            fm.beginTransaction().replace(containerId, mapFragment).commitNow()
        }

        mapFragment.getMapAsync { naverMap ->
            naverMap.mapType = NaverMap.MapType.Hybrid
            onReady(naverMap)
        }
    }
}
