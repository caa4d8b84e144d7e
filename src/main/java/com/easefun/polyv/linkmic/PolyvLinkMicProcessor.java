/*
 * Owns the RTC engine and implements IPolyvLinkMicManager on top of it, on a HandlerThread whose
 * looper is quit in destroy. The expected order is initConfig, which builds and configures the
 * engine, then addEventHandler and joinChannel, and finally leaveChannel and destroy. Callbacks
 * flow from the engine into mEngineEventHandler.rtcEventHandler, which updates the join state and
 * fans out to listeners. Most operations are silent no-ops while no engine exists;
 * createRendererView has no such guard.
 */
package com.easefun.polyv.linkmic;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.easefun.polyv.foundationsdk.log.PolyvCommonLog;
import com.plv.rtc.PLVARTCEngine;

import java.io.File;

public class PolyvLinkMicProcessor extends HandlerThread implements IPolyvLinkMicManager {

    private static final String TAG = "PolyvLinkMicProcessor";
    private final PolyvLinkMicEngineEventHandler mEngineEventHandler;
    private Context mContext;
    private PLVARTCEngine mRtcEngine;

    private static final int LINK_MIC_BITRATE = 280;
    private boolean showPPT;
    private String channelKey;
    private String appId;
    private int uid;

    public PolyvLinkMicProcessor(String name, Context ctx,
                                 PolyvLinkMicEngineConfig config) {
        // Priority 0 is the default Android thread priority.
        this(name, 0, ctx, config);
    }

    public PolyvLinkMicProcessor(String name, int priority, Context ctx,
                                 PolyvLinkMicEngineConfig config) {
        super(name, priority);

        mContext = ctx;
        mEngineEventHandler = new PolyvLinkMicEngineEventHandler(config);
    }

