// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg): see ContentManager.
package com.kaltura.dtg;

public class Utils {
    /** The device has less free space than the rest of a download needs. */
    public static class LowDiskSpaceException extends java.io.IOException {
        LowDiskSpaceException(long needed, long available) {
            super("Not enough disk space: " + needed + " bytes needed, " + available + " available");
        }
    }
}
