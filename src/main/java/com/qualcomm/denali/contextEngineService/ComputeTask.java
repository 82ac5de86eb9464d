package com.qualcomm.denali.contextEngineService;

/**
 * Compute task of {@link ExamplePluginImpl}.
 */
public class ComputeTask extends DenaliContextEngineRecurringTask {

    @Override
    public boolean Run() {
        LOG.debug("ComputeTask.Run()");
        return true;
    }
}
