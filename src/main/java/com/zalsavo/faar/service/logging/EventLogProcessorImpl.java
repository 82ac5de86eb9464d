/*
 * Enriches client analytics events with the user id, organization id, timestamp, time zone offset,
 * last location fix and a fixed identifier, then serializes each one to JSON and writes it through
 * LogFileUtil. uploadLogsToServer sends that log file to the analytics client log endpoint for the
 * current user. setUserApplicationProcessor must be called before logClientEvent, and notifyFix
 * supplies the fix that later events copy.
 */
package com.zalsavo.faar.service.logging;

import com.zalsavo.faar.protocol.analytics.AttributeType;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.user.UserProcessor;
import com.zalsavo.faar.service.user.organization.UserApplicationProcessor;
import com.zalsavo.faar.service.util.TimeProvider;
import com.qualcomm.util.json.ObjectMapperFactory;

import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EventLogProcessor} implementation
 */
public class EventLogProcessorImpl implements EventLogProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(EventLogProcessorImpl.class);
    private static final String USER_ID_QUERY_PARAM = "?user_id=";

    private final UserProcessor userProcessor;
    private final LogFileUtil fileUtil;
    private final UrlBuilder urlBuilder;
    private final ObjectMapper objectMapper;
    private final TimeProvider timeProvider;
    private final String identifier;
    /**
     * Null until notifyFix is first called, and while it is null events get no latitude or
     * longitude.
     */
    private LocationFix lastFix;
    private UserApplicationProcessor userApplicationProcessor;

    public EventLogProcessorImpl(final UserProcessor userProcessor,
                                 final TimeProvider timeProvider,
                                 final LogFileUtil fileUtil,
                                 final UrlBuilder urlBuilder,
                                 final String identifier) {
        this.fileUtil = fileUtil;
        this.urlBuilder = urlBuilder;
        this.objectMapper = ObjectMapperFactory.getObjectMapper();
        this.userProcessor = userProcessor;
        this.timeProvider = timeProvider;
        this.identifier = identifier;
    }

    @Override
    public void uploadLogsToServer(final ServiceCallback<String> serviceCallback) {
        String url = urlBuilder.buildUrl("analytics", "clientlogfile", USER_ID_QUERY_PARAM);
        // The user id is appended right after the "?user_id=" suffix, so for user 42 the URL ends
        // in "?user_id=42".
        this.fileUtil.upload(String.format("%s%d", url, this.userProcessor.getUser().getId()), serviceCallback);
    }

    @Override
    public void logClientEvent(final ClientEvent event) {
        // Precondition enforced on every call, because the organization id lookup below needs the
        // processor.
        if (this.userApplicationProcessor == null) {
            throw new IllegalStateException(
                    "setUserApplicationProcessor(UserApplicationProcessor uap) must be called with non-null parameter before call logClientEvent()");
        }
        // With no current user the event is dropped without being written or logged.
        if (this.userProcessor.getUser() != null) {
            event.setUserId(this.userProcessor.getUser().getId().toString());
            updateClientEventWithOrganizationId(event);
            updateClientEventWithTimeZone(event);
            updateClientEventWithLastFix(event);
            updateClientEventWithIdentifier(event);
            LOG.debug(event.toString());
            writeToFile(event);
        }
    }

    private void updateClientEventWithOrganizationId(final ClientEvent event) {
        // The organization id is stored as a decimal string under the enum constant's name as key.
        updateClientEventWithAttribute(event,
                AttributeType.USER_CONTEXT.ORGANIZATION_ID.name(),
                Long.toString(this.userApplicationProcessor.getUserApplication().getOrganizationId()));
    }

    private void updateClientEventWithAttribute(final ClientEvent event, final String key, final String value) {
        final Map attributes = event.getAttributes();
        // If the event has no attributes map, the attribute is skipped rather than a new map being
        // created.
        if (attributes != null) {
            attributes.put(key, value);
            event.setAttributes(attributes);
        }
    }

    private void updateClientEventWithLastFix(final ClientEvent event) {
        if (this.lastFix != null) {
            event.setLatitude(Double.toString(this.lastFix.getLatitude()));
            event.setLongitude(Double.toString(this.lastFix.getLongitude()));
        }
    }

    private void updateClientEventWithTimeZone(final ClientEvent event) {
        // The timestamp is epoch milliseconds as a string, and the offset is the default zone's
        // offset in milliseconds at that instant, including daylight saving, e.g. 7200000 for
        // UTC+2.
        final long   now       = System.currentTimeMillis();
        final int    timezone  = TimeZone.getDefault().getOffset(now);

        event.setTimestamp(String.valueOf(now));
        event.setTimeZoneOffset(timezone);
    }

    private void updateClientEventWithIdentifier(final ClientEvent event) {
        updateClientEventWithAttribute(event, AttributeType.USER_CONTEXT.IDENTIFIER.name(), this.identifier);
    }

    private String convertClientEventToJson(final ClientEvent clientEvent) {
        // Stays null when serialization fails; the error and the missed event are logged and null
        // is returned to writeToFile.
        String json = null;
        try {
            json = this.objectMapper.writeValueAsString(clientEvent);
        } catch (final Exception e) {
            LOG.error("Unable to convert event to JSON", e);
            LOG.debug("Missed event: " + clientEvent.toString());
        }
        return json;
    }

    private void writeToFile(final ClientEvent event) {
        final String json = convertClientEventToJson(event);
        this.fileUtil.write(json);
    }

    @Override
    public void notifyFix(final LocationFix lastFix) {
        // Each call replaces the previous fix; only the latest one is copied into events.
        this.lastFix = lastFix;
    }

    @Override
    public void setUserApplicationProcessor(final UserApplicationProcessor userApplicationProcessor) {
        if (userApplicationProcessor == null) {
            throw new IllegalArgumentException("The userApplicationProcessor parameter cannot be null.");
        }
        this.userApplicationProcessor = userApplicationProcessor;
    }
}
