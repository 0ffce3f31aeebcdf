/*
 * Checks DirectConfigParser. Given keys are read, absent optional keys keep their defaults, and a
 * missing clientId or input that is not a JSON object throws SdkInitException with CONFIG_INVALID.
 */
package com.privebex.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.privebex.sdk.SdkInitException;

import org.junit.Test;

public class DirectConfigParserTest {

    @Test
    public void goodConfigKeepsDefaultsForAbsentKeys() {
        DirectSdkConfig c = DirectConfigParser.parse(
                "{\"clientId\":\"c1\",\"apiBaseUrl\":\"http://h\",\"products\":[\"gem\"],\"recoveryMaxRetries\":5}");
        assertEquals("c1", c.clientId);
        assertEquals("http://h", c.apiBaseUrl);
        assertEquals("gem", c.products.get(0));
        assertEquals(5, c.recoveryMaxRetries);
        // locale defaults to null. termsVersion, cloudSaveDataKey, the debounce and the size limit
        // each have a fixed default.
        assertNull(c.locale);
        assertEquals("1", c.termsVersion);
        assertEquals("save", c.cloudSaveDataKey);
        // The debounce is read through a method, unlike the other settings, which are fields.
        assertEquals(3000, c.cloudSaveDebounceMillis());
        assertEquals(262144, c.cloudSaveMaxBytes);
    }

    @Test
    public void missingClientIdOrNonObjectIsConfigInvalid() {
        // The three inputs are an object without clientId, a JSON array and text that is not JSON.
        for (String bad : new String[]{"{\"apiBaseUrl\":\"http://h\"}", "[1]", "nope"}) {
            try {
                DirectConfigParser.parse(bad);
                fail(bad);
            } catch (SdkInitException e) {
                assertEquals("CONFIG_INVALID", e.getErrorCode());
            }
        }
    }
}
