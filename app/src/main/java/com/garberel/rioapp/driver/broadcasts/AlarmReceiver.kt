/*
 * Reacts to system and alarm broadcasts so the driver app keeps running and connected. Every
 * broadcast first binds KeysManager to shared preferences and triggers a version check. Then a
 * boot broadcast may reopen the main screen, and on devices below API 24 a network change posts
 * the current Wi-Fi/mobile state on the EventBus. Any other action, for an authenticated session,
 * either asks for a QoS resubscription when the last one is stale or restarts MainActivity and
 * MQTTService if the service is not running.
 */
package com.garberel.rioapp.driver.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import com.garberel.rioapp.driver.MainActivity
import com.garberel.rioapp.driver.enums.CommandName
import com.garberel.rioapp.driver.enums.ConnectivityType
import com.garberel.rioapp.driver.enums.TypeProvider
import com.garberel.rioapp.driver.mqtt.MQTTStatusPublish
import com.garberel.rioapp.driver.pojo.ProviderStatusPJO
import com.garberel.rioapp.driver.services.MQTTService
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.NetworkUtil
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics

import java.util.Date

import org.greenrobot.eventbus.EventBus

class AlarmReceiver : BroadcastReceiver() {
    private val TAG = "AlarmReceiver"

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // KeysManager must hold a context before any getter below reads preferences, so this
            // runs first on every broadcast.
            if (KeysManager.isSharedPreferencesNull()){
                KeysManager.SetSharedPreferencesContext(context)
            }
            // Runs for every action; its failures go to Crashlytics and do not stop the branch
            // handling below.
            callVersionValidate()
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                // A null init-boot flag throws here; the outer catch logs it and no activity is
                // started.
                if (KeysManager.GetInitBoot()!!) {
                    val mainIntent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(mainIntent)
                }
            } else if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                // On API 24 and later both network branches do nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    onNetworkProviderChange(context)
                }

            } else if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    onNetworkProviderChange(context)
                }

            } else{
                // Every action not matched above is treated as a periodic tick, and only for an
                // authenticated session.
                if (MobileStatus.authStatus){

                    val className: String = MQTTService::class.java.name
                    if (Utility.isServiceRunning(className,context)) {
                        verifyQosSubscription()
                    } else {
                        val mainIntent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(mainIntent)
                        // From API 26 a background start needs startForegroundService, and the
                        // service is then expected to call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(Intent(context, MQTTService::class.java))
                        } else {
                            context.startService(Intent(context, MQTTService::class.java))
                        }
                    }
                }

            }
        } catch (ex: Exception) {
            // Catches everything so the receiver never crashes; a null message is logged as
            // "null".
            Log.e(TAG, ex.message.toString())
        }
    }

    private fun callVersionValidate() {
        try {
            MQTTStatusPublish.versionValidate()
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }

    private fun onNetworkProviderChange(context: Context) {
        // Status 1 sets only the Wi-Fi flag, 2 only the mobile flag, and 0 leaves both false.
        val status = NetworkUtil.getConnectivityStatus(context)
        notifyNetWorkProviderChange(
            status == ConnectivityType.TYPE_WIFI.status,
            status == ConnectivityType.TYPE_MOBILE.status, context
        )
    }

    private fun notifyNetWorkProviderChange(statusWifi: Boolean, statusMobile: Boolean, context: Context){
        val providerStatus = ProviderStatusPJO()
        providerStatus.type = TypeProvider.NETWORK_PROVIDER.toString()
        providerStatus.statusMobile = statusMobile
        providerStatus.statusWifi = statusWifi
        // Subscribers of ProviderStatusPJO on the default bus receive this; with none registered
        // the event is dropped.
        EventBus.getDefault().post(providerStatus)
    }

    private fun verifyQosSubscription() {
        try {
            val lastTime = KeysManager.GetSRA()
            // GetSRA is read as epoch milliseconds; 90,000 ms ago gives 90 s and posts the
            // command, while 59,999 ms truncates to 59 s and posts nothing.
            val diffInMilliseconds = Date().time - lastTime
            val diffInSeconds = diffInMilliseconds / 1000
            Log.d(TAG, "Seconds: $diffInSeconds" + "s")
            if (diffInSeconds >= 60) {
                // The enum constant itself is the event, so subscribers must accept CommandName.
                EventBus.getDefault().post(CommandName.SUBSCRIPTION_QOS)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "verifyQosSubscription|Error: " + ex.message)
            Crashlytics.logException(ex)
        }
    }
}
