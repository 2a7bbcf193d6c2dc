package cylanor.chase.employee.models

/**
 * One service as the server sends it; the field names are its JSON keys.
 */
data class ServiceModel(
        var service_id: String? = null,
        var customer_name: String? = null,
        var complaint_status: String? = null,
        var service_pending_approved: String? = null
)
