package com.ralvinix.dpuservice.commons.entity.debugger;

public record TypedValue(int typed, byte[] value) {
}
