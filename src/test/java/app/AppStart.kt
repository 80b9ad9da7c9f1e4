/*
 * Walks the app from the splash screen under Robolectric and prints each screen's visible texts,
 * starting with the backend address. After the splash it waits for the next start, because the
 * splash opens it asynchronously. Every other screen is checked once, and the loop ends at the
 * first activity that has started nothing.
 */
package app

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.SplashActivity

/**
 * The app's start (README): runs the backend stand-in, launches SplashActivity under Robolectric,
 * follows each activity that one starts and prints what each screen shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
class AppStart : AppTestBase() {

    @Test
    fun start() {
        println("backend stand-in: ${backend.baseUrl()}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(activity)
        while (true) {
            // Only the splash gets a wait; any other screen that has started nothing yet ends the
            // walk at the break below.
            if (activity is SplashActivity) nextStartedWait(activity)
            activity = open(shadowOf(activity).nextStartedActivity ?: break)
            show(activity)
        }
    }

    private fun nextStartedWait(activity: Activity) =
        waitFor("the splash to open the next screen") { shadowOf(activity).peekNextStartedActivity() != null }

    private fun show(activity: Activity) {
        // An always-true condition still idles the main looper once, so posted work runs before
        // the texts are read.
        waitFor("requests to settle") { true }
        // For the main screen, the label of the current navigation destination is printed as well.
        println("== ${activity.javaClass.simpleName}" + if (activity is MainActivity) " (${activity.navController.currentDestination?.label})" else "")
        screenTexts(activity.window.decorView).forEach { println("   $it") }
    }
}
