package cylanor.chase.employee.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList

import io.reactivex.Single

import cylanor.chase.employee.activities.ServiceListActivity
import cylanor.chase.employee.api.APIService
import cylanor.chase.employee.models.NetworkState
import cylanor.chase.employee.models.ServiceModel
import cylanor.chase.employee.utils.SessionPrefs

class ServicesViewModel : ViewModel() {

    private val networkState = MutableLiveData<NetworkState>()
    @Volatile
    private lateinit var call: () -> Single<List<ServiceModel>>
    @Volatile
    private var dataSource: DataSource<*, *>? = null

    /**
     * Each data source made by the factory loads with the newest arguments of getServicesList.
     * Making one and setting new arguments lock this model, so a source made with the old
     * arguments is always the one that getServicesList invalidates.
     */
    private val serviceModel: LiveData<PagedList<ServiceModel>> = LivePagedListBuilder(
            object : DataSource.Factory<Int, ServiceModel>() {
                override fun create(): DataSource<Int, ServiceModel> =
                        synchronized(this@ServicesViewModel) {
                            ServiceDataSource(call, networkState).also { dataSource = it }
                        }
            }, PAGE_SIZE).build()

    /**
     * Sets what the list requests and reloads it. A signed-in employee gets their own services
     * unless the screen was opened from history, which asks for that date's list like everyone
     * else.
     */
    @Synchronized
    fun getServicesList(id: String?, role: String?, adminId: String?, created: String?,
                        action: String?, filterType: String?) {
        call = if (SessionPrefs.getInstance().isEmployee &&
                action != ServiceListActivity.ACTION_FROM_HISTORY) {
            { APIService.getEmployeeApi().getEmployeeServiceList(SessionPrefs.getInstance().userId) }
        } else {
            { APIService.getEmployeeApi().getServiceList(id, role, adminId, created, filterType) }
        }
        invalidate()
    }

    fun getServiceModel(): LiveData<PagedList<ServiceModel>> = serviceModel

    fun getNetworkState(): LiveData<NetworkState> = networkState

    fun retry() = invalidate()

    fun invalidate() {
        dataSource?.invalidate()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}

/**
 * The server has no pages: the first load gives every row.
 */
private class ServiceDataSource(private val call: () -> Single<List<ServiceModel>>,
                                private val networkState: MutableLiveData<NetworkState>)
    : PageKeyedDataSource<Int, ServiceModel>() {

    override fun loadInitial(params: LoadInitialParams<Int>,
                             callback: LoadInitialCallback<Int, ServiceModel>) {
        networkState.postValue(NetworkState.LOADING)
        try {
            callback.onResult(call().blockingGet(), null, null)
            networkState.postValue(NetworkState.LOADED)
        } catch (e: Exception) {
            networkState.postValue(NetworkState.error(e.message))
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ServiceModel>) {}

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ServiceModel>) {}
}
