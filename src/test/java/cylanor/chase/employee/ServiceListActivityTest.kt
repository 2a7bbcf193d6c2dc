/*
 * Drives the service list screen under Robolectric against a local MockWebServer and checks what
 * it requests and shows. Each test signs in with a role, opens the screen through one of its start
 * functions, then polls with waitUntil until the rows or the recorded requests match. The
 * dispatcher records every request, then blocks on gate before returning the current response.
 * This lets a test hold a load open to see its spinner, and swap response to change what the next
 * load returns.
 */
package cylanor.chase.employee

import android.content.Intent
import android.view.View
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

import cylanor.chase.employee.ScreenDriver.open
import cylanor.chase.employee.ScreenDriver.rows
import cylanor.chase.employee.ScreenDriver.signIn
import cylanor.chase.employee.ScreenDriver.waitUntil
import cylanor.chase.employee.activities.ServiceListActivity
import cylanor.chase.employee.api.APIService

@RunWith(RobolectricTestRunner::class)
class ServiceListActivityTest {

    private val server = MockWebServer()
    /**
     * The server's threads add requests while the test thread reads them.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * The created value the tests expect when the screen is opened without a date.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    /**
     * Volatile because the dispatcher reads these fields on the server's threads.
     */
    @Volatile
    private var response = service("Acme", "Open")
    @Volatile
    private var gate = CountDownLatch(0)

    /**
     * The customer name doubles as service_id, so a different customer is a different row.
     */
    private fun service(customer: String, status: String) = MockResponse()
            .setBody("""[{"service_id":"$customer","customer_name":"$customer","complaint_status":"$status"}]""")

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                gate.await()
                return response
            }
        }
        server.start()
        // Setting baseUrl drops the cached client, so the app's calls reach this server.
        APIService.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Clearing the list first keeps a request from an earlier screen from satisfying the wait.
     */
    private fun assertRequest(path: String, open: () -> Unit) {
        requests.clear()
        open()
        assertTrue(path, waitUntil { requests.any { it.path == path } })
    }

    @Test
    fun adminOpenedFromHomeSeesTodaysServices() {
        signIn("admin", "u1", "a1")
        val activity = open { ServiceListActivity.startFromHome(it, null) }.get()

        assertTrue(waitUntil { rows(activity) == listOf("Acme | Open") })
        // The expected path for an admin opened from home has admin_id 0 and an empty filter_type.
        assertEquals("/getServiceList?id=u1&role=admin&admin_id=0&created=$today&filter_type=",
                requests.last().path)
    }

    @Test
    fun eachRoleAsksForItsOwnList() {
        signIn("employee", "e1", "a1")
        assertRequest("/getEmployeeServiceList?user_id=e1") {
            open { ServiceListActivity.startFromHome(it, "m1") }
        }
        // Opened from history, an employee is expected to get the general list for that date
        // instead of their own.
        assertRequest("/getServiceList?id=e1&role=&admin_id=0&created=2026-01-02&filter_type=") {
            open { ServiceListActivity.startToViewFromHistory(it, "2026-01-02", "m1") }
        }

        signIn("sub_admin", "s1", "a1")
        // For a sub-admin, the expected id carries the signed-in adminId and admin_id carries the
        // userId.
        assertRequest("/getServiceList?id=a1&role=sub_admin&admin_id=s1&created=$today&filter_type=") {
            open { ServiceListActivity.start(it) }
        }

        signIn(null, null, null)
        // With no session, a bare intent with only user_id is expected to ask for that user's list
        // with an empty role.
        assertRequest("/getServiceList?id=u9&role=&admin_id=0&created=$today&filter_type=") {
            open(Intent("admin_added_service").putExtra("user_id", "u9"))
        }
    }

    @Test
    fun onlyAdminsFilterTheList() {
        signIn("sub_admin", "s1", "a1")
        // A null options menu passes too, as the screen having no filter item.
        assertNull(shadowOf(open { ServiceListActivity.start(it) }.get()).optionsMenu?.findItem(R.id.action_filter))

        signIn("admin", "u1", "a1")
        val activity = open { ServiceListActivity.startFromHome(it, null) }.get()
        val menu = shadowOf(activity).optionsMenu
        for ((filter, item) in listOf("Pending" to R.id.pending, "Completed" to R.id.completed, "All" to R.id.all)) {
            // A distinct customer per filter makes each row prove that a fresh load ran.
            response = service(filter, "Open")
            shadowOf(activity).clickMenuItem(item)
            assertTrue(waitUntil { rows(activity) == listOf("$filter | Open") })
            assertEquals(filter, requests.last().requestUrl!!.queryParameter("filter_type"))

            // Reopens the filter menu and checks that the chosen item stays checked.
            shadowOf(activity).clickMenuItem(R.id.action_filter)
            assertTrue(menu.findItem(item).isChecked)
        }
    }

    @Test
    fun upArrowGoesBack() {
        signIn("admin", "u1", "a1")
        val activity = open { ServiceListActivity.startFromHome(it, null) }.get()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun comingBackReloadsTheList() {
        signIn("admin", "u1", "a1")
        val screen = open { ServiceListActivity.startFromHome(it, null) }
        assertTrue(waitUntil { rows(screen.get()) == listOf("Acme | Open") })

        response = service("Acme", "Complaint Closed")
        // Pausing and resuming should trigger a new request that picks up the changed response.
        screen.pause().resume()
        assertTrue(waitUntil { rows(screen.get()) == listOf("Acme | Complaint Closed") })
    }

    @Test
    fun failedLoadShowsRetryRowThatLoadsAgain() {
        signIn("admin", "u1", "a1")
        // Holding the dispatcher keeps the first load running, so its spinner row can be seen
        // before it fails.
        gate = CountDownLatch(1)
        response = MockResponse().setResponseCode(500)
        val activity = open { ServiceListActivity.startFromHome(it, null) }.get()
        assertTrue(waitUntil { rows(activity) == listOf("Loading...") })

        gate.countDown()
        assertTrue(waitUntil { rows(activity) == listOf("HTTP 500 Server Error | Retry") })

        response = service("Acme", "Open")
        // The gate is already open, so the retry load returns the new response at once.
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertTrue(waitUntil { rows(activity) == listOf("Acme | Open") })
    }
}
