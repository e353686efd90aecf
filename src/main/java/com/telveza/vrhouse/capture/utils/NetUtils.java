/*
 * Classifies the active network as a camera Wi-Fi, ordinary Wi-Fi, mobile data or no connection,
 * and returns the matching ExtraConstants code.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telveza.vrhouse.capture.ExtraConstants;
import com.telveza.vrhouse.capture.VRCaptureApplication;

public class NetUtils {

    public static int checktNet(){
        ConnectivityManager manager
            = (ConnectivityManager) VRCaptureApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager != null){
            NetworkInfo info = manager.getActiveNetworkInfo();
            if(info != null){
                if(info.getType() == ConnectivityManager.TYPE_WIFI){
                    // SSID substrings are tested in this order, case-sensitively, and the first
                    // match wins; an SSID such as "Insta360 ONE X" contains "ONE", so it returns
                    // WIFI_INSTA, not WIFI_INSTA_PRO.
                    if(WifiUtils.getWIFIName().contains("THETA")){
                        return ExtraConstants.WIFI_RICOH;
                    }else if(WifiUtils.getWIFIName().contains("DIRECT")){
                        return ExtraConstants.WIFI_SLR;
                    }else if(WifiUtils.getWIFIName().contains("ONE")){
                        return ExtraConstants.WIFI_INSTA;
                    }else if(WifiUtils.getWIFIName().contains("Insta360")){
                        return ExtraConstants.WIFI_INSTA_PRO;
                    }else{
                        return ExtraConstants.WIFI_NORMAL;
                    }
                }else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                    return ExtraConstants.MOBILE;
                }
            }

            // Reached with no active network, or with an active type other than Wi-Fi or mobile,
            // such as Ethernet.
            return ExtraConstants.NO_CONNECTION;
        }else{
            return ExtraConstants.NO_CONNECTION;
        }
    }

}
