/*
 * Hosts the Flutter UI and bridges it to the native MQTT driver backend in both directions.
 * Flutter calls arrive on a MethodChannel and are dispatched by command name to MQTTCommand,
 * Utility or local handlers. Results from the MQTT side come back as EventBus posts (answers,
 * offers, provider status, lists), which are serialized to JSON and pushed to Flutter through the
 * EventChannel sink. INIT_SERVICE has to come first: it stores the credentials, sends the MQTT
 * login, starts the periodic login check and opens the EventChannel, and until then mEvents is
 * null so events are dropped. A successful login answer starts MQTTService and subscribes to the
 * area's offer broadcast, while logout stops the services and clears the stored keys.
 */
package com.garberel.rioapp.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import com.garberel.rioapp.driver.enums.CommandName
import com.garberel.rioapp.driver.enums.TypeAnswer
import com.garberel.rioapp.driver.enums.TypeProvider
import com.garberel.rioapp.driver.enums.VehicleStatus
import com.garberel.rioapp.driver.mqtt.MQTTClient
import com.garberel.rioapp.driver.mqtt.MQTTCommand
import com.garberel.rioapp.driver.mqtt.MQTTSessionPublish
import com.garberel.rioapp.driver.mqtt.MQTTUtils
import com.garberel.rioapp.driver.pojo.AnswerPJO
import com.garberel.rioapp.driver.pojo.OfferPJO
import com.garberel.rioapp.driver.pojo.ProviderStatusPJO
import com.garberel.rioapp.driver.services.MQTTService
import com.garberel.rioapp.driver.utils.GpsUtils
import com.garberel.rioapp.driver.utils.JSONObjectMapper
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.Timer

import kotlin.concurrent.timer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The activity owns the EventBus registration and the login timer, and both are released in
 * onDestroy.
 */
class MainActivity: FlutterActivity() {

    /**
     * Handle to the periodic login check; kept so that a new initVerifyLogin call, a successful
     * login answer, stopAllServices and onDestroy can each cancel it.
     */
    private var timerLogin: Timer? = null
    companion object {
        @JvmStatic
        val PARAM_INTENT:String="pendingIntent"
    }

    private val TAG = "MainActivity"
    /**
     * Channel names only connect if the Dart side uses the identical strings, so renaming either
     * one silently breaks the link.
     */
    private val MQTT_CHANNEL_EVENT = "rioapp.flutter.io.event.mqtt"
    private val MQTT_CHANNEL_CALL = "rioapp.flutter.io.call.mqtt"

    /**
     * Set only in onListen once Flutter subscribes; until then every mEvents?.success call is
     * skipped, so anything posted before INIT_SERVICE opens the channel is lost.
     */
    private var mEvents: EventSink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Plugins are registered before the channels below are created on the same flutterView.
        GeneratedPluginRegistrant.registerWith(this)
        // A failure of the maps workaround is only logged, so startup carries on without it.
        try { //Bug Solved Google Maps.
            Utility.bugFixGoogleMaps(this)
        } catch (b: Exception) {
            Crashlytics.log(
                Log.ERROR,
                TAG,
                b.message
            )
        }
        // KeysManager needs a context before any handler reads or writes keys; the application
        // context is used so the stored reference outlives this activity.
        KeysManager.SetSharedPreferencesContext(applicationContext)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.TRANSPARENT
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

