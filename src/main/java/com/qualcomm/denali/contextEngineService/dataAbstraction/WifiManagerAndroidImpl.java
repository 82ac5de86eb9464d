/*
 * Installs a fresh Android Wi-Fi manager as the process-wide instance, replacing whichever one was
 * there before.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

import android.content.Context;

/**
 * {@link WifiManager} of the Android platform.
 */
public class WifiManagerAndroidImpl extends WifiManager {

    public static void createNewManager(Context context) {
        manager = new WifiManagerAndroidImpl();
    }
}
