/*
 * Shared helpers for an Android driver app that hosts a Flutter UI: many methods take a
 * MethodChannel.Result and answer a Flutter call, while the rest wrap system services such as
 * notifications, alarms, permissions, location, the keyguard and vibration. The location path
 * starts in getCurrentLocation, which picks the Play services fused client or the plain
 * LocationManager. Only the fused path passes fixes to updateLocation, which writes heading and
 * speed into MobileStatus and coordinates into KeysManager. createAlarmManager,
 * isAlarmManagerRuning and cancelAlarm all build the same broadcast PendingIntent (AlarmReceiver
 * plus Keys.RECEIVE_BROADCAST_CHANNEL), so the three stay in step only while that identity matches
 * in each.
 */
package com.garberel.rioapp.driver.utils

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.garberel.rioapp.driver.MainActivity
import com.garberel.rioapp.driver.broadcasts.AlarmReceiver
import com.garberel.rioapp.driver.enums.ConnectivityType
import com.garberel.rioapp.driver.enums.TypeProvider
import com.garberel.rioapp.driver.pojo.LocationDTO
import com.garberel.rioapp.driver.pojo.ProviderStatusPJO
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

object Utility {
    /**
     * Log tag taken from the object's simple class name, used by most log calls here.
     */
    private var TAG: String = Utility::class.java.simpleName


    const val LOCATION_CHECK_ENABLE_REQUEST = 2456
    const val IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002

    /**
     * Metodo para verificar el estatus de un servicio
     */
    fun isServiceRunning(serviceClass: String, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name, so serviceClass must be a full name and not a
        // simple one. Since API 26 getRunningServices lists only the caller's own services, so
        // this can only detect this app's services.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Metodo para crear crear una notificaciòn
     */
    fun createNotification(context: Context, text: String, isForeground: Boolean = true, idNotification: Int = Keys.NOTIFICATION_ID): Notification {
        val intentOpenApp = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent that opens MainActivity.
        val pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(context, Keys.NOTIFICATION_CHANEL_OPEN_APP)
        val largeIcon = BitmapFactory.decodeResource(context.resources, Keys.ICON_RESOURCE)
        notification
                .setContentTitle(Keys.COMPANY_NAME_DISPLAY)
                .setContentText(text)
                .setOngoing(isForeground)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(Keys.ICON_RESOURCE)
                .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntentOpenApp)
                .setTicker(text)

        val notificationGenerated = notification.build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a notification needs an existing channel, so the channel is created here
        // before notify runs. It is created only when missing, because the importance of an
        // existing channel cannot be changed afterwards.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(Keys.NOTIFICATION_CHANEL_OPEN_APP, Keys.COMPANY_NAME_DISPLAY, importance)
            val notificationChannel = notificationManager.getNotificationChannel(Keys.NOTIFICATION_CHANEL_OPEN_APP)
            if (notificationChannel == null) {
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        // Posting again with the same idNotification replaces the earlier notification. The same
        // built object is also returned to the caller.
        notificationManager.notify(idNotification, notificationGenerated)
        return notificationGenerated
    }


    /**
     * Metodo para actualizar la posicion del dispositivo
     */

    fun updateLocation(context: Context, location: Location?) {
        if (location == null)
            return

        try {
            // Heading and speed are stored before the zero-coordinate check, so a fix with
            // latitude 0.0 and longitude -58.4 still updates them but saves no coordinates.
            MobileStatus.heading = location.bearing.toDouble()
            MobileStatus.speed = location.speed.toDouble()

            if (location.latitude == 0.0 || location.longitude == 0.0)
                return

            // The KeysManager preferences are set up lazily so the setters below have storage even
            // when this runs before anything else has given KeysManager a context.
            if (KeysManager.isSharedPreferencesNull())
                KeysManager.SetSharedPreferencesContext(context)

            // The double is narrowed to a float through its decimal text. Near 34 degrees a float
            // step is about 4e-6 degrees, so stored coordinates lose precision beyond roughly the
            // sixth decimal place.
            KeysManager.SetLatitud(location.latitude.toString().toFloat())
            KeysManager.SetLongitud(location.longitude.toString().toFloat())

        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString());
        }
    }

