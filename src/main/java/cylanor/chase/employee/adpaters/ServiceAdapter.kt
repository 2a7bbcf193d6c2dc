/*
 * Shows services as rows with customer name and complaint status, plus one trailing status row
 * whenever networkState is neither null nor LOADED. The screen pushes load states in through
 * setNetworkState, which compares whether the extra row existed before and after the change and
 * tells RecyclerView to insert, remove or redraw just that row. getItemCount, getItemViewType and
 * onBindViewHolder all derive the extra row from the same networkState, so it always sits after
 * the last paged item. A click on the retry button goes to the listener with the button and its
 * current adapter position.
 */
package cylanor.chase.employee.adpaters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import cylanor.chase.employee.R
import cylanor.chase.employee.models.NetworkState
import cylanor.chase.employee.models.ServiceModel

/**
 * The service rows, and one more row after them while a load runs or after it failed.
 */
class ServiceAdapter(private val context: Context, private val action: String?,
                     private val listener: (View, Int) -> Unit)
    : PagedListAdapter<ServiceModel, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Null until the first state arrives; null and LOADED both mean there is no extra row.
     */
    private var networkState: NetworkState? = null

    private fun hasExtraRow() = networkState != null && networkState != NetworkState.LOADED

    /**
     * Example: three services while loading gives four rows, the fourth being the status row.
     */
    override fun getItemCount() = super.getItemCount() + if (hasExtraRow()) 1 else 0

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int) =
            if (hasExtraRow() && position == itemCount - 1) R.layout.item_network_state
            else R.layout.item_service

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
            RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (getItemViewType(position) == R.layout.item_network_state) {
            // A running load shows only the spinner; a failed one hides the spinner and shows the
            // message and the retry button.
            val failed = networkState?.status == NetworkState.Status.FAILED
            view.findViewById<View>(R.id.progressBar)?.visibility = if (failed) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.errorMsg)?.apply {
                visibility = if (failed) View.VISIBLE else View.GONE
                text = networkState?.msg
            }
            view.findViewById<View>(R.id.retryButton)?.apply {
                visibility = if (failed) View.VISIBLE else View.GONE
                // adapterPosition is read when the click happens, so it follows the row if items
                // above it change.
                setOnClickListener { listener(it, holder.adapterPosition) }
            }
        } else {
            val service = getItem(position)
            view.findViewById<TextView>(R.id.customerName)?.text = service?.customer_name
            view.findViewById<TextView>(R.id.complaintStatus)?.text = service?.complaint_status
        }
    }

    /**
     * Example: LOADING to FAILED keeps the extra row, so only that row is redrawn; LOADING to
     * LOADED removes it.
     */
    fun setNetworkState(newNetworkState: NetworkState?) {
        val previousState = networkState
        val hadExtraRow = hasExtraRow()
        networkState = newNetworkState
        val hasExtraRow = hasExtraRow()
        if (hadExtraRow != hasExtraRow) {
            // super.getItemCount() counts only the paged items, which is the index of the extra
            // row both when it is added and when it is removed.
            if (hadExtraRow) notifyItemRemoved(super.getItemCount())
            else notifyItemInserted(super.getItemCount())
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(itemCount - 1)
        }
    }

    companion object {
        /**
         * Rows are matched by service_id and count as unchanged only when every field is equal, so
         * a new complaint_status redraws the row in place.
         */
        private val DIFF = object : DiffUtil.ItemCallback<ServiceModel>() {
            override fun areItemsTheSame(oldItem: ServiceModel, newItem: ServiceModel) =
                    oldItem.service_id == newItem.service_id

            override fun areContentsTheSame(oldItem: ServiceModel, newItem: ServiceModel) =
                    oldItem == newItem
        }
    }
}
