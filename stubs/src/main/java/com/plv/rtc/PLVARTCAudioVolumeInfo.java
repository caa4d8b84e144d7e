package com.plv.rtc;

/**
 * Stand-in for the RTC engine's volume report of one member (the engine is not served anywhere).
 */
public class PLVARTCAudioVolumeInfo {
    public int uid;
    public int volume;

    public PLVARTCAudioVolumeInfo(int uid, int volume) {
        this.uid = uid;
        this.volume = volume;
    }
}
