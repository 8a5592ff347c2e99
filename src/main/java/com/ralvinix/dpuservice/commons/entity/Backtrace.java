/*
 * Call stack decoded from JSON: entries holding function name, pc, stack pointer and a list of
 * strings. Both accessors return the stored lists as they are.
 */
package com.ralvinix.dpuservice.commons.entity;

import java.util.List;

public record Backtrace(List<CallStackEntry> entries) {
    public List<CallStackEntry> toJavaList() {
        return entries;
    }

    public record CallStackEntry(String functionName, int pc, int stackPointer, List<String> variables) {
        public List<String> variablesAsJavaList() {
            return variables;
        }
    }
}
