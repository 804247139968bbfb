package me.minebex.app

import android.app.Application
import com.naver.maps.map.NaverMapSdk

/**
 * 애플리케이션 진입점.
 * - 네이버 지도 SDK(NaverMap)에 NCP Client ID를 등록한다.
 *   값이 비어 있거나 "REPLACE_ME"이면 등록하지 않는다.
 */
class MineBexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registration is skipped when the ID is blank or still "REPLACE_ME".
        val ncpClientId = "YOUR_NAVER_MAP_CLIENT_ID"
        if (ncpClientId.isNotBlank() && ncpClientId != "REPLACE_ME") {
            NaverMapSdk.getInstance(this).client = NaverMapSdk.NcpKeyClient(ncpClientId)
        }
    }
}
