/*
 * The host's part for the README's start command: Robolectric stands in for the device. It starts
 * the two stand-ins, points the sites at ScoreSitesStub through the JVM's proxy setting and the
 * library backend at DynamicApi's address, creates MainActivity through Robolectric's activity
 * controller and writes what the window shows to target/launch.png. Run it with
 *   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.briberen.jianpu.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.briberen.jianpu.DynamicApi
import com.briberen.jianpu.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        ScoreSitesStub().useAsProxy()
        LibraryBackendStub(System.getenv("DYN_API_KEY") ?: DynamicApi.API_KEY, URL(DynamicApi.baseUrl).port)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/launch.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is up; its window is in ${out.absolutePath}")
    }
}
