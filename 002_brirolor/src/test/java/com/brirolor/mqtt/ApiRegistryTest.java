/*
 * Checks ApiRegistry's scan of @ApiMethod methods: a method taking a topic string and a typed
 * ApiMessage is registered under its api number, and one taking a raw ApiMessage or a plain String
 * is skipped. Registering a class whose apis are already in the map throws CODE_API_REPEATED.
 */
package com.brirolor.mqtt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ApiRegistryTest {

    static class Handlers {
        @ApiMethod(api = 7)
        void withTopic(String topic, ApiMessage<String> message) {
        }

        @ApiMethod(api = 8)
        void raw(ApiMessage message) {
        }

        @ApiMethod(api = 9)
        void wrongParameter(String message) {
        }
    }

    @Test
    public void registersTheTwoHandlerFormsAndRefusesRepeatedApis() throws Exception {
        LinkedHashMap<Integer, MethodEntry> handlers = new LinkedHashMap<>();
        // Together CommonFunction and EquipmentFunction give apis 1, 2, 3, 100, 101 and 1000;
        // Handlers adds only 7.
        ApiRegistry.registerClasses(new Class<?>[]{CommonFunction.class, EquipmentFunction.class, Handlers.class}, handlers);
        // A raw ApiMessage gives no body type and a String is no message: both are skipped.
        assertEquals(Set.of(1, 2, 3, 100, 101, 1000, 7), handlers.keySet());
        try {
            ApiRegistry.registerClass(CommonFunction.class, handlers);
            fail();
        } catch (ApiException e) {
            assertEquals(ApiException.CODE_API_REPEATED, e.code);
        }
    }
}