        val mHandlerChannel = MethodChannel(
            flutterView,
            MQTT_CHANNEL_CALL
        )
        // Each branch compares call.method with the enum's toString, the first match wins, and
        // unknown names get notImplemented; every handler must answer result itself.
        mHandlerChannel.setMethodCallHandler { call, result ->
            when {
                call.method == CommandName.REJECT_SERVICE_BY_TIME.toString() -> MQTTCommand.rejectServiceByTime(
                    call, result
                )
                call.method == CommandName.CALL_USER_REJECT.toString() -> MQTTCommand.callRejectServiceUser(
                    call, result
                )
                call.method == CommandName.SEND_MESSAGE_NEAR.toString() -> MQTTCommand.sendMessageNear(
                    call, result
                )
                call.method == CommandName.POSTPONE_SERVICE.toString() -> MQTTCommand.postponeService(
                    call, result
                )
                call.method == CommandName.LAUNCH_APP.toString() -> Utility.launchApp(this, call, result)
                call.method == CommandName.ACCEPT_SERVICE.toString() -> MQTTCommand.acceptService(
                    call, result
                )
                call.method == CommandName.REJECT_SERVICE.toString() -> MQTTCommand.rejectService(
                    call, result
                )
                call.method == CommandName.CANCEL_SERVICE.toString() -> MQTTCommand.cancelService(
                    call, result
                )
                call.method == CommandName.FINISH_SERVICE.toString() -> MQTTCommand.finishService(
                    call, result
                )
                call.method == CommandName.CALCULATE_RATE.toString() -> MQTTCommand.calculateTarf(
                    call, result
                )
                call.method == CommandName.START_SERVICE.toString() -> MQTTCommand.startService(
                    call, result
                )
                call.method == CommandName.CALL_USER.toString() -> MQTTCommand.callServiceUser(
                    call, result
                )
                call.method == CommandName.ACCEPT_OFFER.toString() -> MQTTCommand.acceptOffer(
                    call, result
                )
                call.method == CommandName.SEND_MESSAGE.toString() -> MQTTCommand.sendMessage(
                    call, result
                )
                // Panic and finance list take nothing from the call, only the result to answer.
                call.method == CommandName.DRIVER_PANIC.toString() -> MQTTCommand.statusPanicDriver(
                    result
                )
                call.method == CommandName.FINANCE_LIST.toString() -> MQTTCommand.financesList(
                    result
                )
                call.method == CommandName.NAVIGATION_MAPS.toString() -> Utility.navigateMaps(
                    call,
                    result,
                    this
                )
                call.method == CommandName.VIBRATE_SERVICE.toString() -> Utility.vibrateService(
                    applicationContext,
                    call,
                    result
                )
                call.method == CommandName.NETWORK_STATUS.toString() -> Utility.networkStatusProvider(
                    applicationContext,
                    result
                )
                call.method == CommandName.LAST_LOCATION.toString() -> Utility.getCurrentLocation(
                    applicationContext,
                    result
                )
                call.method == CommandName.SHOW_TOAST.toString() -> Utility.showToast(
                    applicationContext,
                    call,
                    result
                )
                call.method == CommandName.VELOCITY_OF_ALERT.toString() -> setVelocityOfAlert(
                    call,
                    result
                )
                call.method == CommandName.GET_VERSION.toString() -> result.success("2.3.0")
                call.method == CommandName.ALERT_VELOCITY.toString() -> setAlertVelocity(
                    call,
                    result
                )
                // Starts the whole session: credentials, MQTT login, login timer, event channel
                // and alarm.
                call.method == CommandName.INIT_SERVICE.toString() -> startInitService(
                    call,
                    result
                )
                call.method == CommandName.INIT_BOOT.toString() -> Utility.setInitBoot(
                    call, result
                )
                call.method == CommandName.LOGOUT_SESSION.toString() -> logout(
                    applicationContext,
                    result
                )
                call.method == CommandName.CHANGE_STATUS.toString() -> changeStatus(call, result)
                call.method == CommandName.SHARE_CONTENT.toString() -> shareContent(call, result)
                call.method == CommandName.GET_CODE_AREA.toString() -> Utility.getCodeArea(result)
                call.method == CommandName.TURN_ON_GPS.toString() -> turnOnGpsProvider(result)
                call.method == CommandName.GO_HOME.toString() -> home(result)
                else -> result.notImplemented()
            }
        }

