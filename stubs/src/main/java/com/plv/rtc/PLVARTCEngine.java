/*
 * Links engines through a static map from channel name to members, guarded by synchronizing on
 * that map. Each callback is queued on one shared daemon thread, so callbacks queued by execute
 * run in queue order. A uid of 0 at join takes the next number of a process-wide counter, the
 * first being 10001; a second join before leaveChannel answers -17 and queues nothing. Volume
 * reports start at join only if a positive interval was set beforehand.
 */
package com.plv.rtc;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Stand-in for the RTC engine (not served anywhere): no audio, video or network. Setters record and
 * answer 0. Engines that join the same channel name in one process see each other, and each call answers
 * with the callbacks that follow from it, on one callback thread. A channel key is valid for
 * {@value #TOKEN_LIFETIME_PROPERTY} milliseconds (a day by default): with a quarter of that left the
 * engine calls onTokenPrivilegeWillExpire, at its end onRequestToken; renewToken starts a new lifetime.
 */
public class PLVARTCEngine {
    public static final String TOKEN_LIFETIME_PROPERTY = "plv.rtc.tokenLifetimeMs";
    private static final String TAG = "PLVARTCEngine";
    private static final int USER_OFFLINE_QUIT = 0;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static final Map<String, List<PLVARTCEngine>> CHANNELS = new HashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(10000);
    private static final ScheduledExecutorService CALLBACKS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PLVARTCEngine-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    private final IPLVARtcEngineEventHandler handler;
    private final List<ScheduledFuture<?>> tokenTimers = new ArrayList<>();
    private ScheduledFuture<?> volumeTimer;
    private int width, height, clientRole = 2, volumeInterval;
    private boolean videoEnabled, localVideoEnabled = true, videoMuted, audioMuted;
    private String channel, token;
    private int uid;
    private long joinedAt;

    private PLVARTCEngine(IPLVARtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static PLVARTCEngine create(Context context, String appId, IPLVARtcEngineEventHandler handler) {
        return new PLVARTCEngine(handler);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setVideoEncoderConfiguration(int width, int height, int frameRate, int bitrate, int orientationMode) {
        this.width = width;
        this.height = height;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        volumeInterval = interval;
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return true; // no device: a video call plays on the speaker
    }

    public int switchCamera() {
        return 0;
    }

    public SurfaceView createRenderView(Context context) {
        return new SurfaceView(context);
    }

    public int setupLocalVideo(SurfaceView view, int renderMode, int uid) {
        return 0;
    }

    public int setClientRole(final int role) {
        synchronized (CHANNELS) {
            final int oldRole = clientRole;
            clientRole = role;
            if (channel != null && oldRole != role) {
                CALLBACKS.execute(() -> handler.onClientRoleChanged(oldRole, role));
            }
        }
        return 0;
    }

    public int joinChannel(String token, final String channelName, String optionalInfo, int uid) {
        synchronized (CHANNELS) {
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            this.token = token;
            this.channel = channelName;
            this.uid = uid != 0 ? uid : NEXT_UID.incrementAndGet();
            joinedAt = System.currentTimeMillis();
            final int joinedUid = this.uid;
            CALLBACKS.execute(() -> handler.onJoinChannelSuccess(channelName, joinedUid, 0));
            List<PLVARTCEngine> members = CHANNELS.computeIfAbsent(channelName, name -> new ArrayList<>());
            for (final PLVARTCEngine other : members) {
                final int otherUid = other.uid;
                CALLBACKS.execute(() -> other.handler.onUserJoined(joinedUid, other.elapsed()));
                CALLBACKS.execute(() -> handler.onUserJoined(otherUid, 0));
            }
            members.add(this);
            scheduleToken();
            if (volumeInterval > 0) {
                volumeTimer = CALLBACKS.scheduleAtFixedRate(this::reportVolumes, volumeInterval, volumeInterval, TimeUnit.MILLISECONDS);
            }
        }
        return 0;
    }

    public int renewToken(String token) {
        Log.d(TAG, "renewToken " + token);
        synchronized (CHANNELS) {
            this.token = token;
            if (channel != null) {
                scheduleToken();
            }
        }
        return 0;
    }

    public int muteLocalAudioStream(final boolean muted) {
        synchronized (CHANNELS) {
            audioMuted = muted;
            final int mutedUid = uid;
            tellOthers(other -> other.onUserMuteAudio(mutedUid, muted));
        }
        return 0;
    }

    public int muteLocalVideoStream(final boolean muted) {
        synchronized (CHANNELS) {
            videoMuted = muted;
            final int mutedUid = uid;
            tellOthers(other -> other.onUserMuteVideo(mutedUid, muted));
        }
        return 0;
    }

    public int setupRemoteVideo(SurfaceView view, int renderMode, int uid) {
        synchronized (CHANNELS) {
            for (final PLVARTCEngine other : others()) {
                if (other.uid == uid && other.videoEnabled && other.localVideoEnabled && !other.videoMuted) {
                    final int elapsed = elapsed();
                    CALLBACKS.execute(() -> handler.onFirstRemoteVideoDecoded(other.uid, other.width, other.height, elapsed));
                }
            }
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            final int leftUid = uid;
            tellOthers(other -> other.onUserOffline(leftUid, USER_OFFLINE_QUIT));
            List<PLVARTCEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            channel = null;
            cancel(tokenTimers);
            if (volumeTimer != null) {
                volumeTimer.cancel(false);
            }
            CALLBACKS.execute(handler::onLeaveChannel);
        }
        return 0;
    }

    public void destroy() {
        leaveChannel();
    }

    /** The other members of this engine's channel; call it holding CHANNELS. */
    private List<PLVARTCEngine> others() {
        List<PLVARTCEngine> others = new ArrayList<>();
        if (channel != null) {
            others.addAll(CHANNELS.get(channel));
            others.remove(this);
        }
        return others;
    }

    /** Hands the callback to each other member's handler; call it holding CHANNELS. */
    private void tellOthers(final Consumer<IPLVARtcEngineEventHandler> callback) {
        for (final PLVARTCEngine other : others()) {
            CALLBACKS.execute(() -> callback.accept(other.handler));
        }
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - joinedAt);
    }

    private void scheduleToken() {
        cancel(tokenTimers);
        long lifetime = Long.getLong(TOKEN_LIFETIME_PROPERTY, TimeUnit.DAYS.toMillis(1));
        final String current = token;
        tokenTimers.add(CALLBACKS.schedule(() -> handler.onTokenPrivilegeWillExpire(current), lifetime * 3 / 4, TimeUnit.MILLISECONDS));
        tokenTimers.add(CALLBACKS.schedule(handler::onRequestToken, lifetime, TimeUnit.MILLISECONDS));
    }

    private static void cancel(List<ScheduledFuture<?>> timers) {
        for (ScheduledFuture<?> timer : timers) {
            timer.cancel(false);
        }
        timers.clear();
    }

    /** Every interval: the members that are not muted, at volume 0, as no microphone hears anything. */
    private void reportVolumes() {
        List<PLVARTCAudioVolumeInfo> speakers = new ArrayList<>();
        synchronized (CHANNELS) {
            if (channel == null) {
                return;
            }
            for (PLVARTCEngine member : CHANNELS.get(channel)) {
                if (!member.audioMuted) {
                    speakers.add(new PLVARTCAudioVolumeInfo(member.uid, 0));
                }
            }
        }
        handler.onAudioVolumeIndication(speakers.toArray(new PLVARTCAudioVolumeInfo[0]), 0);
    }
}
