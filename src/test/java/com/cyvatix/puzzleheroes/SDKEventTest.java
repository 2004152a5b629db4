/*
 * Checks every public field of SDKEvent holds its own name. field.get(null) also means every
 * public field must be static, or the test fails with a NullPointerException.
 */
package com.cyvatix.puzzleheroes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;

public class SDKEventTest {
    /** Unity matches the same strings: each value is exactly its field name. */
    @Test
    public void eachEventIsNamedAsItsField() throws Exception {
        for (Field field : SDKEvent.class.getFields()) {
            assertEquals(field.getName(), field.get(null));
        }
    }
}
