/*
 * Checks that a typedef formats through its base int: bytes FD FF FF FF, read little-endian, give
 * -3.
 */
package com.ralvinix.dpuservice.commons.entity.debugger;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeTest {
    @Test
    void formatsATypedefAsTheIntItNames() {
        Map<Integer, Type> types = Map.of(0, new Type(0, "int", null, null), 1, new Type(1, "myint", 0, new FileDeclaration(0, 1)));
        assertEquals("-3", types.get(1).format(new byte[]{-3, -1, -1, -1}, types));
    }
}
