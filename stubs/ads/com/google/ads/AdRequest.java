// Stand-in for the ad SDK, which no registry serves: a request that asks for nothing.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode {
        NO_FILL
    }

    /**
     * The device is ignored here, unlike the SDK's AdRequest, which records it as a test device.
     */
    public AdRequest addTestDevice(String device) {
        return this;
    }
}
