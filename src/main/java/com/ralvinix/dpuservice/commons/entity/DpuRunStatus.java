/*
 * Run state of a DPU, plus the lastThread number the service sent with it.
 */
package com.ralvinix.dpuservice.commons.entity;

public record DpuRunStatus(State state, int lastThread) {
    public enum State { RUNNING, PAUSED, FAULT, ENDED }
}
