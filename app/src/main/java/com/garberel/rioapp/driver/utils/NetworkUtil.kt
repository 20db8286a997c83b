/*
 * Reports the kind of the device's current connection as a ConnectivityType status int. On API 23
 * and above it reads the transports of the active network's capabilities. Below that, it uses the
 * older NetworkInfo helpers, which all go through getNetworkInfo. Any exception leaves the result
 * at TYPE_NOT_CONNECTED.
 */
package com.garberel.rioapp.driver.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

import com.garberel.rioapp.driver.enums.ConnectivityType

class NetworkUtil {

    companion object{
        @JvmStatic
        fun getConnectivityStatus(context: Context):Int{
            // Also returned when the active network is neither cellular nor Wi-Fi, for example
            // Ethernet.
            var status =  ConnectivityType.TYPE_NOT_CONNECTED.status
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork: Network? = cm.activeNetwork
                    val connection: NetworkCapabilities? = cm.getNetworkCapabilities(activeNetwork)
                    when {
                        // With no active network, the capabilities are null and "!!" throws. The
                        // catch below then keeps NOT_CONNECTED. Cellular is tested first, so a
                        // network reporting both transports counts as mobile.
                        connection!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> status = ConnectivityType.TYPE_MOBILE.status
                        connection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> status = ConnectivityType.TYPE_WIFI.status
                    }
                }else{
                    when{
                        // This branch tests Wi-Fi before mobile, the reverse of the order used in
                        // the branch above.
                        isConnectedWifi(context)->{
                            status = ConnectivityType.TYPE_WIFI.status
                        }
                        isConnectedMobile(context)->{
                            status = ConnectivityType.TYPE_MOBILE.status
                        }
                    }
                }

            }catch (ignored: java.lang.Exception) {}
            return status
        }

        @JvmStatic
        fun  getNetworkInfo(context: Context): NetworkInfo? {
            var info: NetworkInfo? = null
            try {
                val connMgr =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                info = connMgr.activeNetworkInfo
            } catch (ignored: java.lang.Exception) {}
            return info
        }

        @JvmStatic
        fun isConnected(context: Context): Boolean{
            // Each helper fetches the network info itself, so the pre-M path in
            // getConnectivityStatus queries it once per check.
            val info = getNetworkInfo(context)
            return info!= null && info.isConnected
        }

        @JvmStatic
        fun isConnectedWifi(context: Context) : Boolean{
            val info = getNetworkInfo(context)
            // Requires both a connected state and a matching type, so a Wi-Fi network that is
            // still connecting returns false.
            return info!= null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }

        @JvmStatic
        fun isConnectedMobile(context: Context) : Boolean{
            val info = getNetworkInfo(context)
            return info!= null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
        }
    }

}
