/*
 * Logs one location fix and two client events through the harness's event log, then reads the file
 * back as JSON lines. Each line carries the user, the organization, the package, the location and
 * a time-zone offset. The test then uploads the log and expects the backend to hold the same two
 * events in order and the local file to be gone.
 */
package com.zalsavo.faar.service.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.BackendRule;

import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.content.ServerHarness;
import com.zalsavo.faar.service.location.LocationFix;
import com.dorrizo.usercontext.privateapi.EventLogProcessorImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event log: JSON lines in eventlog.log, uploaded gzipped to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void eventsAreLoggedAsJsonLinesAndUploaded() throws Exception {
        ServerHarness services = new ServerHarness(backend.server());
        final EventLogProcessorImpl eventLog = services.eventLog();
        // The fix itself adds no line. The two client events give the two lines, and the first of
        // them carries the fix's latitude.
        eventLog.notifyFix(new LocationFix(1.5, 2.5, 10f, "gps", System.currentTimeMillis()));
        for (String type : new String[] {"FIRST", "SECOND"}) {
            ClientEvent event = new ClientEvent();
            event.setType(type);
            eventLog.logClientEvent(event);
        }

        File file = services.context.getFileStreamPath("eventlog.log");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        JsonNode first = new ObjectMapper().readTree(lines.get(0));
        String userId = services.userService.getUser().getId().toString();
        assertEquals(userId, first.get("userId").asText());
        // "7" is ServerHarness.ORG written as text.
        assertEquals("7", first.get("attributes").get("ORGANIZATION_ID").asText());
        assertEquals(services.context.getPackageName(), first.get("attributes").get("IDENTIFIER").asText());
        assertEquals("1.5", first.get("latitude").asText());
        long time = first.get("timestamp").asLong();
        // The offset must be the default zone's offset at the event's own timestamp, so daylight
        // saving is taken into account.
        assertEquals(TimeZone.getDefault().getOffset(time), first.get("timeZoneOffset").asInt());

        // The upload runs through await, which fails the test if the callback reports failure or
        // never comes.
        ServerHarness.await(eventLog::uploadLogsToServer);

        List<JsonNode> uploaded = backend.server().getEvents();
        assertEquals(2, uploaded.size());
        assertEquals("SECOND", uploaded.get(1).get("type").asText());
        assertFalse("the uploaded log starts afresh", file.exists());
    }
}
