package com.quatavan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quatavan.common.QuatavanApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Network state as Android's own managers (ConnectivityManager, LinkProperties, WifiManager)
 * report it, plus a ping through the system ping command.
 */
public class NetWorkUtils {

    private static final String TAG = "NetWorkUtils";

    /**
     * Type of the active, connected network as a ConnectivityManager.TYPE_* value (0 mobile,
     * 1 wifi, 9 ethernet, ...), or -1 when there is none.
     */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return -1;
    }

    public static String netTypeChangeToString(int type) {
        switch (type) {
            case -1:
                return "无网络";
            case ConnectivityManager.TYPE_MOBILE:
                return "移动网络";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "以太网";
            default:
                return "其他(" + type + ")";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * First IPv4 address of the active network, or "" when it has none.
     */
    public static String getIPAddress(Context context) {
        LinkProperties lp = getActiveLinkProperties(context);
        if (lp != null) {
            for (LinkAddress address : lp.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        WifiManager wifi = getWifiManager(context);
        if (wifi != null && wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getIpAddress() != 0) {
            return intToIp(wifi.getConnectionInfo().getIpAddress());
        }
        return "";
    }

    /**
     * Gateway of the default route of the active network, or "" when it has none.
     */
    public static String getGatewayIp(Context context) {
        LinkProperties lp = getActiveLinkProperties(context);
        if (lp != null) {
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute() && route.hasGateway()) {
                    return route.getGateway().getHostAddress();
                }
            }
        }
        WifiManager wifi = getWifiManager(context);
        if (wifi != null && wifi.getDhcpInfo() != null && wifi.getDhcpInfo().gateway != 0) {
            return intToIp(wifi.getDhcpInfo().gateway);
        }
        return "";
    }

    /**
     * DNS servers of the active network, comma separated, or "" when there are none.
     */
    public static String getLocalDNS() {
        LinkProperties lp = getActiveLinkProperties(QuatavanApplication.getInstance());
        if (lp == null) {
            return "";
        }
        List<String> servers = new ArrayList<>();
        for (InetAddress dns : lp.getDnsServers()) {
            servers.add(dns.getHostAddress());
        }
        return StringUtils.join(servers, ",");
    }

    /**
     * MAC address of the wired network: the ethernet connection reports it as its extra info.
     * "" when there is no ethernet connection or it reports none.
     */
    public static String getLocalMacAddress() {
        ConnectivityManager cm = getConnectivityManager(QuatavanApplication.getInstance());
        if (cm == null) {
            return "";
        }
        NetworkInfo eth = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (eth != null && eth.getExtraInfo() != null
                && eth.getExtraInfo().matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return eth.getExtraInfo();
        }
        return "";
    }

    /**
     * MAC address WifiManager reports for the wifi interface, or "".
     */
    public static String getWifiMacAddress() {
        WifiManager wifi = getWifiManager(QuatavanApplication.getInstance());
        if (wifi == null) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }

    /**
     * The wired MAC address, or the wifi one when there is no wired address.
     */
    public static String getMacAddressInfo(Context context) {
        String mac = getLocalMacAddress();
        if (StringUtils.isBlank(mac)) {
            mac = getWifiMacAddress();
        }
        return mac;
    }

    /**
     * Sends 3 echo requests (10 s deadline) with the system ping command and returns its whole
     * output, ending with the "... packet loss" summary that callers parse. Returns "" when the
     * host is blank or the command cannot be run.
     */
    public static String pingNet(String host) {
        if (StringUtils.isBlank(host)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        try {
            Process p = new ProcessBuilder("ping", "-c", "3", "-w", "10", host)
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line).append("\n");
            }
            in.close();
            p.waitFor();
        } catch (Exception e) {
            LogUtil.e(TAG, "ping " + host + " failed: " + e);
        }
        return result.toString();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager getWifiManager(Context context) {
        if (context == null) {
            return null;
        }
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static LinkProperties getActiveLinkProperties(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getLinkProperties(network);
    }

    /**
     * WifiManager packs IPv4 addresses little-endian: 0x0101A8C0 is 192.168.1.1.
     */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
