package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example plugin that drives a data logger task and a compute task, each on its own interval.
 */
public class ExamplePluginImpl implements DenaliContextEnginePlugin {

	private final ContentValues config;

	private DataLoggerTask dataLogger;
	private ComputeTask compute;

	private DenaliDBAdapter dbAdapter;
	private final String componentName;

	public static final Logger LOG = LoggerFactory.getLogger(ExamplePluginImpl.class);


	
	public ExamplePluginImpl() {
		config = new ContentValues();
		// Gives a value like "class com.qualcomm.denali.contextEngineService.ExamplePluginImpl".
		// This is the row key in DataLoggerInfoTable, so renaming the class registers a new
		// component.
		componentName = getClass().toString();
	}

	@Override
	public void init(Context context, DenaliDBAdapter db) {
		LOG.debug("init()");
		
		// Set default configuration parameters
		config.put("computeIntervalMS", 86400000);			// Run compute every 24 hours
		// 86400000 ms is 24 h; 30*60*1000 is 1,800,000 ms; 120 * 1000 is 120,000 ms.
		config.put("computeRunTime", 0);					// Run from midnight
		config.put("computeRetryIntervalMS", 120 * 1000);	// Try again in 2 minutes
		config.put("dataLoggerIntervalMS", 30*60*1000);	// Run every 30 minutes
		config.put("dataLoggerRunTime", 0);				// Run from midnight
		// start() reads this key with the same spelling, so change both together.
		config.put("dataLoggereRetryIntervalMS", 120 * 1000);	// Try again in 2 minutes

		// Record plugin version
		dbAdapter = db;
		dbAdapter.recordComponentVersion(componentName, "1.0.0a1");
		
		// Create tasks
		dataLogger = new DataLoggerTask();
		compute = new ComputeTask();
	}

	@Override
	public void start() {
		LOG.debug("start()");
		
		// Set task configuration
		dataLogger._taskRunIntervalMS = config.getAsInteger("dataLoggerIntervalMS");
		dataLogger._taskRunTimeParam = config.getAsInteger("dataLoggerRunTime");
		dataLogger._taskRetryDelayMS = config.getAsInteger("dataLoggereRetryIntervalMS");
		dataLogger.Start();

		// Set task configuration
		compute._taskRunIntervalMS = config.getAsInteger("computeIntervalMS");
		compute._taskRunTimeParam = config.getAsInteger("computeRunTime");
		compute._taskRetryDelayMS = config.getAsInteger("computeRetryIntervalMS");
		compute.Start();
	}

	@Override
	public void stop() {
		LOG.debug("stop()");
		dataLogger.Stop();
		compute.Stop();
	}

	@Override
	public void setConfig(String[][] configuration) {
		LOG.debug("setConfig()");
		// Apply the given configuration parameters
		for (String[] keyValuePair : configuration)
			config.put(keyValuePair[0].trim(), keyValuePair[1].trim());

		// If task is already running, restart it for the new configuration to take effect
		boolean isRunning = dataLogger.isRunning() || compute.isRunning();
		if (isRunning) {
			LOG.debug("Restarting plugin ...");
			compute.Stop();
			dataLogger.Stop();
			// start() copies the new configuration into the tasks.
			start();
		}
	}

	@Override
	public long process() {
		
		long dataLoggerNextRun = dataLogger.ProcessTask();
		long computeNextRun = compute.ProcessTask();

		// The smaller delay wins, so the plugin runs again as soon as either task is due.
		return Math.min(dataLoggerNextRun, computeNextRun);	// next invocation is the minimum between data logger and compute tasks

	}
}
