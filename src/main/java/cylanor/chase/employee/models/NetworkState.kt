package cylanor.chase.employee.models

/**
 * The state of a list load: running, done, or failed with its message.
 */
data class NetworkState(val status: Status, val msg: String? = null) {

    enum class Status { RUNNING, SUCCESS, FAILED }

    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
