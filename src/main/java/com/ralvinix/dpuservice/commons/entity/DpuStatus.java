/*
 * Per-thread states indexed by thread number. A number outside the list throws
 * IndexOutOfBoundsException.
 */
package com.ralvinix.dpuservice.commons.entity;

import java.util.List;

public record DpuStatus(List<ThreadState> threadStates) {
    public enum ThreadState { IDLE, RUN, ERROR }

    public ThreadState stateOfThreadNumber(int thread) {
        return threadStates.get(thread);
    }
}
