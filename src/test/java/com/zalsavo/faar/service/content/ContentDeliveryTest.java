/*
 * Drives ContentManager and the content receivers against the backend from BackendRule, using a
 * ServerHarness that has already registered a user and an application. A place event leads to a
 * content search and a delivery. A fetched time trigger schedules an alarm, and when the alarm
 * fires, time content is searched. Push broadcasts become content without any request. Search and
 * history drop expired records and are cleared when the user unregisters. Every request goes
 * through a recording RestCall so that tests can count URLs, and every delivered event lands in
 * one blocking queue fed by the shared receiver.
 */
package com.zalsavo.faar.service.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendRule;
import backend.BackendServer;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.ContentDescriptorHistory;
import com.zalsavo.faar.protocol.content.ContentFilter;
import com.zalsavo.faar.protocol.content.ContentTimeTrigger;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.zalsavo.faar.service.util.privateapi.ObjectMapperFactory;
import com.dorrizo.usercontext.connector.mapper.ConnectorMapper;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;
import com.dorrizo.usercontext.protocol.ContentEvent;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Content on place, time and push events, search and history, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentDeliveryTest {
    /**
     * This is the organization that ServerHarness registers the application under.
     */
    private static final long ORG = ServerHarness.ORG;

    @Rule
    public final BackendRule backend = new BackendRule();

    private ServerHarness services;
    /**
     * The interests proxy returns this field for every call and reads it at call time, so the
     * value a test sets is what the SDK sees.
     */
    private boolean profiling;
    private InterestsProcessor interests;
    private RestCall restCall;
    /**
     * A copy-on-write list lets sent() iterate while a worker thread appends a request.
     */
    private final List<String> sent = new CopyOnWriteArrayList<String>();
    /**
     * Delivery can happen on another thread, so tests poll this queue with a timeout instead of
     * reading a list.
     */
    private final BlockingQueue<ContentEvent> delivered = new LinkedBlockingQueue<ContentEvent>();
    /**
     * Every manager built by contentManager registers this same receiver, so events from all
     * managers in a test share the queue.
     */
    private final InternalContentConnectorReceiver receiver = new InternalContentConnectorReceiver() {
        @Override public void contentEvent(ContentEvent contentEvent) {
            delivered.add(contentEvent);
        }

        @Override public void permissionChanged() {
        }
    };

    @Before
    public void setUp() throws Exception {
        services = new ServerHarness(backend.server());
        // Each request is recorded as "<method> <url>" and then passed unchanged to the harness's
        // real RestCall.
        restCall = new RestCall() { // records what the SDK sends
            @Override public <T> T exchange(String url, HttpMethod method, HttpHeaders headers, Object body, Class<T> type) {
                sent.add(method + " " + url);
                return services.restCall.exchange(url, method, headers, body, type);
            }
        };
        // The interface is implemented by a dynamic proxy, so no method of InterestsProcessor
        // needs a hand-written stub.
        interests = (InterestsProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InterestsProcessor.class}, (proxy, method, args) -> profiling);
    }

    @Test
    public void placeEventContentIsSearchedRecordedAndDelivered() throws Exception {
        // The content is tied to place 42, which is the place id that placeEvent() reports.
        server().addPlaceContent(42, descriptor("c1", "Coffee", 60000L));
        // A first manager with communications disabled handles the same event before the manager
        // under test does.
        contentManager(true).getPlaceEvents().onEvent(placeEvent());
        ContentManager manager = contentManager(false);

        manager.getPlaceEvents().onEvent(placeEvent());

        ContentEvent event = delivered.poll(10, TimeUnit.SECONDS);
        assertEquals("PLACE", event.getType());
        assertEquals("Coffee", event.getContent().get(0).getTitle());
        assertEquals(1, (int) manager.getHistory(ORG).get(0).getDeliveredToUserCount());
        // Only one request ending in content/search?filter=false is expected across both managers.
        // The filter flag follows the interests proxy: it is false here and true in the time test,
        // where profiling is set.
        assertEquals("communications disabled: one search only", 1, sent("content/search?filter=false"));
    }

    @Test
    public void timeTriggerAlarmBringsTimeContent() throws Exception {
        profiling = true;
        // The trigger two hours ahead should get an alarm. The one three days ahead should stay in
        // the cache, as checked below.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 2);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        server().addTimeTrigger(ORG, trigger("t1", due));
        server().addTimeTrigger(ORG, trigger("t2", later));
        server().addTimeContent(ORG, descriptor("c2", "Lunch", 60000L));
        TimeEventNotifier timeEvents = new TimeEventNotifier();
        timeEvents.addListener(contentManager(false).getTimeEvents());
        // The assertion that follows requires the receiver to be registered with
        // RECEIVER_NOT_EXPORTED.
        new GetTimeTriggerContentReceiver(services.context, timeEvents, ObjectMapperFactory.createWrapper()).start();
        assertTrue("other apps' broadcasts are kept out", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().anyMatch(r -> r.broadcastReceiver instanceof GetTimeTriggerContentReceiver
                        && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // The fetcher stores triggers in this cache and hands them to a scheduler that sets alarms
        // through alarmScheduler.
        TimeTriggerCache cache = new TimeTriggerCache();
        TimeTriggerAlarmScheduler alarmScheduler = new TimeTriggerAlarmScheduler(services.context, ObjectMapperFactory.createWrapper());
        TimeTriggerFetcher fetcher = new TimeTriggerFetcher(services.account, interests, services.urlBuilder, restCall,
                new Placeholder(), cache, new TimeTriggerScheduler(alarmScheduler, cache, new Placeholder()));

        ServerHarness.await(fetcher::fetchTimeTriggers);

        ShadowAlarmManager alarms = shadowOf(services.context.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // trigger() copies fields only down to the minute, so the expected alarm time is due cut
        // back to a whole minute.
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals("the later trigger waits in the cache", "t2", cache.getTimeTriggers().get(0).getCampaignId());

        alarms.fireAlarm(alarm);
        // Firing the alarm posts a broadcast, and idling the main looper runs the receiver before
        // the test polls.
        shadowOf(Looper.getMainLooper()).idle();

        ContentEvent event = delivered.poll(10, TimeUnit.SECONDS);
        assertEquals("TIME", event.getType());
        // The event's time is the trigger's whole-minute time, not the moment the alarm fired.
        assertEquals(due.getTimeInMillis(), (long) event.getTime());
        assertEquals("Lunch", event.getContent().get(0).getTitle());
        assertEquals(1, sent("content/search/timeevent?filter=true"));
    }

    @Test
    public void instantPushIsDeliveredWithoutServer() throws Exception {
        new GetInstantPushReceiver(services.context, contentManager(false)).start();
        // Only a sender holding this permission reaches the receiver (Robolectric checks it on the app).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");

        // Only the first push should be delivered. The second has type "XX" instead of "IC", and
        // the third has a blank action tag.
        services.context.sendBroadcast(push("IC", "Sale", "open:sale"));
        services.context.sendBroadcast(push("XX", "Other", "open:other"));
        services.context.sendBroadcast(push("IC", "Blank", " "));
        shadowOf(Looper.getMainLooper()).idle();

        ContentEvent event = delivered.poll();
        assertEquals("PUSH", event.getType());
        assertEquals("Sale", event.getContent().get(0).getTitle());
        // The XD extra of the push comes through as the content attribute "XD".
        assertEquals("open:sale", event.getContent().get(0).getAttributes().get("XD"));
        assertNull("not instant content, or no action tag", delivered.poll());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void searchAndHistoryKeepOnlyLiveRecordsOfTheUser() throws Exception {
        server().addPlaceContent(42, descriptor("c1", "Coffee", 60000L));
        // c3 gets a far shorter expires value than c1. After the 20 ms sleep it is left out of the
        // history, although both are delivered.
        server().addPlaceContent(42, descriptor("c3", "Flash", 1L));
        final ContentManager manager = contentManager(false);
        // The manager listens to the user service, which is how unregistering below clears its
        // history.
        services.userService.addUserListener(manager);

        List<ContentDescriptor> found = ServerHarness.await(cb -> manager.searchContent(new ContentFilter(), cb));
        assertEquals(2, found.size());

        manager.getPlaceEvents().onEvent(placeEvent());
        assertEquals(2, delivered.poll(10, TimeUnit.SECONDS).getContent().size());
        Thread.sleep(20);
        List<ContentDescriptorHistory> history = manager.getHistory(ORG);
        assertEquals(1, history.size());
        assertEquals("c1", history.get(0).getContentDescriptor().getCampaignId());

        ServerHarness.await(services.userService::unregister);
        assertTrue(manager.getHistory(ORG).isEmpty());
    }

    /**
     * Each call builds a fresh manager with its own ContentRecordCache over the shared context.
     * isCommunicationsDisabled is fixed to the argument, and the manager is hooked to the shared
     * receiver.
     */
    private ContentManager contentManager(final boolean communicationsDisabled) {
        UserContextProperties properties = new UserContextProperties(services.context) {
            @Override public boolean isCommunicationsDisabled() {
                return communicationsDisabled;
            }
        };
        ContentManager manager = new ContentManager(interests, new ContentRecordCache(services.context), restCall,
                services.urlBuilder, services.notifier, new ConnectorMapper(), properties, services.eventLog(),
                services.account);
        manager.registerReceiver(receiver);
        return manager;
    }

    private BackendServer server() {
        return backend.server();
    }

    /**
     * Counts recorded requests by suffix. For example, "<method>
     * <base>/content/search/timeevent?filter=true" counts for
     * "content/search/timeevent?filter=true" but not for "content/search?filter=false".
     */
    private int sent(String urlEnd) {
        int count = 0;
        for (String request : sent) {
            count += request.endsWith(urlEnd) ? 1 : 0;
        }
        return count;
    }

    private static ContentDescriptor descriptor(String campaignId, String title, Long expires) {
        ContentDescriptor descriptor = new ContentDescriptor();
        descriptor.setCampaignId(campaignId);
        descriptor.setTitle(title);
        descriptor.setExpires(expires);
        return descriptor;
    }

    private static OrganizationPlaceEvent placeEvent() {
        OrganizationPlaceEvent event = new OrganizationPlaceEvent();
        event.setOrganizationId(ORG);
        event.setPlaceId(42L);
        event.setTime(System.currentTimeMillis());
        return event;
    }

    /**
     * Copies the calendar down to the minute. Calendar.MONTH is zero-based and is copied
     * unchanged.
     */
    private static ContentTimeTrigger trigger(String campaignId, Calendar at) {
        ContentTimeTrigger trigger = new ContentTimeTrigger();
        trigger.setCampaignId(campaignId);
        trigger.setOrganizationId(ORG);
        trigger.setYear(at.get(Calendar.YEAR));
        trigger.setMonth(at.get(Calendar.MONTH));
        trigger.setDayOfMonth(at.get(Calendar.DAY_OF_MONTH));
        trigger.setHour(at.get(Calendar.HOUR_OF_DAY));
        trigger.setMinute(at.get(Calendar.MINUTE));
        return trigger;
    }

    /**
     * Builds a c2dm RECEIVE broadcast. Its CID is derived from the title, so each push carries a
     * distinct id.
     */
    private static Intent push(String type, String title, String actionTag) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("NT", type).putExtra("TL", title)
                .putExtra("DESC", "desc").putExtra("CID", "cid-" + title).putExtra("XD", actionTag);
    }
}
