/*
 * Mutable settings shared between the processor and the event handler.
 */
package com.easefun.polyv.linkmic;

public class PolyvLinkMicEngineConfig {
    public int mClientRole;
    public String mChannel;
    public int mVideoProfile;
    /**
     * The cast keeps the low 32 bits of the clock, and abs makes the value non-negative except for
     * Integer.MIN_VALUE, which abs returns unchanged. onJoinChannelSuccess overwrites this with
     * the uid the engine reports.
     */
    public int mUid = Math.abs((int) System.currentTimeMillis()); // uint

    PolyvLinkMicEngineConfig() {
    }

    public void reset() {
        mChannel = null;
    }
}
