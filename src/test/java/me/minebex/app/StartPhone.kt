package me.minebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import me.minebex.app.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the phone app as its host would: Robolectric launches the launcher activity
 * (LoginActivity, with MineBexApp as the Application) and its first screen is saved to
 * target/phone-start.png. Run: mvn -B test -Dtest=StartPhone -DskipWearTests=true
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartPhone {
    @Test fun start() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/phone-start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Phone app started: first screen ${screen.javaClass.simpleName} saved to ${out.absolutePath}")
    }
}
