package me.minebex.wear

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import me.minebex.wear.ui.WearMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The watch app's start (README): Robolectric plays the watch, grants the permissions a user would
 * grant, opens the launcher activity against the backend that api.baseUrl names and leaves a
 * picture of the first screen in target/watch-start.png. Not a test: the normal run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class StartWatch {
    @Test fun start() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS)
        val activity = Robolectric.buildActivity(WearMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/watch-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Watch screen: ${file.absolutePath}")
    }
}
