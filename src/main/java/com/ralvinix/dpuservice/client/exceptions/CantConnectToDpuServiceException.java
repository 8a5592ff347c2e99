/*
 * Checked error raised when no answer comes from the given host and port.
 */
package com.ralvinix.dpuservice.client.exceptions;

public class CantConnectToDpuServiceException extends Exception {
    public CantConnectToDpuServiceException(String host, int port) {
        super("No DPU service answers at " + host + ":" + port);
    }
}
