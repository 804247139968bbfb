package me.minebex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF

import com.naver.maps.geometry.LatLng
import com.naver.maps.geometry.LatLngBounds
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.CircleOverlay
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.OverlayImage
import com.naver.maps.map.overlay.PathOverlay

import me.minebex.shared.network.HeatCell
import me.minebex.shared.network.MinuteMarker
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.location.LiveMetrics

/** 히트맵·경로 라인을 네이버 지도 오버레이로 그린다. */
object MapVisuals {

    /** t(0..1) → 그라데이션(노랑→주황→빨강). 반투명 → 겹칠수록 진해짐. */
    fun heatColor(t: Float): Int {
        val c = t.coerceIn(0f, 1f)
        // piecewise: 0.0 #FFD600 / 0.5 #FF6D00 / 1.0 #D50000
        val stops = arrayOf(
            intArrayOf(0xFF, 0xD6, 0x00),
            intArrayOf(0xFF, 0x6D, 0x00),
            intArrayOf(0xD5, 0x00, 0x00)
        )
        val (a, b, localT) = if (c <= 0.5f) Triple(stops[0], stops[1], c / 0.5f)
        else Triple(stops[1], stops[2], (c - 0.5f) / 0.5f)
        val r = (a[0] + (b[0] - a[0]) * localT).toInt().coerceIn(0, 255)
        val g = (a[1] + (b[1] - a[1]) * localT).toInt().coerceIn(0, 255)
        val bl = (a[2] + (b[2] - a[2]) * localT).toInt().coerceIn(0, 255)
        // Opacity runs from 0.28 to 0.82, e.g. t=0.25 → alpha 105, green 0xD6→0x6D halfway = 161.
        val alpha = (0.28f + 0.54f * c).coerceIn(0f, 1f)
        return Color.argb((255 * alpha).toInt(), r, g, bl)
    }

    private const val CELL_RADIUS_M = 4.5   // 셀 원 반지름(m)

    /** 히트맵을 겹겹의 반투명 원으로 그림 — 가중치 높은 곳이 진해짐(안개/질감). 추가된 오버레이 반환. */
    fun drawHeatmap(map: NaverMap, cells: List<HeatCell>): List<CircleOverlay> {
        if (cells.isEmpty()) return emptyList()
        // At least 1, so all-zero weights do not divide by zero and map to the lightest colour.
        val maxW = (cells.maxOfOrNull { it.weight } ?: 1).coerceAtLeast(1)
        // Sorting ascending gives heavier cells higher z-indexes, so the darkest circles draw on
        // top. The cells stay below routes at 200 000 only while there are fewer than 100 000 of
        // them.
        return cells.sortedBy { it.weight }.mapIndexed { i, c ->
            CircleOverlay().apply {
                center = LatLng(c.lat, c.lng)
                radius = CELL_RADIUS_M
                color = heatColor(c.weight.toFloat() / maxW)
                outlineWidth = 0
                globalZIndex = 100_000 + i   // 오버레이(경로 라인 등)보다 아래
                setMap(map)
            }
        }
    }

    /** 좌표 리스트를 라인으로 그림. */
    fun drawRoute(map: NaverMap, coords: List<LatLng>, colorInt: Int = Color.parseColor("#1565C0"), widthPx: Int = 6): PathOverlay? {
        if (coords.size < 2) return null
        return PathOverlay().apply {
            this.coords = coords
            color = colorInt
            width = widthPx
            outlineWidth = 3
            outlineColor = Color.WHITE
            globalZIndex = 200_000   // 히트맵(≤10만대) 위 — 경로가 색 위에 또렷이
            setMap(map)
        }
    }

