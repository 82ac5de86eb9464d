package com.qualcomm.denali.contextEngineService;

import android.content.Context;

/**
 * A plugin created by the configuration from the configuration file. The engine calls
 * init, setConfig and start in that order, then process on every processing round.
 */
public interface DenaliContextEnginePlugin {
    void init(Context context, DenaliDBAdapter dbAdapter);

    void start();

    void stop();

    /**
     * @param config {key, value} pairs from the configuration file
     */
    void setConfig(String[][] config);

    /**
     * @return the unix time in ms at which the plugin wants to be processed again, or a negative
     *         number for no preference
     */
    long process();
}
