/*
 * Checks that each of the four run states maps to the expected Result, or, for FAULT, to a
 * DpuRunFailure that keeps the thread number.
 */
package com.ralvinix.dpuservice.client.helpers;

import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter.DpuRunFailure;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter.Result;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus.State;
import org.junit.jupiter.api.Test;

import static com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter.fromStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DpuRunStatusInterpreterTest {
    @Test
    void tellsRunningEndedPausedAndFaulted() throws Exception {
        assertEquals(new Result(true, false, 0), fromStatus(new DpuRunStatus(State.RUNNING, 0)));
        assertEquals(new Result(false, true, 1), fromStatus(new DpuRunStatus(State.ENDED, 1)));
        // PAUSED is the one state that gives both flags false.
        assertEquals(new Result(false, false, 2), fromStatus(new DpuRunStatus(State.PAUSED, 2)));
        // assertThrows returns the thrown exception, so its thread number, 3, can be checked.
        assertEquals(3, assertThrows(DpuRunFailure.class, () -> fromStatus(new DpuRunStatus(State.FAULT, 3))).getLastThread());
    }
}
