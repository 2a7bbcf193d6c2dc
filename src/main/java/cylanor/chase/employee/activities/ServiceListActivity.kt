/*
 * Shows a paged list of service records, choosing whose records, which role and which day to load
 * from the launching intent and the session role. onCreate reads the intent extras, prepares the
 * RecyclerView and date formatter, then servicePagination resolves the request parameters, asks
 * ServicesViewModel for the list and binds its LiveData of pages and network state to a
 * ServiceAdapter. The options menu, inflated only for admins, offers All, Pending and Completed
 * filters. Each filter choice invalidates the current data, rebuilds the same parameters and
 * re-requests with that filter. onResume also invalidates, so the list reloads whenever the screen
 * returns to the foreground.
 */
package cylanor.chase.employee.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_service_list.*

import cylanor.chase.employee.R
import cylanor.chase.employee.adpaters.ServiceAdapter
import cylanor.chase.employee.api.APIService
import cylanor.chase.employee.models.ServiceModel
import cylanor.chase.employee.utils.SessionPrefs
import cylanor.chase.employee.viewmodels.ServicesViewModel

class ServiceListActivity : AppCompatActivity() {

    private val TAG = "SalesListActivity"
    /**
     * Holds the "model" extra; for admins and sub-admins a non-null value replaces the session id
     * as the list owner and clears the role.
     */
    internal var model: String? = null
    /**
     * Holds the "created" extra as a yyyy-MM-dd day; when null, every request falls back to
     * today's date.
     */
    internal var createdDate: String? = null
    /**
     * Read from the "user_id" extra; used as the list id only when no session role flag is set and
     * the action is "admin_added_service".
     */
    internal var user_id: String? = null
    internal var empId: String? = null
    internal var id: String? = null
    internal var serviceAdapter: ServiceAdapter? = null
    var servicesViewModel: ServicesViewModel? = null
    internal var simpleDateFormat: SimpleDateFormat? = null

    /**
     * Holds the intent action, compared case-insensitively with "admin_added_service" and exactly
     * with ACTION_FROM_HISTORY, and also passed to the view model and adapter.
     */
    internal var action: String? = null
    private val originalList = ArrayList<ServiceModel>()
    /**
     * Starts empty, so the first request carries no filter; the menu later sets it to "All",
     * "Pending" or "Completed".
     */
    private var filterType = ""
    private var menu: Menu? = null
    /**
     * Position of the checked entry in the filter submenu: 0 for All, 1 for Pending, 2 for
     * Completed, as set by onOptionsItemSelected.
     */
    private var menuIndex = 0

