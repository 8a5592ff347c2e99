/*
 * Streams a DPU's captured stdout messages to a print stream on a thread of its own. run fetches
 * and prints repeatedly while the stop flag is unset, does one more fetch after stop is requested,
 * and then raises the stopping flag. The caller's order is to call stop, wait until isStopping
 * returns true, and only then read getException. Both flags are read and written under one shared
 * monitor, so the controlling thread and the logging thread see each other's updates.
 */
package com.ralvinix.dpurunner;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.session.DpuRestService;

import java.io.PrintStream;
import java.util.List;

public class Logger implements Runnable {
    /**
     * Set only by run when a fetch fails, and meant to be read after isStopping reports true.
     */
    private Exception exception = null;
    private boolean shouldRun = true;
    private boolean stopping = false;
    /**
     * Single shared lock for shouldRun and stopping; it is final, so every thread synchronizes on
     * the same object.
     */
    private final Boolean monitor = true;
    private final DpuRestService service;
    private final int dpuId;
    private final PrintStream printer;

    Logger(DpuRestService service, int dpuId, PrintStream printer) {
        this.service = service;
        this.dpuId = dpuId;
        this.printer = printer;
    }

    @Override
    public void run() {
        try {
            while (shouldRun()) {
                fetchAndPrintLogs(service, dpuId, printer);
            }

            // last fetch to get any remaining logs
            fetchAndPrintLogs(service, dpuId, printer);

            synchronized (monitor) {
                stopping = true;
            }
        }
        catch (CantConnectToDpuServiceException | DpuServiceException e) {
            // Recording the failure before raising stopping lets a caller that waits on isStopping
            // find it.
            exception = e;
            synchronized (monitor) {
                stopping = true;
            }
        }
    }

    /**
     * Prints each returned message as is, with no separator added; an empty list prints nothing.
     */
    private void fetchAndPrintLogs (DpuRestService service, int dpuId, PrintStream printer) throws CantConnectToDpuServiceException, DpuServiceException {
        List<String> messages = service.getStdoutLogcatMessages(dpuId);
        for (String message: messages) {
            printer.print(message);
        }
    }

    private boolean shouldRun () {
        boolean shouldRun;
        synchronized (monitor) {
            shouldRun = this.shouldRun;
        }
        return shouldRun;
    }

    void stop () {
        synchronized (monitor) {
            shouldRun = false;
        }
    }

    boolean isStopping () {
        boolean stopping;
        synchronized (monitor) {
            stopping = this.stopping;
        }
        return stopping;
    }

    Exception getException() {
        return exception;
    }
}
