/*
 * Checked error carrying the service's reason for refusing a call.
 */
package com.ralvinix.dpuservice.client.exceptions;

public class DpuServiceException extends Exception {
    public DpuServiceException(String reason) {
        super(reason);
    }
}