    /**
     * Metodo para crear levantar una alarma
     */

    fun createAlarmManager(context: Context) {
        Log.d(TAG, "createAlarmManager")

        // Returns early when a matching PendingIntent already exists, so repeated calls do not
        // stack alarms.
        if (isAlarmManagerRuning(context)) {
            return
        }

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        // With flags 0 an existing matching PendingIntent is reused. Its identity is the request
        // code plus an Intent aimed at AlarmReceiver, and the other alarm methods rely on that
        // identity.
        val pendingIntent = PendingIntent.getBroadcast(context, Keys.RECEIVE_BROADCAST_CHANNEL, alarmIntent, 0)

        // Fires first immediately and then roughly every 120000 ms, which is 2 minutes. The timing
        // is inexact, so the system may batch deliveries, and the elapsed-realtime wakeup type
        // wakes the device for them.
        alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                120000L,
                pendingIntent
        )
    }

    fun isAlarmManagerRuning(context: Context): Boolean {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one, so true means a
        // matching PendingIntent exists. It does not confirm that an alarm is still pending.
        return PendingIntent.getBroadcast(
                context,
                Keys.RECEIVE_BROADCAST_CHANNEL,
                Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE
        ) != null

    }


    fun cancelAlarm(context: Context) {
        Log.d(TAG, "cancelAlarm")
        val pendingIntent = PendingIntent.getBroadcast(
                context, Keys.RECEIVE_BROADCAST_CHANNEL, Intent(context, AlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE
        )
        // Cancelling the PendingIntent stops it from firing, and later NO_CREATE lookups return
        // null, so createAlarmManager can schedule again. Nothing happens if no match exists.
        pendingIntent?.cancel()
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        try {
            // Below API 23 permissions are granted at install, so only newer versions query the
            // runtime state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissionCheck = ContextCompat.checkSelfPermission(context, permission)
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                    return false
            }

            return true
        } catch (ex: Exception) {
            // After an exception the method still falls through to return true.
            Log.e(TAG,"addPermission:"+ ex.message)
        }

        return true

    }

    fun getCodeArea(result: MethodChannel.Result) {
        // Answers the Flutter call with the stored area rendered as text.
        result.success(KeysManager.GetArea().toString())
    }


    fun isDeviceLocked(context: Context): Boolean {
        var isLocked = false
        try {
            // First we check the locked state
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Any exception from the system services leaves isLocked at its initial false.
            isLocked = if (keyguardManager.isKeyguardLocked) {
                true
            } else {
                //If password is not set in the settings, isKeyguardLocked returns false,
                //so the device counts as locked while the screen is off
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                powerManager.isInteractive.not()
            }
        } catch (e: Exception) {
        }
        return isLocked
    }

    fun unlockScreen(window: Window, activity: Activity) {
        try {
            // O_MR1 is where setShowWhenLocked and setTurnScreenOn exist; older versions need the
            // window flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true)
                activity.setTurnScreenOn(true)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        } catch (ex: Exception) {
            // The log tag here is a fixed string, not TAG, and the exception is also reported to
            // Crashlytics.
            Log.e("DashboardList", "unlockScreen: " + ex.message)

            Crashlytics.logException(ex)
        }

    }

    fun isGooglePlayAvailable(context: Context): Boolean {
        val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        // Only ConnectionResult.SUCCESS counts, so states such as "update required" are treated as
        // unavailable.
        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    fun isLocationEnable(context: Context): Boolean {
        var gpsEnabled = false

        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked. A device with only network location enabled
            // reports false, as does any exception.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        return gpsEnabled
    }

    fun networkStatusProvider(context: Context): ProviderStatusPJO {
        // Both flags are derived from one status value, so at most one is true. A status that
        // matches neither type, such as no connection, leaves both false.
        val connectionStatus = NetworkUtil.getConnectivityStatus(context)
        val statusWifi = connectionStatus == ConnectivityType.TYPE_WIFI.status
        val statusMobile = connectionStatus == ConnectivityType.TYPE_MOBILE.status
        val providerStatus = ProviderStatusPJO()
        providerStatus.type = TypeProvider.NETWORK_PROVIDER.toString()
        providerStatus.statusMobile = statusMobile
        providerStatus.statusWifi = statusWifi
        return providerStatus
    }

    /**
     * Overload for Flutter: builds the same ProviderStatusPJO and answers with its JSON
     * serialization.
     */
    fun networkStatusProvider(context: Context, result: MethodChannel.Result) {
        result.success(
                JSONObjectMapper.serialize(
                        networkStatusProvider(context)
                )
        )
    }

    fun shareContent(context: Activity, content: String?, title: String?) {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            // The title is used both as the subject extra and as the chooser heading, and the
            // chooser is started from the given activity.
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            sendIntent.putExtra(Intent.EXTRA_TEXT, content)
            ContextCompat.startActivity(context, Intent.createChooser(sendIntent, title), null)
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }


    fun getCurrentLocation(context: Context, result: MethodChannel.Result) {
        // Play services availability alone picks the source, and each branch answers result
        // itself.
        if (isGooglePlayAvailable(context))
            getLastLocationByGoogleService(context, result)
        else
            getLastLocation(context, result)
    }

    private fun getLastLocation(context: Context, result: MethodChannel.Result) {
        val locationDTO = LocationDTO()
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The empty DTO is returned only when neither fine nor coarse permission is granted.
            // With coarse alone the code still goes on to read the GPS provider.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result.success(
                        JSONObjectMapper.serialize(
                                locationDTO
                        )
                )
            } else {
                // When there is no cached GPS fix the null value fails this non-null typed
                // assignment, and the catch below answers instead.
                val lastLocation: Location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                locationDTO.latitude = lastLocation.latitude
                locationDTO.longitude = lastLocation.longitude
                result.success(
                        JSONObjectMapper.serialize(
                                locationDTO
                        )
                )
            }
        } catch (ex: Exception) {
            // Every failure still answers with success and the untouched DTO, so Flutter receives
            // the same shape it gets when no position is known.
            result.success(
                    JSONObjectMapper.serialize(
                            locationDTO
                    )
            )

        }
    }


    private fun getLastLocationByGoogleService(context: Context, result: MethodChannel.Result) {
        val locationDTO = LocationDTO()
        try {
            val fusedLocationProviderClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result.success(
                        JSONObjectMapper.serialize(
                                locationDTO
                        )
                )
            } else {

                // lastLocation is asynchronous, so this method returns before the answer. The
                // answer is sent later from whichever listener the task completes with.
                fusedLocationProviderClient.lastLocation
                        ?.addOnSuccessListener(object : OnSuccessListener<Location?> {
                            override fun onSuccess(location: Location?) {
                                // Only this fused path feeds updateLocation, so MobileStatus and
                                // KeysManager are refreshed as a side effect of the Flutter
                                // request. A null location is ignored there and leaves the DTO at
                                // its defaults.
                                updateLocation(context, location)
                                if (location != null) {
                                    locationDTO.latitude = location.latitude
                                    locationDTO.longitude = location.longitude
                                }
                                result.success(
                                        JSONObjectMapper.serialize(
                                                locationDTO
                                        )
                                )
                            }
                        }
                        )
                        ?.addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(exception: Exception) {
                                result.success(
                                        JSONObjectMapper.serialize(
                                                locationDTO
                                        )
                                )
                            }
                        }
                        )
            }
        } catch (ex: Exception) {
            result.success(
                    JSONObjectMapper.serialize(
                            locationDTO
                    )
            )
        }
    }

    fun navigateMaps(methodCall: MethodCall, result: MethodChannel.Result, context: Context) {
        // The argument keys are "map", "latitud" and "longitud". The map text must equal an enum
        // constant name exactly, or valueOf throws. A missing argument throws at the !! operators,
        // and with no catch here result.success is then never called.
        val mapFromString = methodCall.argument<String>("map")
        val latitude = methodCall.argument<Double>("latitud")
        val longitude = methodCall.argument<Double>("longitud")
        NavigationMaps.launch(
                NavigationMaps.Companion.Maps.valueOf(mapFromString!!),
                context,
                latitude!!,
                longitude!!
        )
        result.success("ok")

    }

    fun vibrateService(context: Context, methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            // The time is in milliseconds. A missing value throws at the !! operator, the catch
            // logs it, and the call still answers "ok" without vibrating.
            val timeVibrate = methodCall.argument<Int>("time")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(timeVibrate!!.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(timeVibrate!!.toLong())
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
        result.success("ok")
    }

    fun setInitBoot(methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            val isInitBoot = methodCall.argument<Boolean>("value")
            // A missing value is caught the same way, leaving the stored flag unchanged while
            // still answering "ok".
            KeysManager.SetInitBoot(isInitBoot!!)
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
        result.success("ok")
    }


    fun launchApp(context: Context, methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            val appPackage = methodCall.argument<String>("app")
            val pm = context.applicationContext.packageManager
            // When the package has no launch intent, the code falls back to a market URI for that
            // package id. If no app handles that URI, startActivity throws and the catch records
            // it.
            var intent = pm.getLaunchIntentForPackage(appPackage!!)
            if (intent == null) {
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=" + appPackage)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ContextCompat.startActivity(context, intent, null);
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
        // Answers "Ok" whether or not an activity started.
        result.success("Ok")
    }

    fun showToast(context: Context, methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            val message = methodCall.argument<String>("message")
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
        result.success("Ok")
    }

    /*
   Solución bug de googleMaps
    */
    fun bugFixGoogleMaps(context: Context){
        try {
            Log.d(TAG,"bugFixGoogleMaps")
            // A private preferences file holds a "fixed" marker, so the three cached map files
            // below are deleted at most once per install, or again after app data is cleared.
            val settingsFix = context.getSharedPreferences(
                    "google_bug_154855417",
                    Context.MODE_PRIVATE
            )
            if (!settingsFix.contains("fixed")) {
                val corruptedZoomTables = File(context.filesDir, "ZoomTables.data")
                val corruptedSavedClientParameters = File(context.filesDir, "SavedClientParameters.data.cs")
                val corruptedSParams = File(context.filesDir, "DATA_ServerControlledParametersManager.data.v1." + context.packageName)
                // File.delete returns false for files that do not exist, and those results are
                // ignored, so absent files do not stop the marker from being written.
                corruptedZoomTables.delete()
                corruptedSavedClientParameters.delete()
                corruptedSParams.delete()
                settingsFix.edit().putBoolean("fixed", true).apply()
            }

            Log.d(TAG,"bugFixGoogleMaps : OK")
        } catch (e: Exception) {
            Log.e(TAG,e.message)
            Crashlytics.log(Log.ERROR,TAG,e.message)
        }
    }

    /**
     * Maps numeric status codes to status names: 0 gives DISPONIBLE, 7 gives SUSPENDIDO, 1 or 6
     * gives EN_SERVICIO_ASIGNADO, and 2 to 5 or 8 gives NO_DISPONIBLE. For example, 4 falls in the
     * 2..5 range and yields NO_DISPONIBLE, while any other value such as 9 or -1 returns null.
     */
    fun getStatus(statusPos: Int): String? {
        var status: String? = null
        if (statusPos == 0)
            status = "DISPONIBLE"
        else if (statusPos == 7)
            status = "SUSPENDIDO"
        else if (statusPos == 1 || statusPos == 6)
            status = "EN_SERVICIO_ASIGNADO"
        else if ((statusPos in 2..5) || statusPos == 8)
            status = "NO_DISPONIBLE"
        return status
    }
}
