/*
 * Keeps the driver app's settings in one private SharedPreferences file: plate, area, IMEI, access
 * code, last coordinates, auth and vehicle status, service ids and speed-alert settings.
 * SetSharedPreferencesContext must run first, because it fills both fields. Until then every
 * getter throws through its "!!" and every setter silently does nothing through "editor?". All
 * setters share the one editor and call commit(), so each value is written to disk before the call
 * returns. Getters that find no stored value return a fixed default rather than null, so callers
 * cannot tell an unset key from a stored default.
 */
package com.garberel.rioapp.driver.utils

import android.content.Context
import android.content.SharedPreferences

import com.garberel.rioapp.driver.enums.VehicleStatus

import java.util.Locale

object KeysManager {

    /**
     * Null until SetSharedPreferencesContext runs; isSharedPreferencesNull exposes that state.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Created once and reused by every setter and by ClearSharedPreferences, so writes from
     * different setters go through the same editor.
     */
    private var editor: SharedPreferences.Editor? = null

    /**
     * Calling this again replaces both fields, and later writes go through the new editor. The
     * apply() on a fresh editor has no pending changes to save.
     */
    fun SetSharedPreferencesContext(context: Context) {
        sharedPreferences = context.getSharedPreferences(Keys.PREF_NAME_CONF, Context.MODE_PRIVATE)
        editor = sharedPreferences?.edit()
        editor?.apply()
    }

    fun isSharedPreferencesNull(): Boolean {
        return sharedPreferences == null
    }

    /**
     * Removes every key in this file, so afterwards the getters fall back to their defaults. For
     * example, GetStatus gives VehicleStatus.AVAILABLE and GetVelocityOfAlert gives 60.
     */
    fun ClearSharedPreferences() {
        editor?.clear()
        editor?.commit()
    }

    fun SetPlaca(param: String?) {
        // Stored uppercase in the device locale, so "abc123" is saved as "ABC123". A null plate
        // stays null, and putString with null removes the key.
        editor?.putString(Keys.KEY_PLACA, param?.uppercase(Locale.getDefault()))
        editor?.commit()
    }

    fun GetPlaca(): String? {
        // Returns "" when no plate was ever saved.
        return sharedPreferences!!.getString(Keys.KEY_PLACA, "")
    }

    fun SetArea(param: Long?) {
        // The "!!" throws NullPointerException for a null area even though the parameter type
        // allows null.
        editor?.putLong(Keys.KEY_AREA, param!!)
        editor?.commit()
    }

    fun GetArea(): Long? {
        // Area defaults to 1, not 0, when never set.
        return sharedPreferences!!.getLong(Keys.KEY_AREA, 1)
    }

    fun SetImei(param: String?) {
        editor?.putString(Keys.KEY_IMEI, param)
        editor?.commit()
    }

    fun GetImei(): String? {
        return sharedPreferences!!.getString(Keys.KEY_IMEI, "")
    }

    fun SetCodigoAcceso(param: String?) {
        editor?.putString(Keys.KEY_CODIGO_ACCESO, param)
        editor?.commit()
    }

    fun GetCodigoAcceso(): String? {
        return sharedPreferences!!.getString(Keys.KEY_CODIGO_ACCESO, "")
    }

    fun SetLatitud(param: Float?) {
        // A null coordinate throws here; a coordinate that was never saved reads back as 0.0f.
        editor?.putFloat(Keys.KEY_LATITUD, param!!)
        editor?.commit()
    }

    fun GetLatitud(): Float? {
        return sharedPreferences!!.getFloat(Keys.KEY_LATITUD, 0.0f)
    }

    fun SetLongitud(param: Float?) {
        editor?.putFloat(Keys.KEY_LONGITUD, param!!)
        editor?.commit()
    }

    fun GetLongitud(): Float? {
        return sharedPreferences!!.getFloat(Keys.KEY_LONGITUD, 0.0f)
    }

    fun SetAuthStatus(param: Boolean) {
        editor?.putBoolean(Keys.KEY_AUTH_STATUS, param)
        editor?.commit()
    }

    fun GetAuthStatus(): Boolean {
        return sharedPreferences!!.getBoolean(Keys.KEY_AUTH_STATUS, false)
    }

    fun SetStatus(param: Int) {
        editor?.putInt(Keys.KEY_STATUS, param)
        editor?.commit()
    }

    fun GetStatus(): Int {
        // When no status has been stored, this returns VehicleStatus.AVAILABLE's code.
        return sharedPreferences!!.getInt(Keys.KEY_STATUS, VehicleStatus.AVAILABLE.status)
    }

    fun SetPreviousStatus(param: Int) {
        editor?.putInt(Keys.KEY_PREVIOUS_STATUS, param)
        editor?.commit()
    }

    fun GetPreviousStatus(): Int {
        return sharedPreferences!!.getInt(Keys.KEY_PREVIOUS_STATUS, VehicleStatus.AVAILABLE.status)
    }

    fun SetServiceIdFinalize(param: Long) {
        editor?.putLong(Keys.KEY_SERVICE_ID_FINALIZE, param)
        editor?.commit()
    }

    fun GetServiceIdFinalize(): Long {
        // Reads 0 when no service id has been stored.
        return sharedPreferences!!.getLong(Keys.KEY_SERVICE_ID_FINALIZE, 0)
    }

    fun SetSRA(param: Long) {
        editor?.putLong(Keys.KEY_SRA, param)
        editor?.commit()
    }

    fun GetSRA(): Long {
        return sharedPreferences!!.getLong(Keys.KEY_SRA, 0)
    }

    fun SetConductorId(param: String) {
        editor?.putString(Keys.KEY_CONDUCTOR_ID, param)
        editor?.commit()
    }

    fun GetConductorId(): String? {
        return sharedPreferences!!.getString(Keys.KEY_CONDUCTOR_ID, "")
    }

    fun SetInitBoot(param: Boolean) {
        editor?.putBoolean(Keys.KEY_INIT_BOOT, param)
        editor?.commit()
    }

    fun GetInitBoot(): Boolean? {
        return sharedPreferences!!.getBoolean(Keys.KEY_INIT_BOOT, false)
    }

    fun SetAlertVelocity(param: Boolean) {
        editor?.putBoolean(Keys.KEY_ALERTA_VELOCIDAD, param)
        editor?.commit()
    }

    fun GetAlertVelocity(): Boolean {
        return sharedPreferences!!.getBoolean(Keys.KEY_ALERTA_VELOCIDAD, false)
    }

    fun SetVelocityOfAlert(param: Int) {
        editor?.putInt(Keys.KEY_VELOCIDAD, param)
        editor?.commit()
    }

    fun GetVelocityOfAlert(): Int {
        // Speed threshold defaults to 60 until SetVelocityOfAlert writes one.
        return sharedPreferences!!.getInt(Keys.KEY_VELOCIDAD, 60)
    }
}
