package kotlinx.android.synthetic.main.activity_service_list

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cylanor.chase.employee.R

// The views of activity_service_list, as the Kotlin Android Extensions plugin would give them.

val Activity.recyclerView: RecyclerView?
    get() = findViewById(R.id.recyclerView)

val Activity.refreshLayout: SwipeRefreshLayout?
    get() = findViewById(R.id.refreshLayout)