        // Checked on every onCreate, so the settings screen reopens at each launch while the
        // permission is missing.
        askForSystemOverlayPermission()
    }

    private fun askForSystemOverlayPermission() {

        // canDrawOverlays exists only from API 23; earlier versions grant the permission at
        // install time.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                // send user to the device settings
                val myIntent =
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                // The settings screen is opened without waiting for a result; the grant is not
                // checked again until the next onCreate.
                startActivity(myIntent)
            }
        }
    }

    /**
     * Subscribers run on the posting thread, so UI work is pushed to runOnUiThread. An LA answer
     * with auth true completes the login; one with auth false is ignored; any other answer type
     * unlocks the screen and goes to Flutter.
     */
    @Suppress("unused")
    @Subscribe
    fun onAnswerEvent(answerPJO: AnswerPJO) {
        try {
            if(TypeAnswer.LA.toString() == answerPJO.type){
                if(answerPJO.auth){
                    // Preferences are rebound if KeysManager has none, before the area is written.
                    if(KeysManager.isSharedPreferencesNull() && applicationContext != null)
                        KeysManager.SetSharedPreferencesContext(applicationContext)
                    // initService returns early if MQTTService already runs, so repeated LA
                    // answers do not start it twice; the login timer stops because the login
                    // succeeded.
                    initService()
                    timerLogin?.cancel()
                    KeysManager.SetArea(answerPJO.areaMetropolitana)
                    MobileStatus.setAuthStatus(true);
                    // The area code is passed as a string to select the offer broadcast to join.
                    MQTTClient.connectBroadcastOffer(answerPJO.areaMetropolitana.toString())
                    KeysManager.SetArea(answerPJO.areaMetropolitana)
                }
            } else {
                unlockScreen()
                runOnUiThread {
                    mEvents?.success(JSONObjectMapper.serialize(answerPJO))
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed so nothing propagates back into EventBus.
            Log.e(
                "onAnswerEvent",
                "onEvent:" + e.message
            )
        }
    }

    /**
     * OFC offers for this vehicle's plate unlock the screen before forwarding; OFC offers for
     * another plate are only forwarded; other types always unlock and forward. Example: stored
     * plate ABC and offer vehiculo XYZ means forwarded without unlocking.
     */
    @Suppress("unused")
    @Subscribe
    fun onOfferEvent(offerPJO: OfferPJO) {
        try {
            if(offerPJO.type == TypeAnswer.OFC.toString()){
                if(offerPJO.vehiculo == KeysManager.GetPlaca()){
                   showOfferEvent(offerPJO);
                } else {
                  runOnUiThread {
                      mEvents?.success(JSONObjectMapper.serialize(offerPJO))
                  }
                }
            }else{
                showOfferEvent(offerPJO)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.e(
                "onOfferEvent",
                "onEvent:" + e.message
            )
        }
    }

    /**
     * EventChannel sinks must be called on the main thread, hence runOnUiThread.
     */
    @Suppress("unused")
    @Subscribe
    fun onProviderStatus(providerStatusPJO: ProviderStatusPJO) {
        try {
         runOnUiThread {
             mEvents?.success(JSONObjectMapper.serialize(providerStatusPJO))
         }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Generic types are erased, so a List of any element type posted on the bus reaches this
     * subscriber.
     */
    @Suppress("unused")
    @Subscribe
    fun onListFinanceAndScheduled(lista:List<Any>) {
        try {
            runOnUiThread {
                mEvents?.success(JSONObjectMapper.serialize(lista))
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    private fun showOfferEvent(offerPJO: OfferPJO){
        unlockScreen()
        runOnUiThread {
            mEvents?.success(JSONObjectMapper.serialize(offerPJO))
        }
    }

    /**
     * Window flags may only be changed on the UI thread.
     */
    private fun unlockScreen() {
        runOnUiThread {
            Utility.unlockScreen(window, this)
        }
    }

    // Periodically logs in to MQTT again while the MQTT service is not running
    private fun initVerifyLogin(){
        // First check after 15 s, then every 60 s, on the Timer's own background thread. A login
        // is only sent while MQTTService is not running. A timer from an earlier call is cancelled.
        timerLogin?.cancel()
        timerLogin = timer(initialDelay = 15000L, period = 60000L) {
            if(!Utility.isServiceRunning(MQTTService::class.java.name,this@MainActivity)){
                // An existing client is disconnected first; login is sent from both callbacks, so
                // it happens whether the disconnect succeeds or fails.
                if(MQTTClient.isClientNotNull()){
                    MQTTUtils.disconnectAsync(5, {
                        sendLoginClientMqtt()
                    },{
                        sendLoginClientMqtt()
                    })
                }else{
                    sendLoginClientMqtt()
                }
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        timerLogin?.cancel()
        // Unregistering stops EventBus from calling into a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Replies with whether location is enabled, not with the login outcome.
     */
    private fun startInitService(methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            // Plate, IMEI and access code are stored before the login so KeysManager holds them
            // when the connection is built.
            KeysManager.SetPlaca(methodCall.argument<String>("placa"))
            KeysManager.SetImei(methodCall.argument<String>("imei"))
            KeysManager.SetCodigoAcceso(methodCall.argument<String>("codigo"))

            if(MQTTClient.isClientNotNull()){
                MQTTUtils.disconnectAsync(5, {
                    sendLoginClientMqtt()
                },{
                    sendLoginClientMqtt()
                })
            }else{
                sendLoginClientMqtt()
            }


        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            Crashlytics.logException(e)
        }

        initVerifyLogin()
        initEventChannel()
        Utility.createAlarmManager(this)
        result.success(Utility.isLocationEnable(this.applicationContext))
        // Crash reports are tagged with the plate.
        Crashlytics.setUserIdentifier(methodCall.argument<String>("placa"))
    }

    /**
     * Clears the old client and options so a fresh login connection is built. Both callbacks are
     * empty, so this method reports nothing itself; it also asks to turn GPS on.
     */
    fun sendLoginClientMqtt(){
        MQTTClient.setClientNull()
        MQTTClient.setOptions(null, null,null)
        MQTTUtils.initClientMqttConnectionLogin(this, {

        },{

        })

        val gpsUtils = GpsUtils(this)
        gpsUtils.turnGPSOn {

        }
    }

    /**
     * The reply does not wait for the GPS callback.
     */
    private fun turnOnGpsProvider(result: MethodChannel.Result) {
        val gpsUtils = GpsUtils(this)
        gpsUtils.turnGPSOn {

        }
        result.success("OK")
    }

    /**
     * The battery optimization request is reported to Flutter as the BATTERY status and the
     * location check as the GPS_PROVIDER status. In both, RESULT_OK maps to true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Utility.IGNORE_BATTERY_OPTIMIZATION_REQUEST) {
             var providerStatusPJO = ProviderStatusPJO()
             providerStatusPJO.type = TypeProvider.BATTERY.toString()
             providerStatusPJO.statusOptimization = resultCode == Activity.RESULT_OK
             mEvents?.success(JSONObjectMapper.serialize(providerStatusPJO))
        }else if(requestCode == Utility.LOCATION_CHECK_ENABLE_REQUEST){
            val providerStatusPJO = ProviderStatusPJO()
            providerStatusPJO.type = TypeProvider.GPS_PROVIDER.toString()
            providerStatusPJO.statusGPS = resultCode == Activity.RESULT_OK
            runOnUiThread {
                mEvents?.success(JSONObjectMapper.serialize(providerStatusPJO))
            }

        }
    }

    /**
     * On API 26 and above a service started from here must use startForegroundService; older
     * versions use startService.
     */
    @Suppress("DEPRECATION")
    private fun initService() {
        try {
            if (Utility.isServiceRunning(MQTTService::class.java.name, this)) return
            val intent = Intent(this, MQTTService::class.java)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.startForegroundService(intent)
            else
                this.startService(intent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.e(TAG, "Error: InitService: " + e.message)
        }
    }

    /**
     * Each call installs a new stream handler on the same channel name, replacing the previous
     * one; the sink is captured only when Dart starts listening, and onCancel leaves mEvents as it
     * was.
     */
    private fun initEventChannel(){
        EventChannel(flutterView,MQTT_CHANNEL_EVENT).setStreamHandler(
                object: EventChannel.StreamHandler {
                    override fun onListen(listener: Any?, eventSink: EventSink) {
                        mEvents = eventSink
                    }
                    override fun onCancel(listener: Any? ) {
                        println("EventChannel Cancel")
                    }
                }
        )
    }

    /**
     * The integer status is mapped to its description through VehicleStatus; a missing status
     * argument throws at status!! before any reply is sent.
     */
    private fun changeStatus(methodCall: MethodCall, result: MethodChannel.Result) {
        if(KeysManager.isSharedPreferencesNull() && applicationContext != null)
            KeysManager.SetSharedPreferencesContext(applicationContext)
        val status = methodCall.argument<Int>("status")
        MobileStatus.setStatus(VehicleStatus.getStatusDescription(status!!))
        result.success("ok")
    }

    /**
     * A missing Boolean valor leaves the stored setting unchanged, yet the reply is still ok.
     */
    private fun setAlertVelocity(methodCall: MethodCall, result: MethodChannel.Result) {
        if(KeysManager.isSharedPreferencesNull() && applicationContext != null)
            KeysManager.SetSharedPreferencesContext(applicationContext)
        val value = methodCall.argument<Boolean>("valor")
        value?.let {
            KeysManager.SetAlertVelocity(it)
        }
        result.success("ok")
    }

    /**
     * Same as setAlertVelocity but with an Int; a missing valor keeps the old value.
     */
    private fun setVelocityOfAlert(methodCall: MethodCall, result: MethodChannel.Result){
        if(KeysManager.isSharedPreferencesNull() && applicationContext != null)
            KeysManager.SetSharedPreferencesContext(applicationContext)
        val value = methodCall.argument<Int>("valor")
        value?.let {
            KeysManager.SetVelocityOfAlert(it)
        }
        result.success("ok")
    }

    /**
     * Sends the app to the background via the launcher without finishing this activity.
     */
    private fun home(result: MethodChannel.Result) {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
        result.success("ok")
    }

    private fun shareContent(methodCall: MethodCall, result: MethodChannel.Result) {
        val title: String? = methodCall.argument("title")
        val content: String? = methodCall.argument("content")
        Utility.shareContent(this, content, title)
        result.success("ok")
    }

    /**
     * If the plate or access code is missing, !! throws inside the try and Flutter receives an
     * error instead of a logout.
     */
    private fun logout(context: Context, result: MethodChannel.Result) {
        if(KeysManager.isSharedPreferencesNull() && applicationContext != null)
            KeysManager.SetSharedPreferencesContext(applicationContext)
        val placa = KeysManager.GetPlaca()
        val codigo_acceso = KeysManager.GetCodigoAcceso()
        try{
            // Both callbacks stop the services, so the local session ends even when the logout
            // publish fails.
            MQTTSessionPublish.logout(codigo_acceso!!, placa!!,{
                stopAllServices(context,result)
            },{
                stopAllServices(context,result)
            })
        }catch (e:Exception){
            Log.e(TAG,"")
            result.error("Error","not closed session","")
            Crashlytics.logException(e)
        }


    }

    /**
     * Tears down the session: both MQTT services, auth flag, stored keys, alarm and login timer.
     * Because the keys are cleared, a later login needs INIT_SERVICE again to restore them.
     */
    private fun stopAllServices(context: Context,result: MethodChannel.Result){
        MQTTUtils.stopMQTTService(context)
        MQTTUtils.stopMqttServiceDisconnected(context)
        MobileStatus.setAuthStatus(false)
        KeysManager.ClearSharedPreferences()
        Utility.cancelAlarm(applicationContext)
        timerLogin?.cancel()
        // The result is answered on the UI thread, as channel replies require.
        runOnUiThread {
            result.success("Ok")
        }
    }

}
