/*
 * Raw value bytes paired with the code of the Type that formats them.
 */
package com.ralvinix.dpuservice.commons.entity.debugger;

public record TypedValue(int typeCode, byte[] value) {
}
