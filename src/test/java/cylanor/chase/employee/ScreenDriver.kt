package cylanor.chase.employee

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import kotlinx.android.synthetic.main.activity_service_list.recyclerView

import cylanor.chase.employee.activities.ServiceListActivity
import cylanor.chase.employee.utils.SessionPrefs

/**
 * The host's part, for the tests and the launcher: signs in as sign-in would, opens the screen
 * with the intent that the app's own start functions send, and reads the rows that it shows.
 */
object ScreenDriver {

    fun signIn(role: String?, userId: String?, adminId: String?) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionPrefs.PREFS_NAME, 0).edit()
                .putString(SessionPrefs.KEY_ROLE, role)
                .putString(SessionPrefs.KEY_USER_ID, userId)
                .putString(SessionPrefs.KEY_ADMIN_ID, adminId)
                .commit()
    }

    fun open(start: (Context) -> Unit) = Robolectric.buildActivity(Activity::class.java).setup().get()
            .let { home -> start(home); open(shadowOf(home).nextStartedActivity) }

    fun open(intent: Intent) = Robolectric.buildActivity(ServiceListActivity::class.java, intent).setup()

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Each row shown: its visible texts joined by " | ", a spinner as "Loading...". */
    fun rows(activity: ServiceListActivity) = activity.recyclerView!!.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.map { row ->
            (0 until row.childCount).map { row.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                    .joinToString(" | ") { (it as? TextView)?.text ?: "Loading..." }
        }
    }
}
