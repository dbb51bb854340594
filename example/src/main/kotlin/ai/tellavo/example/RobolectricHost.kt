package ai.tellavo.example

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock

/**
 * What a device gives the recorder client and Robolectric does not by itself. Run under
 * `LooperMode.INSTRUMENTATION_TEST`, where the main looper has its own thread as on a device.
 */
object RobolectricHost {
    /** Build fields of a plain device (no emulator), so that the client connects to localhost. */
    fun useDeviceBuild() {
        ShadowBuild.setFingerprint("tellavo/host/host:15/AP4A/1:user/release-keys")
        ShadowBuild.setModel("Host")
        ShadowBuild.setBrand("tellavo")
        ShadowBuild.setDevice("host")
        ShadowBuild.setProduct("host")
        ShadowBuild.setManufacturer("tellavo")
    }

    /** The instrumentation arguments, as `am instrument -e NAME VALUE` gives them. */
    fun setInstrumentationArguments(arguments: Map<String, String>) {
        val bundle = Bundle().apply { arguments.forEach { (name, value) -> putString(name, value) } }
        InstrumentationRegistry.registerInstance(InstrumentationRegistry.getInstrumentation(), bundle)
    }

    /**
     * Moves Robolectric's clock along with real time, as a device's clock moves, so that delayed
     * main-thread work, frames and UiAutomation's waits come due. Interrupt the thread to stop it.
     */
    fun startClock(): Thread = Thread {
        try {
            while (true) {
                Thread.sleep(TICK.toMillis())
                ShadowSystemClock.advanceBy(TICK)
            }
        } catch (_: InterruptedException) {
        }
    }.apply {
        isDaemon = true
        start()
    }

    /**
     * Starts an activity showing [content], as the app under test would. Call it before the
     * client starts: Robolectric's `runOnMainSync`, which this uses, fails while another thread's
     * call is under way.
     */
    fun launch(content: (ComponentActivity) -> View): ComponentActivity {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        lateinit var activity: ComponentActivity
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContentView(content(it))
            activity = it
        }
        return activity
    }

    private val TICK: Duration = Duration.ofMillis(10)
}
