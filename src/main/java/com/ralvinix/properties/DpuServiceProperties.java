/*
 * Host and port of the DPU service, read from the system properties dpuservice.host and
 * dpuservice.port. When a property is absent, localhost and 8890 are used.
 */
package com.ralvinix.properties;

public class DpuServiceProperties {
    public static String serviceServerHost() {
        return System.getProperty("dpuservice.host", "localhost");
    }

    public static int httpServerPort() {
        return Integer.getInteger("dpuservice.port", 8890);
    }
}
