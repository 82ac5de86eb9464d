/*
 * Records client analytics events in the event log file and uploads that file for the current
 * user. logClientEvent adds the user id, organization id, a timestamp with the default time zone
 * offset, the last location fix if one has arrived, and the configured identifier to each event,
 * then serializes it to JSON and writes it. setUserApplicationProcessor must be called with a
 * non-null account before any event is logged. notifyFix, from the location fix listener
 * interface, keeps the most recent location for later events.
 */
package com.dorrizo.usercontext.privateapi;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.ProtocolMapperFactory;
import com.zalsavo.faar.protocol.analytics.AttributeType;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.eventlog.EventLogFile;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.Placeholder;

import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogProcessorImpl implements EventLogProcessor {
    private final static Logger LOG = LoggerFactory.getLogger(EventLogProcessorImpl.class);
    private final UserService userService;
    private UserAccount userApplicationProcessor;
    private final EventLogFile eventLogFile;
    private final JsonMapper jsonMapper;
    private final UrlBuilder urlBuilder;
    private final String identifier;
    /**
     * Stays null until the first notifyFix call and afterwards holds the latest fix.
     */
    private LocationFix lastFix;

    public EventLogProcessorImpl(UserService userService,
                                 Placeholder placeholder, EventLogFile eventLogFile, UrlBuilder urlBuilder, String identifier) {
        this.eventLogFile = eventLogFile;
        this.urlBuilder = urlBuilder;
        this.jsonMapper = ProtocolMapperFactory.create();
        this.userService = userService;
        this.identifier = identifier;
    }

    @Override
    public void uploadLogsToServer(ServiceCallback<String> callback) {
        // The path ends with the user_id query parameter, and the user id is appended as a decimal
        // number, so a user with id 42 gives a path ending in ?user_id=42.
        String urlPath = urlBuilder.buildTrimmedUrl("analytics", "clientlogfile", "?user_id=");
        eventLogFile.upload(String.format("%s%d", urlPath, userService.getUser().getId()), callback);
    }

    @Override
    public void logClientEvent(ClientEvent clientEvent) {
        if (null == userApplicationProcessor) {
            throw new IllegalStateException("setUserApplicationProcessor(UserApplicationProcessor uap) must be called with non-null parameter before call logClientEvent()");
        }
        // When the user service has no user, the event is dropped and nothing is written.
        if (userService.getUser() != null) {
            clientEvent.setUserId(userService.getUser().getId().toString());
            final String organizationId = Long.toString(userApplicationProcessor.getOrganizationId());
            putAttribute(clientEvent, AttributeType.USER_CONTEXT.ORGANIZATION_ID.name(), organizationId);

            updateClientEventWithTimeZone(clientEvent);

            if(lastFix != null) {
                clientEvent.setLatitude(Double.toString(lastFix.getLatitude()));
                clientEvent.setLongitude(Double.toString(lastFix.getLongitude()));
            }

            putAttribute(clientEvent, AttributeType.USER_CONTEXT.IDENTIFIER.name(), identifier);

            LOG.debug(clientEvent.toString());

            final String json = toJson(clientEvent);

            eventLogFile.write(json);
        }
    }

    private static void putAttribute(ClientEvent clientEvent, String key,
                                     String value) {
        final Map<String, String> attrs;
        // Attributes are added only when the event already has a map, so with a null map the
        // organization id and identifier are left out without any error.
        attrs = clientEvent.getAttributes();
        if (null != attrs) {
            attrs.put(key, value);
            clientEvent.setAttributes(attrs);
        }
    }


    public void updateClientEventWithTimeZone(ClientEvent clientEvent) {
        String timestamp;
        // A timestamp that is null, empty or not parseable as a long, such as "abc" or "12.5", is
        // replaced with the current time in milliseconds, while a value such as "1000" is kept.
        if ((clientEvent.getTimestamp() == null) || ((clientEvent.getTimestamp().length() == 0) || (!isLongValue(clientEvent.getTimestamp())))) {
            timestamp = String.valueOf(System.currentTimeMillis());
        } else {
            timestamp = clientEvent.getTimestamp();
        }

        clientEvent.setTimestamp(timestamp);
        // The offset is taken for the event's own instant, so it includes any daylight saving in
        // effect then. It is in milliseconds, for example 3600000 in a zone one hour ahead of UTC.
        int timezoneOffset = TimeZone.getDefault().getOffset(Long.valueOf(timestamp));
        clientEvent.setTimeZoneOffset(timezoneOffset);
    }

    private static boolean isLongValue(final String s) {
        try {
            Long.parseLong(s);
        } catch (final NumberFormatException e) {
            return false;
        }

        return true;
    }

    private String toJson(ClientEvent clientEvent) {
        String json = null;
        try {
            json = jsonMapper.writeValueAsString(clientEvent);
        } catch (final Exception e) {
            LOG.error("Unable to convert event to JSON", e);
            LOG.debug("Missed event: " + clientEvent.toString());
        }
        return json;
    }

    @Override
    public void notifyFix(LocationFix locationFix) {
        lastFix = locationFix;
    }

    @Override
    public void setUserApplicationProcessor(UserAccount userApplicationProcessor) {
        if(userApplicationProcessor == null)
            throw new IllegalArgumentException("The userApplicationProcessor parameter cannot be null.");
        this.userApplicationProcessor = userApplicationProcessor;
    }
}
