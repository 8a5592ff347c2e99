/*
 * Formats raw value bytes by following typedef codes through a code-to-type map until a base int
 * is reached.
 */
package com.ralvinix.dpuservice.commons.entity.debugger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;

/** An int (typedefOf null) or a typedef of the type whose code is typedefOf. */
public record Type(int code, String name, Integer typedefOf, FileDeclaration declaredAt) {
    public Optional<FileDeclaration> declaration() {
        return Optional.ofNullable(declaredAt);
    }

    public String name(Map<Integer, Type> types) {
        return name;
    }

    public String format(byte[] value, Map<Integer, Type> types) {
        if (typedefOf != null) {
            // The map must hold every code along the chain; a missing code gives null here, and
            // the call then fails.
            return types.get(typedefOf).format(value, types);
        }
        // Reads the first four bytes as a little-endian int, and any further bytes are ignored.
        // Fewer than four bytes throws BufferUnderflowException.
        return String.valueOf(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
