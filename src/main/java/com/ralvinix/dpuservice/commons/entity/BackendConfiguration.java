/*
 * Service answer giving the number of threads per DPU.
 */
package com.ralvinix.dpuservice.commons.entity;

public record BackendConfiguration(int nrOfThreadsPerDpu) {
}
