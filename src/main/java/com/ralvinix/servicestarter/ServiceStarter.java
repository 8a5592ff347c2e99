/*
 * Starts a DPU service inside this JVM unless something already accepts connections at host and
 * port, and remembers whether it did so.
 */
package com.ralvinix.servicestarter;

import com.ralvinix.dpuservice.server.DpuServiceServer;

import java.io.IOException;
import java.net.Socket;

public class ServiceStarter {
    private static boolean runningInProcess = false;

    public static void startIfNeeded(String host, int port) throws IOException {
        try (Socket ignored = new Socket(host, port)) {
            // a service already answers there
        }
        catch (IOException nothingAnswers) {
            DpuServiceServer.start(port);
            // This is set only after start returns, so a start that throws leaves it false.
            runningInProcess = true;
        }
    }

    public static boolean isRunningInProcess() {
        return runningInProcess;
    }
}
