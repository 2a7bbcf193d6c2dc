package cylanor.chase.employee

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import cylanor.chase.employee.ScreenDriver.open
import cylanor.chase.employee.ScreenDriver.rows
import cylanor.chase.employee.ScreenDriver.signIn
import cylanor.chase.employee.ScreenDriver.waitUntil
import cylanor.chase.employee.activities.ServiceListActivity
import cylanor.chase.employee.api.APIService

@RunWith(RobolectricTestRunner::class)
class ServiceListActivityTest {

    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile
    private var response = MockResponse().setBody(
            """[{"service_id":"1","customer_name":"Acme","complaint_status":"Open"}]""")

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return response
            }
        }
        server.start()
        APIService.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun lastQuery(name: String) = requests.last().requestUrl!!.queryParameter(name)

    @Test
    fun adminOpenedFromHomeSeesTodaysServices() {
        signIn("admin", "u1", "a1")
        val activity = open { ServiceListActivity.startFromHome(it, null) }.get()

        assertTrue(waitUntil { rows(activity) == listOf("Acme | Open") })
        assertEquals("/getServiceList", requests.last().requestUrl!!.encodedPath())
        assertEquals("u1", lastQuery("id"))
        assertEquals("admin", lastQuery("role"))
        assertEquals("0", lastQuery("admin_id"))
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), lastQuery("created"))
    }
}
