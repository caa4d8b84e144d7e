/*
 * Declares the callback contract that link-mic listeners implement. PolyvLinkMicEngineEventHandler
 * fans each engine callback out to every registered instance. The join, leave, user and mute
 * events are abstract and must be handled; the two audio callbacks have empty defaults.
 */
package com.easefun.polyv.linkmic;

import com.plv.rtc.PLVARTCAudioVolumeInfo;

abstract public class PolyvLinkMicAGEventHandler {

    /**
     * Optional hook with an empty body; the dispatcher shown does not forward audio quality, so
     * this is not called from there.
     */
    public void onAudioQuality(int uid, int quality, short delay, short lost) {

    }

    public void onAudioVolumeIndication(PLVARTCAudioVolumeInfo[] volumes, int totalVolume) {

    }

    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onJoinChannelSuccess(String channel, int uid, int elapsed);

    public abstract void onLeaveChannel();

    public abstract void onUserOffline(int uid, int reason);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onUserMuteVideo(int uid, boolean muted);

    public abstract void onUserMuteAudio(int uid, boolean muted);

}
