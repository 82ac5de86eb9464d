package com.qualcomm.denali.contextEngineService;

/**
 * Data logging task of {@link ExamplePluginImpl}.
 */
public class DataLoggerTask extends DenaliContextEngineRecurringTask {

    @Override
    public boolean Run() {
        LOG.debug("DataLoggerTask.Run()");
        return true;
    }
}
