/*
 * Fetches content from a REST backend when place or time events arrive, records what was
 * delivered, and passes it on to receivers and analytics. The place and time listeners forward to
 * onPlaceEvent and onTimeEvent. Those post the event and hand the response to PlaceContentCallback
 * or TimeContentCallback, which store ContentRecord entries through storePlaceRecords or
 * storeTimeRecords and then call deliverContent. Push messages reach deliverContent directly
 * through handlePush. The shared ContentRecordCache backs getHistory and is cleared when the user
 * is deleted.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.PushEvent;
import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.protocol.analytics.AttributeType;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.protocol.analytics.EventType;
import com.zalsavo.faar.protocol.content.ContentAttributes;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.ContentDescriptorHistory;
import com.zalsavo.faar.protocol.content.ContentFilter;
import com.zalsavo.faar.protocol.content.EventContent;
import com.zalsavo.faar.protocol.content.PushEventContent;
import com.zalsavo.faar.service.CallbackRegistry;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.exception.UserNotFoundException;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.connector.mapper.ConnectorMapper;
import com.dorrizo.usercontext.connector.mapper.ContentMapper;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;
import com.dorrizo.usercontext.protocol.ContentEvent;
import com.dorrizo.usercontext.protocol.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentManager extends CallbackRegistry<EventContent> implements ContentService, UserDeletionListener {
	static final Logger logger = LoggerFactory.getLogger(ContentManager.class);

	/**
	 * Shared by all instances. getSortedRecords sorts with it and then reverses, so history comes
	 * out in the reverse of this comparator's order.
	 */
	private static final ContentLoaderImpl recordComparator = new ContentLoaderImpl();
	private final RestCall restCall;
	private final UrlBuilder urlBuilder;
	private final InterestsProcessor interestsProcessor;
	/**
	 * Keyed by campaign ID. Each store call replaces the previous record for that campaign and
	 * carries over its display count.
	 */
	private final ContentRecordCache recordStore;
	private final RunnerListener<OrganizationPlaceEvent> placeListener;
	private final RunnerListener<TimeEvent> timeListener;
	/**
	 * Receives both the ContentEvent notifications from deliverContent and the receivers added
	 * through registerReceiver.
	 */
	private final UserContextContentEventListener contentEventListener;
	private UserContextProperties contextProperties;
	private UserAccount userAccount;
	private EventLogProcessor eventLog;

	public ContentManager(
		                  final InterestsProcessor interestsAgent,
			              final ContentRecordCache recordCache,
			              final RestCall restCall,
			              final UrlBuilder urlBuilder, 
			              final UserContextContentEventListener contentEventListener,
			              ConnectorMapper connectorMapper, 
			              UserContextProperties properties,
			              EventLogProcessor eventLogProcessor, 
			              UserAccount userAccount) {
		
		this.interestsProcessor = interestsAgent;
		this.restCall = restCall;
		this.urlBuilder = urlBuilder;
		this.recordStore = recordCache;
		this.contentEventListener = contentEventListener;
		this.contextProperties = properties;
		this.eventLog = eventLogProcessor;
		this.userAccount = userAccount;

		// Only onEvent does anything; the lifecycle and deletion hooks are empty. User deletion
		// reaches the record cache only through this class's own userDeleted.
		placeListener = new RunnerListener<OrganizationPlaceEvent>() {
			@Override
			public void onEvent(final OrganizationPlaceEvent event) {
				onPlaceEvent(event);
			}
			@Override
			public void start() {
			}
			@Override
			public void stop() {
			}
			@Override
			public void userDeleted() {
			}
		};
		
		// Same shape as placeListener, forwarding time events to onTimeEvent.
		timeListener = new RunnerListener<TimeEvent>() {
			@Override
			public void onEvent(TimeEvent timeEvent) {
				onTimeEvent(timeEvent);
			}
			@Override
			public void start() {
			}
			@Override
			public void stop() {
			}
			@Override
			public void userDeleted() {
			}
		};

	}

	/**
	 * Copies the cache contents so that sorting and reversing never touch the store's own
	 * collection.
	 */
	private List<ContentRecord> getSortedRecords() {
		final List<ContentRecord> records = new ArrayList<ContentRecord>(
				recordStore.getAll());
		Collections.sort(records, recordComparator);
		Collections.reverse(records);
		return records;
	}
	
	/**
	 * Builds history for one organization from the cached records, in reversed comparator order,
	 * and logs every returned descriptor as queried content. organizationId must be non-null
	 * because equals is called on it. Records with a null organization ID never match.
	 */
	public List<ContentDescriptorHistory> getHistory(Long organizationId) {
		
		List<ContentRecord> records = getSortedRecords();

		List<ContentDescriptorHistory> history = new ArrayList<ContentDescriptorHistory>(
				records.size());
		
		// Each matching record's descriptor, display count and last event time become one history
		// entry.
		for (ContentRecord record : getSortedRecords()) {
			
			if (organizationId.equals(record.getOrganizationId())) {
				
				ContentDescriptorHistory con = new ContentDescriptorHistory();
				con.setContentDescriptor(record.getContentDescriptor());
				con.setDeliveredToUserCount(record.getDisplayCount());
				con.setLastDeliveryTime(record.getEventTime());
				history.add(con);
			}
		}
		
		//Log the queried content
		List<ContentDescriptor> contentList = new ArrayList<ContentDescriptor>();
		
		for (ContentDescriptorHistory con : history) {
			contentList.add(con.getContentDescriptor());
		}
		
		// Logging runs on every call. A query with no matching records logs nothing and returns an
		// empty list.
		logQueriedContent(contentList);
		
		return history;
	}

	public void searchContent(ContentFilter filter,
			ServiceCallback<List<ContentDescriptor>> callback) {
		
		// The filter is posted to the content/search/contentattributes path under the user ID.
		// Results reach the caller through ContentListCallback, which also logs them as queried.
		String url = urlBuilder.buildUrlWithUserId("content", "search", "contentattributes"); 
		RestPostWorker<ContentFilter, ContentDescriptor[]> worker = new RestPostWorker<ContentFilter, ContentDescriptor[]>(restCall);
		worker.post(url, filter, ContentDescriptor[].class, new ContentListCallback(this, callback));
	}

	/**
	 * Drops all stored records, so history starts empty afterwards.
	 */
	public void userDeleted() {
		recordStore.clear();
	}

	/**
	 * Both listeners are created once in the constructor, so every call returns the same instance.
	 */
	public RunnerListener<OrganizationPlaceEvent> getPlaceEvents() {
		return placeListener;
	}


	public RunnerListener<TimeEvent> getTimeEvents() {
		return timeListener;
	}
	
	public void onPlaceEvent(OrganizationPlaceEvent placeEvent) {
		// When communications are disabled, the event is dropped with no request and no callback.
		if (!contextProperties.isCommunicationsDisabled()) {
			RestPostWorker<OrganizationPlaceEvent, ContentDescriptor[]> worker = null;
			Long organizationId = placeEvent.getOrganizationId();
			boolean profiling = isProfilingAllowed();
			try {
				// The profiling flag is appended as a query string. This gives search?filter=true
				// when profiling is allowed and search?filter=false otherwise.
				String url = urlBuilder.buildUrlWithUserId("content", "search" + buildFilterQuery(profiling));
				worker = new RestPostWorker<OrganizationPlaceEvent, ContentDescriptor[]>(restCall);
				// The callback keeps the originating event so the response can be stored and
				// delivered with its organization, place and time.
				worker.post(url, placeEvent, ContentDescriptor[].class, new PlaceContentCallback(this, placeEvent));
			} catch (UserNotFoundException e) {
				logger.debug("User does not exist, no need to fetch content");
			}
		}
	}
	
	/**
	 * Mirrors onPlaceEvent but posts to the timeevent path, for example
	 * content/search/timeevent?filter=true.
	 */
	public void onTimeEvent(TimeEvent timeEvent) {
		if (!contextProperties.isCommunicationsDisabled()) {
			RestPostWorker<TimeEvent, ContentDescriptor[]> worker = null;
			Long organizationId = timeEvent.getOrganizationId();
			boolean profiling = isProfilingAllowed();
			try {
				worker = new RestPostWorker<TimeEvent, ContentDescriptor[]>(restCall);
				worker.post(urlBuilder.buildUrlWithUserId("content", "search", "timeevent" + buildFilterQuery(profiling)), timeEvent, ContentDescriptor[].class, new TimeContentCallback(this, timeEvent));
			} catch (UserNotFoundException e) {
				logger.debug("User does not exist, no need to fetch content");
			}
		}
	}
	

	public void handlePush(PushEvent push) {
		// Pushes whose action tag is null, empty or whitespace only, such as "  ", are ignored
		// entirely.
		if (push.getActionTag() != null && push.getActionTag().trim().length() > 0) {
			// The organization comes from the current account, not from the push.
			Long organizationId = userAccount.getOrganizationId();
			PushEventContent content = new PushEventContent();
			content.setPushEvent(push);
			content.setOrganizationId(organizationId);
			// Builds a single descriptor from the push fields. The push's content UUID becomes the
			// campaign ID, and the action tag is stored under the XD attribute.
			ContentDescriptor descriptor = new ContentDescriptor();
			descriptor.setCampaignId(push.getContentUUID());
			descriptor.setDescription(push.getDescription());
			descriptor.setTitle(push.getTitle());
			ContentAttributes attributes = new ContentAttributes();
			attributes.add("XD", push.getActionTag());
			descriptor.setContentAttributes(attributes);
			content.addContentDescriptor(descriptor);
			// Unlike place and time content, push content is never written to the record cache, so
			// it never appears in getHistory.
			deliverContent(content);
		}
	}

	@Override
	public void registerReceiver(InternalContentConnectorReceiver receiver) {
		contentEventListener.addListener(receiver);
	}

	void deliverContent(EventContent deliveredContent) {
		// Content with no descriptors is not delivered at all. Empty search results therefore
		// produce no event, no analytics and no listener calls.
		if (!deliveredContent.getContentDescriptors().isEmpty()) {
			ContentEvent event = new ContentEvent();
			event.setType(deliveredContent.getType());
			event.setTime(deliveredContent.getEventTime());
			List descriptors = new ArrayList();
			if (deliveredContent.getContentDescriptors() != null) {
				for (ContentDescriptor continfo : deliveredContent.getContentDescriptors()) {
					descriptors.add(ContentMapper.toContent(continfo));
				}
			}
			event.setContent(descriptors);
			// Receivers are notified first, then analytics events are logged, then listeners
			// registered through CallbackRegistry get the original EventContent.
			contentEventListener.notifyContent(event);
			logContentDelivered(deliveredContent);
			notifyListeners(deliveredContent);
		}
	}
	
	//Logs Delivered Content
	void logContentDelivered(EventContent deliveredContent) {
		
		// Logs one client event per descriptor, carrying the descriptor's UUID as the content ID.
		for (ContentDescriptor descriptor : deliveredContent.getContentDescriptors()) {
			ClientEvent clientEvent = new ClientEvent();
			Map<String, String> clientParams = clientEvent.getAttributes();
			clientEvent.setType(EventType.CONTENT.CONTENT_DELIVERED
					.name());
			clientParams.put(AttributeType.CONTENT.CONTENT_ID.name(),
					descriptor.getUuid());
			
			// Time content adds only a trigger type. Place content also adds the place ID as the
			// trigger ID. Any other type, such as push content, gets just the content ID.
			if(Trigger.TYPE.TIME.name().equals(deliveredContent.getType())) {
			
			clientParams.put(AttributeType.CONTENT.TRIGGER_TYPE.name(),
					Trigger.TYPE.TIME.name());
			}
			else if (Trigger.TYPE.PLACE.name().equals(deliveredContent.getType())) {
				clientParams.put(AttributeType.CONTENT.TRIGGER_ID.name(),
						deliveredContent.getPlaceId().toString());
				
				clientParams.put(AttributeType.CONTENT.TRIGGER_TYPE.name(),
								Trigger.TYPE.PLACE.name());
			}
			
			eventLog.logClientEvent(clientEvent);
		}
	}
	
	
	//Logs Queried Content
	void logQueriedContent(List<ContentDescriptor> queriedContent) {
		
		// Each descriptor gets an event typed CONTENT_DELIVERED with trigger type QUERIED, which
		// separates queried results from time- or place-triggered deliveries.
		for (ContentDescriptor descriptor : queriedContent) {
			ClientEvent clientEvent = new ClientEvent();
			Map<String, String> clientParams = clientEvent.getAttributes();
			clientEvent.setType(EventType.CONTENT.CONTENT_DELIVERED
					.name());
			clientParams.put(AttributeType.CONTENT.CONTENT_ID.name(),
					descriptor.getUuid());
			clientParams.put(AttributeType.CONTENT.TRIGGER_TYPE.name(),
					Trigger.TYPE.QUERIED.name());
			eventLog.logClientEvent(clientEvent);
		}
	}
	
	
	private boolean isProfilingAllowed() {
		return interestsProcessor.isProfilingAllowed();
	}

	/**
	 * String concatenation of the Boolean yields "?filter=true" or "?filter=false"; both callers
	 * pass a primitive.
	 */
	private static String buildFilterQuery(Boolean profiling) {
		return "?filter=" + profiling;
	}

	protected final void storePlaceRecords(OrganizationPlaceEvent placeEvent,
			List<ContentDescriptor> descriptors) {
		// For each descriptor, builds a record stamped with the event's time, organization and
		// place. It then raises the display count from the stored record with the same campaign
		// ID.
		for (ContentDescriptor descriptor : descriptors) {
			ContentRecord record = new ContentRecord();
			record.setContentDescriptor(descriptor);
			record.setEventTime(placeEvent.getTime());
			record.setOrganizationId(placeEvent.getOrganizationId());
			record.setPlaceId(placeEvent.getPlaceId());
			ContentRecord oldRecord = recordStore.getRecord(descriptor
					.getCampaignId());
			// A missing old record and a null count both start from 0. So a first delivery stores
			// 1, and a record already at 2 becomes 3.
			Integer displayCount = 0;
			if (oldRecord != null) {
				displayCount = oldRecord.getDisplayCount();
			}
			displayCount = displayCount == null ? 0 : displayCount;
			record.setDisplayCount(displayCount + 1);
			// A missing expiry is passed to the cache as 0.
			Long expires = descriptor.getExpires() == null ? 0
					: descriptor.getExpires();
			recordStore.putRecord(descriptor.getCampaignId(), record, expires);
		}
	}

	/**
	 * Uses the same counting and expiry rules as storePlaceRecords, but sets no place ID and adds
	 * an optional time window.
	 */
	protected final void storeTimeRecords(TimeEvent timeEvent, List<ContentDescriptor> descriptors) {
		for (ContentDescriptor descriptor : descriptors) {
			ContentRecord record = new ContentRecord();
			record.setContentDescriptor(descriptor);
			record.setEventTime(timeEvent.getEventTime());
			record.setOrganizationId(timeEvent.getOrganizationId());
			ContentRecord oldRecord = recordStore.getRecord(descriptor.getCampaignId());
			Integer displayCount = oldRecord == null ? null : oldRecord.getDisplayCount();
			record.setDisplayCount((displayCount == null ? 0 : displayCount) + 1);
			// The interval is multiplied by 60 × 1000, so 5 becomes 300000. When it is null, the
			// record's window is left unset.
			Integer timeWindow = timeEvent.getTweenContentRandomInterval();
			if(timeWindow != null){
				record.setEventTimeWindow(timeWindow * 60 * 1000l);
			}
			recordStore.putRecord(descriptor.getCampaignId(), record,
					descriptor.getExpires() == null ? 0 : descriptor.getExpires());
		}
		
	}
	
	
}
