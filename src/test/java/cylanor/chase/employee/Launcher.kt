package cylanor.chase.employee

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import cylanor.chase.employee.ScreenDriver.open
import cylanor.chase.employee.ScreenDriver.rows
import cylanor.chase.employee.ScreenDriver.signIn
import cylanor.chase.employee.ScreenDriver.waitUntil
import cylanor.chase.employee.activities.ServiceListActivity
import cylanor.chase.employee.models.NetworkState

/**
 * Starts the app with Robolectric as its host (see the README; not part of the test run): signs
 * in, opens the screen as the app's screens do, lets the list load and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val arg = { name: String -> System.getProperty(name)?.ifEmpty { null } }
        signIn(arg("role"), arg("userId"), arg("adminId"))
        val activity = open {
            when (arg("screen")) {
                "start" -> ServiceListActivity.start(it)
                "history" -> ServiceListActivity.startToViewFromHistory(it, arg("date"), arg("model"))
                else -> ServiceListActivity.startFromHome(it, arg("model"))
            }
        }.get()
        waitUntil {
            activity.servicesViewModel!!.getNetworkState().value.let { it != null && it != NetworkState.LOADING } &&
                    rows(activity).size == activity.serviceAdapter!!.itemCount
        }
        println(activity.title)
        rows(activity).forEach { println("  $it") }
    }
}
