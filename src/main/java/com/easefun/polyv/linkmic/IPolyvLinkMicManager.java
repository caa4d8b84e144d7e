/*
 * Declares the link-mic (co-hosting) operations a caller drives: joining and leaving a channel,
 * muting, rendering local and remote video, and switching between audience and broadcaster roles.
 * Listeners registered through it receive the channel's callbacks. PolyvLinkMicProcessor
 * implements it over an RTC engine.
 */
package com.easefun.polyv.linkmic;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

public interface IPolyvLinkMicManager {
    int muteLocalVideo(boolean mute);

    int muteLocalAudio(boolean mute);

    void addEventHandler(PolyvLinkMicAGEventHandler handler);

    void removeEventHandler(PolyvLinkMicAGEventHandler handler);

    void joinChannel(String channelName);

    void joinChannel(String channelName, int uid);

    void leaveChannel();

    void setupRemoteVideo(SurfaceView videoView, int renderMode, int uid);

    SurfaceView createRendererView(Context context);

    void switchCamera();

    void destroy(ViewGroup viewGroup);

    /**
     * Returned as a decimal string of the uid last given to joinChannel.
     */
    String getLinkMicUid();

    boolean isJoinStatus();

    int setupLocalVideo(SurfaceView videoView, int renderMode, int uid);

    void setPPTStatus(boolean showPPT);

    void switchRoleToAudience(); // 观众
    void switchRoleToBroadcaster(); // 主播

    void enableLocalVideo(boolean enabled);

}
