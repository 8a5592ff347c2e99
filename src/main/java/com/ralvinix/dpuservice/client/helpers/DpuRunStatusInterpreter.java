/*
 * Reduces a DpuRunStatus to two flags and the last thread number, and raises a fault as an
 * exception instead of returning it.
 */
package com.ralvinix.dpuservice.client.helpers;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;

public class DpuRunStatusInterpreter {
    /**
     * For PAUSED, both flags are false.
     */
    public record Result(boolean dpuStillRunning, boolean dpuProgramEnded, int lastThread) {
    }

    /**
     * For thread 0 the message reads: The DPU program faulted in thread 0.
     */
    public static class DpuRunFailure extends DpuServiceException {
        private final int lastThread;

        DpuRunFailure(int lastThread) {
            super("The DPU program faulted in thread " + lastThread);
            this.lastThread = lastThread;
        }

        public int getLastThread() {
            return lastThread;
        }
    }

    public static Result fromStatus(DpuRunStatus status) throws DpuRunFailure {
        // FAULT is checked first, so a Result never stands for a fault.
        if (status.state() == DpuRunStatus.State.FAULT) {
            throw new DpuRunFailure(status.lastThread());
        }
        return new Result(status.state() == DpuRunStatus.State.RUNNING, status.state() == DpuRunStatus.State.ENDED, status.lastThread());
    }
}
