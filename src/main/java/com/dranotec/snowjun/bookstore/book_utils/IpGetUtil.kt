/*
 * Returns a local IPv4 address as text. It tries the Wi-Fi address when Wi-Fi is the active,
 * connected network, then the first non-loopback IPv4 address across all network interfaces, and
 * falls back to the loopback literal 127.0.0.1.
 */
package com.dranotec.snowjun.bookstore.book_utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 *  说明:获取本机IP(微信下单用)
 */
object IpGetUtil {

    fun getIPAddress(ctx: Context): String {
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI) {
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ip = wifi.connectionInfo.ipAddress
            // 0 means Wi-Fi reported no address, so the method falls through to the interface
            // scan.
            if (ip != 0) {
                // The int holds the lowest byte first, so 0x0101A8C0 prints as 192.168.1.1.
                return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
            }
        }
        //移动网络或没取到wifi地址：取第一个非回环的IPv4
        val interfaces = NetworkInterface.getNetworkInterfaces()
        // A null enumeration skips straight to the loopback fallback.
        if (interfaces != null) {
            for (face in interfaces) {
                for (address in face.inetAddresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
        }
        return "127.0.0.1"
    }
}
