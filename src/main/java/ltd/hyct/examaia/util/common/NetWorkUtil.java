/*
 * Static network helpers built on `ConnectivityManager`: whether the active or a specific network
 * is connected, the first routable local IP address, and a small integer code for the current
 * access type. Each connectivity method fetches the service from the given `Context`.
 */
package ltd.hyct.examaia.util.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetWorkUtil {

    public static boolean networkCanUse(Context context) {
        ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no default network, which is reported as unusable.
        NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
        if (localNetworkInfo != null) {
            return localNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * 判断wifi是否连接
     *
     * @param context
     * @return
     */
    public static boolean checkWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // isConnected means a connection is established, not merely possible.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {

            return false;
        }

    }

    /**
     * 判断网络是否连接
     *
     * @param context
     * @return
     */
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each transport is looked up by type rather than through the active network, so a
        // connected Wi-Fi counts even if it is not the default.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Either Wi-Fi or mobile being connected is enough; merely available radios are not.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    public static String getLocalIpAddress() {
        // This loopback string is returned when no qualifying address is found or when enumeration
        // throws `SocketException`.
        String ipaddress = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // The first address that is neither loopback nor link-local wins in
                    // enumeration order. It may be IPv4 or IPv6.
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return ipaddress;
    }

    /**
     * 获取当前手机正在使用的接入网络类型
     *
     * @param context
     * @return
     */
    public static int getAPNType(Context context) {
        // 结果返回值
        int netType = 0;
        // 获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取NetworkInfo对象
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // 判断没有网络
        if (networkInfo == null) {
            // The codes are 0 for no network, 1 for Wi-Fi, 2 for UMTS and 3 for other mobile.
            // Active types other than Wi-Fi or mobile also fall through to 0.
            return netType;
        }
        // 获取网络类型
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            // WIFI:1
            netType = 1;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            TelephonyManager mTelephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Only UMTS while not roaming gives 2. Any other mobile subtype, such as LTE, or any
            // roaming connection gives 3, and so does a null `TelephonyManager`.
            if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    && mTelephony != null
                    && !mTelephony.isNetworkRoaming()) {
                // 3G:2
                netType = 2;
            } else {
                // 2G:3
                netType = 3;
            }
        }
        return netType;
    }

}
