/*
 * Builds the Retrofit client for the server's service-list endpoints, parsing JSON with Gson and
 * returning results as RxJava Singles. getEmployeeApi builds the client on first use and caches
 * it; setting baseUrl drops the cache so the next call builds against the new address.
 */
package cylanor.chase.employee.api

import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import cylanor.chase.employee.models.ServiceModel

interface EmployeeApi {

    /**
     * Retrofit leaves null query arguments out of the URL.
     */
    @GET("getServiceList")
    fun getServiceList(@Query("id") id: String?, @Query("role") role: String?,
                       @Query("admin_id") adminId: String?, @Query("created") created: String?,
                       @Query("filter_type") filterType: String?): Single<List<ServiceModel>>

    @GET("getEmployeeServiceList")
    fun getEmployeeServiceList(@Query("user_id") userId: String?): Single<List<ServiceModel>>
}

object APIService {

    /**
     * The company's server. It defaults to this machine, where the stubs/ server listens.
     */
    var baseUrl = "http://localhost:8080/"
        set(value) {
            field = value
            // Without this, a client built earlier would keep sending requests to the old address.
            employeeApi = null
        }

    private var employeeApi: EmployeeApi? = null

    fun getEmployeeApi(): EmployeeApi = employeeApi ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(EmployeeApi::class.java)
            .also { employeeApi = it }
}
