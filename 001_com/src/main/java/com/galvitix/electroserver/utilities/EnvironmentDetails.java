/*
 * Reads the JVM's heap figures from Runtime and returns them as a three-element array of byte
 * counts.
 */
package com.galvitix.electroserver.utilities;

/**
 *         Static util class for various environment details.
 */
public class EnvironmentDetails {

    public static long[] getMemoryStatistics(){

        long stats[] = new long[3];

        Runtime runTime = Runtime.getRuntime();

        long totalMemory = runTime.totalMemory();
        long maxMemory = runTime.maxMemory();
        long freeMemory = runTime.freeMemory();

        // Callers rely on this slot order: 0 total, 1 maximum, 2 free.
        stats[0] = totalMemory;
        stats[1] = maxMemory;
        stats[2] = freeMemory;

        return stats;
    }


}
