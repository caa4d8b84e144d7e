/*
 * Engine events for one listener: joins, leaves, mutes, first frames, volumes, audio quality, key
 * expiry, errors, warnings and role changes.
 */
package com.plv.rtc;

/**
 * Stand-in for the RTC engine's callbacks (the engine is not served anywhere): each one is empty until
 * the caller overrides it.
 */
public abstract class IPLVARtcEngineEventHandler {

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    }

    public void onAudioVolumeIndication(PLVARTCAudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onLeaveChannel() {
    }

    public void onRequestToken() {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onWarning(int warn) {
    }

    public void onClientRoleChanged(int oldRole, int newRole) {
    }
}
