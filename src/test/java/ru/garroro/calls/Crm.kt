package ru.garroro.calls

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import crm.CrmStub
import java.io.File
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the CRM stand-in for each test and points Prefs at it. */
abstract class Crm {
    lateinit var crm: CrmStub
    lateinit var prefs: Prefs
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startCrm() {
        // AppLog keeps the first context it is given; each test has a new application.
        AppLog::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AppLog, null)
        AppLog.init(app)
        crm = CrmStub(File("stubs/crm/crm.json"))
        prefs = Prefs(app).apply { apiUrl = crm.url; key = "test-key"; device = "Pixel" }
    }

    @After fun stopCrm() = crm.close()

    /** Runs the main looper until the condition holds (background replies arrive in real time). */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun texts(v: View): String = when (v) {
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        is TextView -> v.text.toString()
        else -> ""
    }
}
