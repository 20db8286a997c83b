/*
 * Checks off the main thread whether a running process with this package's name has foreground
 * importance, using ActivityManager's list of app processes.
 */
package com.garberel.rioapp.driver.utils

import android.app.ActivityManager
import android.content.Context
import android.os.AsyncTask

/**
 * Its result is whether this app's process is in the foreground.
 */
@Suppress("DEPRECATION")
class ForegroundCheckTask : AsyncTask<Context, Void, Boolean>() {

    override fun doInBackground(vararg params: Context): Boolean {
        val context = params[0].applicationContext
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list, which the system may return, counts as not in the foreground.
        val processes = activityManager.runningAppProcesses ?: return false
        return processes.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
