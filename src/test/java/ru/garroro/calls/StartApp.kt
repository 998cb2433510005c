/*
 * Brings up the settings screen against CrmStub and presses the connection check. Once the CRM's
 * reply arrives, it prints the screen's non-blank texts and saves a PNG of the rendered window.
 */
package ru.garroro.calls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire's patterns leave it out): the app in its host, Robolectric, against
 * the CRM stand-in. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class StartApp : Crm() {

    @Test fun start() {
        println("CRM stand-in: ${crm.url} (key test-key, data stubs/crm/crm.json)")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.check).performClick()
        // The prefix matches both a reachable CRM and one that returns an error, so only a missing
        // answer times out.
        waitFor("the CRM's answer") { screen.findViewById<TextView>(R.id.status).text.startsWith("Связь с CRM: CRM") }
        val root = screen.window.decorView
        println("---- screen ----\n" + texts(root).lines().filter { it.isNotBlank() }.joinToString("\n"))
        // Under NATIVE graphics mode the bitmap receives the real drawing. The window size comes
        // from the w411dp-h1200dp qualifier.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen saved to target/start.png ----")
    }
}
