package com.zalsavo.faar.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserContextPropertiesTest {

    @Test
    public void readsTheShippedSettingsFile() {
        UserContextProperties properties = new UserContextProperties(RuntimeEnvironment.getApplication());
        assertEquals("server", properties.getClientMode());
        assertTrue(properties.isServerMode());
        assertFalse(properties.isClientOnlyMode());
        assertFalse(properties.isCommunicationsDisabled());
        assertFalse(properties.isBackgroundGeofencingDisabled());
        assertTrue(properties.getBaseServiceUrl().endsWith("/"));
        assertNotNull(properties.getContextServiceAction());
        assertNotNull(properties.getUserCredentialEmailDomain());
    }

    @Test
    public void systemPropertyPointsTheBaseUrlElsewhere() {
        System.setProperty(UserContextProperties.BASE_URL_OVERRIDE, "http://127.0.0.1:8099/");
        try {
            assertEquals("http://127.0.0.1:8099/",
                    new UserContextProperties(RuntimeEnvironment.getApplication()).getBaseServiceUrl());
        } finally {
            System.clearProperty(UserContextProperties.BASE_URL_OVERRIDE);
        }
    }
}