    /**
     * channelKey is kept as the token for later joins. The engine is created immediately, so appId
     * must be non-empty here or a RuntimeException is thrown.
     */
    public void initConfig(String appId, String channelKey) {
        this.appId = appId;
        this.channelKey = channelKey;
        ensureRtcEngineReadyLock();
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * Creates and configures the engine only on the first call; later calls return the existing
     * one. A creation failure is logged and rethrown as a RuntimeException carrying the stack
     * trace. init is called last, after configuration, so token replies reach an engine that is
     * fully set up.
     */
    private PLVARTCEngine ensureRtcEngineReadyLock() {
        if (mRtcEngine == null) {
            if (TextUtils.isEmpty(appId)) {
                throw new RuntimeException("NEED TO use your App ID, get your own ID at https://dashboard.agora.io/");
            }
            try {
                mRtcEngine = PLVARTCEngine.create(mContext, appId, mEngineEventHandler.rtcEventHandler);
            } catch (Exception e) {
                PolyvCommonLog.exception(e);
                throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
            }
            // LIVE_BROADCASTING 直播模式
            mRtcEngine.setChannelProfile(1);

            // 320x180, 15fps
            mRtcEngine.setVideoEncoderConfiguration(320, 180, 15,
                    LINK_MIC_BITRATE, 1);
            // Starts in role 1, the broadcaster role also set by switchRoleToBroadcaster.
            mRtcEngine.setClientRole(1);
            mRtcEngine.setAudioProfile(0, 2);
            mRtcEngine.enableVideo();

            // 设置音量提示
            mRtcEngine.enableAudioVolumeIndication(1000, 3);
            // If external storage is unavailable, getExternalCacheDir returns null and string
            // concatenation puts the text "null" at the start of the path.
            mRtcEngine.setLogFile(mContext.getExternalCacheDir() + File.separator + "/log/agora-rtc.log");

            // 开启双流模式
            mRtcEngine.enableDualStreamMode(true);

            mEngineEventHandler.init(mRtcEngine);

        }
        return mRtcEngine;
    }

    @Override
    public int muteLocalVideo(boolean muted) {
        // Returns 0 while no engine exists; otherwise returns the engine's status code.
        if (mRtcEngine == null)
            return 0;
        PolyvCommonLog.d(TAG, "muteLocalVideo:" + muted);
        return mRtcEngine.muteLocalVideoStream(muted);
    }

    @Override
    public int muteLocalAudio(boolean muted) {
        if (mRtcEngine == null)
            return 0;
        PolyvCommonLog.d(TAG, "muteLocalAudio:" + muted);
        return mRtcEngine.muteLocalAudioStream(muted);
    }

    @Override
    public void addEventHandler(PolyvLinkMicAGEventHandler handler) {
        this.mEngineEventHandler.addEventHandler(handler);
    }

    @Override
    public void removeEventHandler(PolyvLinkMicAGEventHandler handler) {
        this.mEngineEventHandler.removeEventHandler(handler);
    }

    @Override
    public void joinChannel(String channelName) {
        // Reuses the uid from the previous joinChannel call, or 0 if there was none.
        joinChannel(channelName, uid);
    }

    @Override
    public void joinChannel(String channelName, int uid) {
        this.uid = uid;
        PolyvCommonLog.d(TAG, "joinChannel");
        if (mRtcEngine != null) {
            mRtcEngine.enableWebSdkInteroperability(true);
            // Uses the channelKey given to initConfig as the token. A later renewal replaces it
            // only inside the engine, not in this field.
            mRtcEngine.joinChannel(channelKey, channelName, "OpenVCall", uid);
            PolyvCommonLog.d(TAG, "speak :" + mRtcEngine.isSpeakerphoneEnabled());
        }
    }

    @Override
    public void leaveChannel() {
        // Exceptions are logged and swallowed. joinStatus stays true until the engine's
        // onLeaveChannel callback arrives.
        try {
            if (mRtcEngine != null) {
                mRtcEngine.leaveChannel();
            }
        } catch (Exception e) {
            PolyvCommonLog.exception(e);
        }
    }

    @Override
    public void setupRemoteVideo(SurfaceView videoView, int renderType, int uid) {
        if (mRtcEngine != null) {
            mRtcEngine.setupRemoteVideo(videoView, renderType, uid);
        }
    }

    @Override
    public SurfaceView createRendererView(Context context) {
        // Requires initConfig first: with no engine this throws NullPointerException.
        return mRtcEngine.createRenderView(context);
    }

    @Override
    public void switchCamera() {
        if (mRtcEngine != null)
            mRtcEngine.switchCamera();
    }

    @Override
    public void destroy(ViewGroup viewGroup) {
        // Quits the looper, then destroys the engine. The viewGroup argument is not used, and
        // mRtcEngine keeps its reference.
        if (isAlive()) {
            quit();
        }
        if (mRtcEngine != null) {
            mRtcEngine.destroy();
        }
        mContext = null;

    }

    @Override
    public String getLinkMicUid() {
        return uid + "";
    }

    @Override
    public boolean isJoinStatus() {
        return mEngineEventHandler.joinStatus;
    }

    @Override
    public int setupLocalVideo(SurfaceView videoView, int renderType, int uid) {
        if (mRtcEngine != null) {
            // The renderType argument is not used; render mode 1 is always passed. Returns -1 when
            // no engine exists.
            return mRtcEngine.setupLocalVideo(videoView, 1, uid);
        }
        return -1;
    }

    @Override
    public void setPPTStatus(boolean isShowPPT) {
        // Only records the flag.
        this.showPPT = isShowPPT;
    }

    @Override
    public void switchRoleToAudience() { // 观众
        if (mRtcEngine != null) {
            // Role 2 is the audience role, which onClientRoleChanged logs as such.
            mRtcEngine.setClientRole(2);
        }
    }

    @Override
    public void switchRoleToBroadcaster() { // 主播
        if (mRtcEngine != null) {
            mRtcEngine.setClientRole(1);
        }
    }

    @Override
    public void enableLocalVideo(boolean enabled) {
        if (mRtcEngine != null) {
            mRtcEngine.enableLocalVideo(enabled);
        }
    }
}
