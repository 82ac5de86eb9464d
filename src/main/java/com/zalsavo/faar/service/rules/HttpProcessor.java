/*
 * RemoteProfileManager.generateProfile calls this before each refresh while generation is enabled.
 */
package com.zalsavo.faar.service.rules;

/**
 * Brings the profiling rules up to date with the server.
 */
public interface HttpProcessor
{
	void updateRules();
}
