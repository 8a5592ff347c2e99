/*
 * Immutable description of which DPU to ask for and where the service runs. The with methods
 * return altered copies.
 */
package com.ralvinix.properties;

public record DpuTargetDefinition(DpuType targetType, String targetProfile, String hostName, int hostPort) {
    public static DpuTargetDefinition forAServiceClient(String profile) {
        // A service client always targets the simulator type with the given profile.
        return withUserInput(DpuType.simulator, profile);
    }

    public static DpuTargetDefinition withUserInput(DpuType type, String profile) {
        // Host and port are read from system properties at call time, so -Ddpuservice.port given
        // to the JVM changes them.
        return new DpuTargetDefinition(type, profile, DpuServiceProperties.serviceServerHost(), DpuServiceProperties.httpServerPort());
    }

    public DpuTargetDefinition withHostName(String hostName) {
        return new DpuTargetDefinition(targetType, targetProfile, hostName, hostPort);
    }

    public DpuTargetDefinition withHostPort(int hostPort) {
        return new DpuTargetDefinition(targetType, targetProfile, hostName, hostPort);
    }
}
