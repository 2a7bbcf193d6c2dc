/*
 * Sets up the session store when the app process starts, before any screen reads it.
 */
package cylanor.chase.employee

import android.app.Application

import cylanor.chase.employee.utils.SessionPrefs

class EmployeeApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SessionPrefs.init(this)
    }
}
