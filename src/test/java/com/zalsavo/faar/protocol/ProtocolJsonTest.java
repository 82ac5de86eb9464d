package com.zalsavo.faar.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.protocol.content.ContentAttributes;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.ContentFilter;
import com.zalsavo.faar.protocol.content.ContentTimeTrigger;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The beans that travel to and from the backend survive a JSON round trip through a strict
 * ObjectMapper (unknown properties fail).
 */
public class ProtocolJsonTest {
	private final ObjectMapper mapper = new ObjectMapper();

	private <T> T roundTrip(Object bean, Class<T> type) throws Exception {
		return mapper.readValue(mapper.writeValueAsString(bean), type);
	}

	@Test
	public void userKeepsRoleAndPassword() throws Exception {
		User user = new User();
		user.setId(7L);
		user.setEmail("a@b");
		user.setPassword("pw");
		user.setRole(UserRole.ANONYMOUS.toString());
		User back = roundTrip(user, User.class);
		assertTrue(back.amIAnonymous());
		assertFalse(back.amIRegistered());
		assertEquals(Long.valueOf(7), back.getId());
		assertEquals("pw", back.getPassword());
	}

	@Test
	public void registrationBeansRoundTrip() throws Exception {
		Application application = new Application();
		application.setApiKey("key");
		application.setIdentifier("com.example");
		application.setCustomOptIn(true);
		// the rejected-application store matches by equals
		assertEquals(application, roundTrip(application, Application.class));

		UserApplication app = new UserApplication();
		app.setApplicationId(3L);
		app.setOrganizationId(4L);
		app.setValid(true);
		app.setSubscriptionPermission(true);
		UserApplication back = roundTrip(app, UserApplication.class);
		assertTrue(back.isValid() && back.isSubscriptionPermission() && !back.isLocationPermission());
		assertEquals(4L, (long) back.getOrganizationId());
	}

	@Test
	public void contentAndEventsRoundTrip() throws Exception {
		ContentAttributes attributes = new ContentAttributes();
		attributes.add("XD", "tag");
		ContentDescriptor descriptor = new ContentDescriptor();
		descriptor.setCampaignId("c1");
		descriptor.setContentAttributes(attributes);
		descriptor.setExpires(5000L);
		ContentDescriptor[] descriptors = roundTrip(new ContentDescriptor[] { descriptor }, ContentDescriptor[].class);
		assertEquals("tag", descriptors[0].getContentAttributes().getAttributes().get("XD"));
		assertEquals(Long.valueOf(5000), descriptors[0].getExpires());
		mapper.writeValueAsString(new ContentFilter());

		ContentTimeTrigger trigger = new ContentTimeTrigger();
		trigger.setMonth(11);
		trigger.setMinute(30);
		trigger.setOrganizationId(4L);
		ContentTimeTrigger triggerBack = roundTrip(trigger, ContentTimeTrigger.class);
		assertEquals(11, triggerBack.getMonth());
		assertEquals(30, triggerBack.getMinute());
		// what fires for a trigger is read back as a TimeEvent
		TimeEvent timeEvent = new ObjectMapper().configure(
				org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(mapper.writeValueAsString(trigger), TimeEvent.class);
		assertEquals(Long.valueOf(4), timeEvent.getOrganizationId());

		OrganizationPlaceEvent event = new OrganizationPlaceEvent();
		event.setPlaceId(9L);
		event.setType(PlaceEventType.AT.name());
		OrganizationPlaceEvents events = new OrganizationPlaceEvents();
		events.getOrganizationPlaceEvents().add(event);
		OrganizationPlaceEvent eventBack = roundTrip(events, OrganizationPlaceEvents.class).getOrganizationPlaceEvents().get(0);
		assertEquals(Long.valueOf(9), eventBack.getPlaceId());
		assertEquals("AT", eventBack.getType());

		ClientEvent clientEvent = new ClientEvent();
		clientEvent.getAttributes().put("CONTENT_ID", "u1");
		clientEvent.setTimeZoneOffset(7200000);
		ClientEvent clientBack = roundTrip(clientEvent, ClientEvent.class);
		assertEquals("u1", clientBack.getAttributes().get("CONTENT_ID"));
		assertEquals(7200000, clientBack.getTimeZoneOffset());
	}
}
