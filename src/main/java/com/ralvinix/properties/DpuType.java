/*
 * The two kinds of DPU a target definition can name.
 */
package com.ralvinix.properties;

public enum DpuType {
    simulator,
    hardware
}
