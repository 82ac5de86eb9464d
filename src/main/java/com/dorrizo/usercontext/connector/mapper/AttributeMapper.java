/*
 * Copies the attribute map of an AnalyticEvent onto a ClientEvent, reading it through reflection.
 * If the event fails its validity check or any reflective step throws, the client event gets an
 * empty map instead.
 */
package com.dorrizo.usercontext.connector.mapper;

import com.zalsavo.faar.jobs.logs.UploadClientLogsJob;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.dorrizo.usercontext.protocol.AnalyticEvent;
import com.dorrizo.usercontext.protocol.GimbalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttributeMapper {
	
	private static final Logger logger = LoggerFactory.getLogger(UploadClientLogsJob.class);

	public static void copyAttributes(final AnalyticEvent analyticEvent,
			final ClientEvent clientEvent) throws GimbalException {

		// Starts empty so that the client event still receives a non-null map when the event is
		// invalid or reflection fails.
		Map<String, String> attributes = new HashMap<String, String>();

		if (analyticEvent.checkValidity()) {
			try {
				// getAttributes is not accessible, so it is read via reflection
				Method method = AnalyticEvent.class
						.getDeclaredMethod("getAttributes");
				// Without this, invoke on a non-public method throws IllegalAccessException, which
				// is only logged below and leaves the map empty.
				method.setAccessible(true);

				attributes = (Map<String, String>) method
						.invoke(analyticEvent);

			} catch (SecurityException e) {
				// Each reflection failure is logged at debug level only, and the method carries on
				// with the empty map rather than throwing.
				logger.debug(e.getMessage());
			} catch (NoSuchMethodException e) {
				logger.debug(e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.debug(e.getMessage());
			} catch (IllegalAccessException e) {
				logger.debug(e.getMessage());
			} catch (InvocationTargetException e) {
				logger.debug(e.getMessage());
			}
		}

		clientEvent.setAttributes(attributes);
	}

}
