/*
 * Logging choices; stdout is the only one.
 */
package com.ralvinix.properties;

public enum DpuLogging {
    stdout
}
