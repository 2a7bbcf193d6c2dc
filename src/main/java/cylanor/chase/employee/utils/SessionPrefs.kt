package cylanor.chase.employee.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in session, as sign-in writes it to the app's SharedPreferences: the role
 * ("admin", "sub_admin" or "employee"), the user's id and the id of the admin they belong to.
 */
class SessionPrefs private constructor(private val prefs: SharedPreferences) {

    val isAdmin: Boolean
        get() = prefs.getString(KEY_ROLE, null) == "admin"

    val isSubAdmin: Boolean
        get() = prefs.getString(KEY_ROLE, null) == "sub_admin"

    val isEmployee: Boolean
        get() = prefs.getString(KEY_ROLE, null) == "employee"

    val userId: String?
        get() = prefs.getString(KEY_USER_ID, null)

    val adminId: String?
        get() = prefs.getString(KEY_ADMIN_ID, null)

    companion object {
        const val PREFS_NAME = "session"
        const val KEY_ROLE = "role"
        const val KEY_USER_ID = "user_id"
        const val KEY_ADMIN_ID = "admin_id"

        private var instance: SessionPrefs? = null

        fun init(context: Context) {
            instance = SessionPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun getInstance(): SessionPrefs = instance!!
    }
}
