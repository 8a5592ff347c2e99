/*
 * Record pairing a program counter with a stack pointer.
 */
package com.ralvinix.dpuservice.client.std;

public record VariableScope(int pc, int stackPointer) {
}