    companion object {

        /**
         * Passes only the "model" extra with no action, so the list is for that model on today's
         * date.
         */
        fun startFromHome(context: Context, model: String?) {
            val intent = Intent(context, ServiceListActivity::class.java)
            intent.putExtra("model", model)
            context.startActivity(intent)
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, ServiceListActivity::class.java))
        }

        /**
         * Intent action marking a launch from history; for employees it makes getServiceList call
         * the filtered getServiceList endpoint instead of getEmployeeServiceList.
         */
        const val ACTION_FROM_HISTORY = "cylanor.my.employee.tracker.activities.ServiceTeamActivity.fromHistoryService"

        /**
         * Sets the history action plus a "created" day, so the list shows that day rather than
         * today.
         */
        fun startToViewFromHistory(context: Context, created: String?, model: String?) {
            val intent = Intent(context, ServiceListActivity::class.java)
            intent.action = ACTION_FROM_HISTORY
            intent.putExtra("created", created)
            intent.putExtra("model", model)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_list)
        model = intent.getStringExtra("model")
        createdDate = intent.getStringExtra("created")
        user_id = intent.getStringExtra("user_id")
        empId = intent.getStringExtra("id")
        action = intent.action

        if (model != null && id == null) {
            id = model
        }
        // The layout manager is set here, before servicePagination attaches the adapter at the end
        // of its setup.
        recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.setHasFixedSize(true)

        // Must be created before servicePagination, which uses it to fill in today's date when no
        // "created" extra was given.
        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        servicePagination()
        title = "Service List"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Disables the swipe gesture, so reloads come only from the retry row, the filter menu and
        // onResume.
        refreshLayout?.isEnabled = false
    }

    /**
     * Builds the request parameters, starts the paged load in the view model and wires its output
     * into a new adapter; called once from onCreate.
     */
    private fun servicePagination() {
        // Resolves whose list to load. An admin with model "42" gets "42", and an admin without a
        // model gets the session userId. A sub-admin without a model gets the session adminId. An
        // employee always gets their own userId, whatever the extras say. With no role flag, the
        // "admin_added_service" action uses the user_id extra; otherwise empId is used, falling
        // back to the session userId.
        val id: String? = if (SessionPrefs.getInstance().isAdmin) {
            model ?: SessionPrefs.getInstance().userId
        } else if (SessionPrefs.getInstance().isSubAdmin) {
            model ?: SessionPrefs.getInstance().adminId
        } else if (SessionPrefs.getInstance().isEmployee) {
            SessionPrefs.getInstance().userId
        } else if ("admin_added_service".equals(action, true)) {
            user_id
        } else {
            empId ?: SessionPrefs.getInstance().userId
        }
        val role: String
        val adminId: String

        // Only an admin or sub-admin opened without a model sends a non-empty role; a sub-admin in
        // that case sends their own userId as adminId, and the !! throws if it is null. Every
        // other case sends role "" and adminId "0".
        if (SessionPrefs.getInstance().isAdmin) {
            role = if (model == null) "admin" else ""
            adminId = "0"
        } else if (SessionPrefs.getInstance().isSubAdmin) {
            if (model == null) {
                role = "sub_admin"
                adminId = SessionPrefs.getInstance().userId!!
            } else {
                role = ""
                adminId = "0"
            }
        } else if (SessionPrefs.getInstance().isEmployee) {
            role = ""
            adminId = "0"
        } else if ("admin_added_service".equals(action, true)) {
            role = ""
            adminId = "0"
        } else {
            role = ""
            adminId = "0"
            if (empId == null) {
            }
        }

        var created = createdDate
        if (created == null) created = simpleDateFormat?.format(Date())
        // ViewModelProvider scoped to this activity returns the same ServicesViewModel across
        // configuration changes.
        servicesViewModel = ViewModelProvider(this).get(ServicesViewModel::class.java)
        servicesViewModel?.getServicesList(id, role, adminId, created, action, filterType)

        // Tapping the retry row reloads the paged list
        serviceAdapter = ServiceAdapter(this, action, { view: View, position: Int ->
            Log.d(TAG, "Position $position")
            servicesViewModel?.retry()
        })
        // Observing with this activity as lifecycle owner delivers pages only while it is started;
        // submitList hands each new paged list to the adapter.
        servicesViewModel?.getServiceModel()?.observe(this, Observer {
            Log.d(TAG, "onCreate() called with: pagedList = [${it.size}]")
            serviceAdapter?.submitList(it)
        })

        // Each network state change is forwarded to the adapter, which receives the retry callback
        // defined above.
        servicesViewModel?.getNetworkState()?.observe(this, Observer {
            serviceAdapter?.setNetworkState(it)
            Log.d(TAG, "Network State Change $it")
        })
        // The adapter is attached only after both observers are registered.
        recyclerView?.adapter = serviceAdapter
    }

    /**
     * Computes the same date, role, adminId and id as servicePagination, then turns on the refresh
     * spinner and issues a direct API call. Employees opened from history use the filtered
     * getServiceList. Other employees use getEmployeeServiceList with only their userId, ignoring
     * role, date and filter. Everyone else uses getServiceList.
     */
    private fun getServiceList() {
        var created = createdDate
        if (created == null) created = simpleDateFormat?.format(Date())
        val role: String
        val adminId: String

        if (SessionPrefs.getInstance().isAdmin) {
            if (model == null) {
                adminId = "0"
                role = "admin"
            } else {
                adminId = "0"
                role = ""
            }
        } else if (SessionPrefs.getInstance().isSubAdmin) {
            if (model == null) {
                adminId = SessionPrefs.getInstance().userId!!
                role = "sub_admin"
            } else {
                adminId = "0"
                role = ""
            }
        } else if (SessionPrefs.getInstance().isEmployee) {
            role = ""
            adminId = "0"
        } else if ("admin_added_service".equals(action, true)) {
            role = ""
            adminId = "0"
        } else {
            role = ""
            adminId = "0"
            if (empId == null) {
            }
        }
        val id: String? = if (SessionPrefs.getInstance().isAdmin) {
            model ?: SessionPrefs.getInstance().userId
        } else if (SessionPrefs.getInstance().isSubAdmin) {
            model ?: SessionPrefs.getInstance().adminId
        } else if (SessionPrefs.getInstance().isEmployee) {
            SessionPrefs.getInstance().userId
        } else if ("admin_added_service".equals(action, true)) {
            user_id
        } else {
            empId ?: SessionPrefs.getInstance().userId
        }
        refreshLayout?.isRefreshing = true

        // subscribeOn(Schedulers.io()) runs the request off the main thread, and
        // observeOn(AndroidSchedulers.mainThread()) delivers its result on the UI thread.
        val getListServices = if (SessionPrefs.getInstance().isEmployee) {
            if (action == ACTION_FROM_HISTORY) {
                APIService.getEmployeeApi().getServiceList(
                        id, role, adminId, created, filterType)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
            } else {
                APIService.getEmployeeApi().getEmployeeServiceList(SessionPrefs.getInstance()
                        .userId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
            }
        } else {
            APIService.getEmployeeApi().getServiceList(
                    id, role, adminId, created, filterType)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
        }
        getListServices.subscribe()

    }

    /**
     * Only admins get the filter menu; the Menu is kept so the filter branch of
     * onOptionsItemSelected can restore the checked entry later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (SessionPrefs.getInstance().isAdmin) {
            menuInflater.inflate(R.menu.menu_service_list, menu)
            this.menu = menu
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles Up navigation and the three filter choices. Each filter branch invalidates the
     * current data, records the filter and its menu index, recomputes id, role, adminId and date
     * exactly as servicePagination does, and asks the view model for a new list.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var created: String?
        var id: String?
        var role: String
        var adminId: String

        val itemId = item.itemId
        // This branch does not return, so control continues through the remaining checks and ends
        // at the final return true.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Tapping the filter icon re-checks the remembered entry before the submenu shows,
        // reaching it through the first top-level item; the -1 guard skips this when no index is
        // recorded.
        if (itemId == R.id.action_filter) {
            if (menuIndex != -1) {
                menu?.getItem(0)?.subMenu?.getItem(menuIndex)?.isChecked = true
            }
            return true
        }
        // Selecting All resets the filter to "All" and index 0, then reloads.
        if (itemId == R.id.all) {
            servicesViewModel?.invalidate()
            menuIndex = 0
            filterType = "All"


            id = if (SessionPrefs.getInstance().isAdmin) {
                model ?: SessionPrefs.getInstance().userId
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                model ?: SessionPrefs.getInstance().adminId
            } else if (SessionPrefs.getInstance().isEmployee) {
                SessionPrefs.getInstance().userId
            } else if ("admin_added_service".equals(action, true)) {
                user_id
            } else {
                empId ?: SessionPrefs.getInstance().userId
            }

            if (SessionPrefs.getInstance().isAdmin) {
                if (model == null) {
                    adminId = "0"
                    role = "admin"
                } else {
                    adminId = "0"
                    role = ""
                }
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                if (model == null) {
                    adminId = SessionPrefs.getInstance().userId!!
                    role = "sub_admin"
                } else {
                    adminId = "0"
                    role = ""
                }
            } else if (SessionPrefs.getInstance().isEmployee) {
                role = ""
                adminId = "0"
            } else if ("admin_added_service".equals(action, true)) {
                role = ""
                adminId = "0"
            } else {
                role = ""
                adminId = "0"
                if (empId == null) {
                }
            }

            created = createdDate
            if (created == null) created = simpleDateFormat?.format(Date())

            servicesViewModel?.getServicesList(id, role, adminId, created, action, "All")
        }

        // Selecting Pending sets filter "Pending" and index 1, then reloads with the same
        // parameters.
        if (itemId == R.id.pending) {
            servicesViewModel?.invalidate()
            menuIndex = 1
            filterType = "Pending"

            val role: String
            val adminId: String
            id = if (SessionPrefs.getInstance().isAdmin) {
                model ?: SessionPrefs.getInstance().userId
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                model ?: SessionPrefs.getInstance().adminId
            } else if (SessionPrefs.getInstance().isEmployee) {
                SessionPrefs.getInstance().userId
            } else if ("admin_added_service".equals(action, true)) {
                user_id
            } else {
                empId ?: SessionPrefs.getInstance().userId
            }

            if (SessionPrefs.getInstance().isAdmin) {
                if (model == null) {
                    adminId = "0"
                    role = "admin"
                } else {
                    adminId = "0"
                    role = ""
                }
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                if (model == null) {
                    adminId = SessionPrefs.getInstance().userId!!
                    role = "sub_admin"
                } else {
                    adminId = "0"
                    role = ""
                }
            } else if (SessionPrefs.getInstance().isEmployee) {
                role = ""
                adminId = "0"
            } else if ("admin_added_service".equals(action, true)) {
                role = ""
                adminId = "0"
            } else {
                role = ""
                adminId = "0"
                if (empId == null) {
                }
            }

            created = createdDate
            if (created == null) created = simpleDateFormat?.format(Date())

            servicesViewModel?.getServicesList(id, role, adminId, created, action, "Pending")
        }

        // Selecting Completed sets filter "Completed" and index 2, then reloads.
        if (itemId == R.id.completed) {
            servicesViewModel?.invalidate()
            menuIndex = 2
            filterType = "Completed"

            val role: String
            val adminId: String
            id = if (SessionPrefs.getInstance().isAdmin) {
                model ?: SessionPrefs.getInstance().userId
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                model ?: SessionPrefs.getInstance().adminId
            } else if (SessionPrefs.getInstance().isEmployee) {
                SessionPrefs.getInstance().userId
            } else if ("admin_added_service".equals(action, true)) {
                user_id
            } else {
                empId ?: SessionPrefs.getInstance().userId
            }

            // The model test is written the other way round here, but the outcomes match the other
            // branches: without a model an admin sends role "admin" and a sub-admin sends role
            // "sub_admin".
            if (SessionPrefs.getInstance().isAdmin) {
                if (model != null) {
                    adminId = "0"
                    role = ""
                } else {
                    adminId = "0"
                    role = "admin"
                }
            } else if (SessionPrefs.getInstance().isSubAdmin) {
                if (model != null) {
                    adminId = "0"
                    role = ""
                } else {
                    adminId = SessionPrefs.getInstance().userId!!
                    role = "sub_admin"
                }
            } else if (SessionPrefs.getInstance().isEmployee) {
                role = ""
                adminId = "0"
            } else if ("admin_added_service".equals(action, true)) {
                role = ""
                adminId = "0"
            } else {
                role = ""
                adminId = "0"
                if (empId == null) {
                }
            }

            created = createdDate
            if (created == null) created = simpleDateFormat?.format(Date())

            servicesViewModel?.getServicesList(id, role, adminId, created, action, "Completed")
        }
        return true
    }

    /**
     * Builds a status-filtered copy of originalList. For "pending", a record passes when
     * service_pending_approved is "0", or when it is "1" and complaint_status is not "Complaint
     * Closed". For "completed", only records with complaint_status "Complaint Closed" pass; any
     * other filterType keeps every record.
     */
    private fun filter() {
        val list = originalList.filter {
            when (filterType) {
                "pending" -> it.service_pending_approved == "0" ||
                        (it.service_pending_approved == "1" && it.complaint_status != "Complaint Closed")
                "completed" -> it.complaint_status == "Complaint Closed"
                else -> true
            }
        }
    }

    /**
     * Invalidating on every resume makes the paged list reload each time the screen becomes
     * visible again; on the first launch the view model already exists because onCreate has run.
     */
    override fun onResume() {
        super.onResume()
        servicesViewModel?.invalidate()
    }
}