    /** km/h → 색. 0~12 노랑→주황(걷기~조깅), 12~25 주황→빨강(달리기), 25↑ 진한빨강. */
    fun speedColor(kmh: Double): Int {
        // Negative speeds are treated as standing still.
        val v = kmh.coerceAtLeast(0.0)
        val t = when {
            // Example: 18.5 km/h falls in the second band, t = 0.5 + 6.5/13×0.5 = 0.75, halfway
            // from orange to red.
            v <= 12.0 -> v / 12.0 * 0.5
            v <= 25.0 -> 0.5 + (v - 12.0) / 13.0 * 0.5
            else -> 1.0
        }
        // 0 #FFF59D(연노랑) / 0.5 #FF6D00(주황) / 1 #D50000(빨강)
        val stops = arrayOf(
            intArrayOf(0xFF, 0xF5, 0x9D),
            intArrayOf(0xFF, 0x6D, 0x00),
            intArrayOf(0xD5, 0x00, 0x00)
        )
        val (a, b, lt) = if (t <= 0.5) Triple(stops[0], stops[1], t / 0.5) else Triple(stops[1], stops[2], (t - 0.5) / 0.5)
        val r = (a[0] + (b[0] - a[0]) * lt).toInt().coerceIn(0, 255)
        val g = (a[1] + (b[1] - a[1]) * lt).toInt().coerceIn(0, 255)
        val bl = (a[2] + (b[2] - a[2]) * lt).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, bl)
    }

    /** GPS 포인트를 "분" 단위로 묶어, 각 묶음의 속도(km/h)에 맞는 색으로 그린다. 왔다갔다도 각각 따로 색칠. */
    fun drawSpeedRoute(map: NaverMap, points: List<TrackPoint>): List<PathOverlay> {
        if (points.size < 2) return emptyList()
        val t0 = points.first().t
        data class Bucket(val idx: Long, val pts: MutableList<TrackPoint>)
        // 분 단위로 그룹
        val groups = mutableListOf<Bucket>()
        for (p in points) {
            /**
             * Integer division groups points into whole minutes from the first point, e.g. 59 s →
             * 0 and 61 s → 1. Only consecutive points with the same index share a bucket, so the
             * input is expected in time order.
             */
            val idx = (p.t - t0) / 60000
            val last = groups.lastOrNull()
            if (last != null && last.idx == idx) last.pts += p else groups += Bucket(idx, mutableListOf(p))
        }
        val out = mutableListOf<PathOverlay>()
        for (gi in groups.indices) {
            val pts = groups[gi].pts.toMutableList()
            // Prepends the previous minute's last point so adjacent segments join without a gap.
            // This also lets a one-point minute still form a line. The copy above keeps the stored
            // bucket unchanged.
            if (gi > 0) pts.add(0, groups[gi - 1].pts.last())   // 분 연결(겹치는 자국)
            if (pts.size < 2) continue
            var dist = 0.0
            for (k in 1 until pts.size) dist += LiveMetrics.haversine(pts[k-1].lat, pts[k-1].lng, pts[k].lat, pts[k].lng)
            val durSec = (pts.last().t - pts.first().t) / 1000.0
            // Haversine metres over seconds × 3.6, e.g. 150 m in 60 s = 9 km/h. A zero duration
            // gives 0 rather than dividing by zero.
            val kmh = if (durSec > 0) (dist / durSec) * 3.6 else 0.0
            out += PathOverlay().apply {
                coords = pts.map { LatLng(it.lat, it.lng) }
                color = speedColor(kmh)
                width = 5
                outlineWidth = 2
                outlineColor = Color.WHITE
                globalZIndex = 200_000
                setMap(map)
            }
        }
        return out
    }

    /** 보는 화면에 전체가 들어오도록 카메라를 맞춘다(전체 히트맵·전체 경로). */
    fun fitTo(map: NaverMap, coords: List<LatLng>, paddingPx: Int = 64) {
        if (coords.isEmpty()) return
        if (coords.size == 1) {
            // A single point only scrolls; the zoom stays unchanged.
            map.moveCamera(CameraUpdate.scrollTo(coords[0]))
            return
        }
        val b = LatLngBounds.Builder()
        coords.forEach { b.include(it) }
        // If the bounds cannot be built, it falls back to scrolling to the first point.
        val bounds = try {
            b.build()
        } catch (_: Exception) {
            // 한 점처럼 분포가 비정상일 때 단일 포인트로 폴백
            map.moveCamera(CameraUpdate.scrollTo(coords[0]))
            return
        }
        map.moveCamera(CameraUpdate.fitBounds(bounds, paddingPx))
    }

    fun heatCellsToLatLng(cells: List<HeatCell>): List<LatLng> = cells.map { LatLng(it.lat, it.lng) }

    /** 심박 → 색(강도). */
    fun heartColor(hr: Int?): Int = when {
        hr == null  -> Color.parseColor("#455A64")   // 심박 없음 — 회색
        hr >= 180   -> Color.parseColor("#D50000")   // 한계
        hr >= 160   -> Color.parseColor("#FF6D00")   // 고강도
        hr >= 140   -> Color.parseColor("#F9A825")   // 중강도
        else        -> Color.parseColor("#2E7D32")   // 저강도
    }

    /** 분 번호 핀 비트맵 — 강도별 색 원 + 흰 테두리(가독성) + 그림자 + 흰 글씨. */
    private fun minuteMarkerBitmap(number: Int, fillColor: Int, density: Float): Bitmap {
        fun dp(v: Float) = v * density
        // Never below 26 px, even at low density.
        val size = dp(26f).toInt().coerceAtLeast(26)   // 핀 지름 ~26dp
        val border = dp(2f)                            // 링 두께(흰색, 가운데 정렬)
        val shadowBlur = dp(1.5f)                      // 그림자 번짐 반경
        val pad = dp(2f)                               // 빈 여백(그림자용)
        val canvasSize = size + (pad * 2).toInt()      // 캔버스 = 핀 + 여백(위치 안 밀리게)
        val bmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = canvasSize / 2f
        val cy = canvasSize / 2f
        // The stroke is centred on the circle's edge, so half the border is removed to keep the
        // ring inside the pin. At density 3: size 78, pad 6, canvas 90, radius 36.
        val radius = (size / 2f) - (border / 2f)       // 링이 핀 지름 안에 들어가도록

        // 링(흰 테두리) + 그림자 — 그림자를 링에 걸어 어두운 배경에서도 또렷
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = border
            color = Color.WHITE
            setShadowLayer(shadowBlur, 0f, dp(0.8f), Color.argb(100, 0, 0, 0))
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fillColor
        }
        canvas.drawCircle(cx, cy, radius, fill)        // 채움
        canvas.drawCircle(cx, cy, radius, stroke)      // 링 + 그림자

        // 글씨(자릿수에 따라 크기 자동 축소)
        val text = number.toString()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
            textSize = when (text.length) { 1, 2 -> dp(12f); 3 -> dp(10f); else -> dp(8.5f) }
        }
        val fm = textPaint.fontMetrics
        // Ascent is negative, so subtracting the ascent/descent midpoint centres the glyphs on cy.
        val baseline = cy - ((fm.ascent + fm.descent) / 2f)   // 수직 중앙 정렬
        canvas.drawText(text, cx, baseline, textPaint)
        return bmp
    }

    /** 대표 분 핀을 지도 위에 심박 색깔 동그라미+번호로 표시. 표시한 Marker 반환. */
    fun drawMinuteMarkers(
        map: NaverMap,
        markers: List<MinuteMarker>,
        density: Float = 3f,
        onClick: ((MinuteMarker) -> Unit)? = null   // 마커 클릭 콜백
    ): List<Marker> = markers.map { mm ->
        val color = heartColor(mm.heartRate)
        Marker().apply {
            position = LatLng(mm.lat, mm.lng)
            icon = OverlayImage.fromBitmap(minuteMarkerBitmap(mm.minute, color, density))
            // Centre anchoring pins the circle's middle, not its bottom, to the coordinate.
            anchor = PointF(0.5f, 0.5f)                // 원 가운데를 좌표에
            // A heart subcaption appears only when a heart rate exists.
            mm.heartRate?.let {
                subCaptionText = "\u2665 $it"
                subCaptionColor = Color.parseColor("#D50000")
                subCaptionHaloColor = Color.WHITE
            }
            // Above routes (200 000) and heatmap cells.
            globalZIndex = 300_000
            hideCollidedCaptions = true
            // Returning true consumes the click.
            if (onClick != null) setOnClickListener { onClick(mm); true }
            setMap(map)
        }
    }
}
