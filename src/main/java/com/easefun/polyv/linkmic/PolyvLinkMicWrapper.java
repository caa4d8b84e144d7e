/*
 * Puts one process-wide instance in front of a link-mic processor thread and forwards calls to it.
 * init starts the processor and binds a Handler to its looper. intialConfig then records the
 * channel and sends a signed auth request; on success it decrypts the returned token and passes
 * the connect app id and channel key to the processor. joinChannel blocks on the wrapper's monitor
 * for up to one second waiting for that key, then hands the join to the processor thread by
 * message unless it is already running there. Most other calls do nothing, or return 0, false or
 * null, while no processor exists; release and destroy tear everything down and clear the
 * instance.
 */
package com.easefun.polyv.linkmic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.easefun.polyv.businesssdk.model.chat.PolyvChatTokenVO;
import com.easefun.polyv.businesssdk.net.socket.PolyvSocketWrapper;
import com.easefun.polyv.foundationsdk.log.PolyvCommonLog;
import com.easefun.polyv.foundationsdk.net.PolyvResponseBean;
import com.easefun.polyv.foundationsdk.net.PolyvResponseExcutor;
import com.easefun.polyv.foundationsdk.net.PolyvrResponseCallback;
import com.easefun.polyv.linkmic.model.PolyvLinkMicJoinStatus;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.ConvertUtils;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.EncryptUtils;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.ToastUtils;

import io.reactivex.disposables.Disposable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PolyvLinkMicWrapper implements Handler.Callback, IPolyvLinkMicManager {
    // <editor-fold defaultstate="collapsed" desc="变量">
    private static final String LOG_TAG = "PolyvLinkMicWrapper";

    /**
     * Passed to the processor in init; intialConfig sets mChannel, which joinChannel uses to check
     * channel names, and joinChannel stores the uid in mUid.
     */
    private PolyvLinkMicEngineConfig engineConfig = new PolyvLinkMicEngineConfig();
    private PolyvLinkMicProcessor processor;

    /**
     * Bound to the processor's looper in init, so messages sent through it run handleMessage on
     * the processor thread; null before init and after release.
     */
    private Handler handler;
    /**
     * The auth request started by intialConfig; release disposes it.
     */
    private Disposable disposable;

    private String channelName;
    private String connectAppId;
    /**
     * Stays empty until parseAuthToken succeeds; joinChannel waits while it is empty.
     */
    private String connectChannelKey;
    /**
     * Set on each auth failure path so that a joinChannel waiting on the monitor stops and gives
     * up.
     */
    private boolean loginFailed;

    private static final int MSG_RELEASE = 0x1010;
    private static final int MSG_JOIN_CHANNEL = 0x2010;
    private static final int MSG_LEAVE_CHANNEL = 0x2011;
    private static final int MSG_EVENT_8210 = 0x2012;
    private static final int MSG_EVENT_8212 = 0x2014;

    private static PolyvLinkMicWrapper instance = null;

    public final PolyvLinkMicEngineConfig getEngineConfig() {
        return engineConfig;
    }

    /**
     * Built on the first call; release sets it back to null, so a later call builds a fresh
     * wrapper that needs init again.
     */
    public static PolyvLinkMicWrapper getInstance() {
        if (instance == null) {
            synchronized (PolyvSocketWrapper.class) {
                instance = new PolyvLinkMicWrapper();
            }
        }
        return instance;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="初始化,参数配置">
    private PolyvLinkMicWrapper() {
    }

    /**
     * Must run before the other calls, because the handler and all forwarded calls depend on the
     * processor; the processor is started before getLooper is called.
     */
    public PolyvLinkMicWrapper init(Context context) {
        processor = new PolyvLinkMicProcessor("PolyvLinkMicProcessor", context, engineConfig);
        processor.start();
        handler = new Handler(processor.getLooper(), this);
        return this;
    }

    public void intialConfig(String channel) {
        final String appId = PolyvLinkMicClient.getInstance().getAppId();
        String appSecret = PolyvLinkMicClient.getInstance().getAppSecret();
        engineConfig.mChannel = channel;

        long timestamp = System.currentTimeMillis();
        // Example: with appSecret "s", appId "a" and timestamp 5, this is the upper-case MD5 hex
        // of "sappIdatimestamp5s".
        String sign = EncryptUtils.encryptMD5ToString(appSecret + "appId" + appId + "timestamp" + timestamp + appSecret).toUpperCase();
        disposable = PolyvResponseExcutor.excuteUndefinData(PolyvLinkMicApiManager.getPolyvLinkMicApi().getMicAuth(channel, appId, timestamp + "", sign), new PolyvrResponseCallback<PolyvChatTokenVO>() {

            @Override
            public void onSuccess(PolyvChatTokenVO data) {
                try {
                    // wake up joinChannel, which waits on the wrapper
                    synchronized (PolyvLinkMicWrapper.this) {
                        // Parsing and notifyAll both happen under the wrapper's monitor, so a
                        // waiting joinChannel wakes only after connectChannelKey has been set.
                        parseAuthToken(data);
                        PolyvLinkMicWrapper.this.notifyAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A token that cannot be decrypted or parsed counts as a failed login, so
                    // waiters stop waiting instead of running out their full timeout.
                    loginFailed = true;
                    synchronized (PolyvLinkMicWrapper.this) {
                        PolyvLinkMicWrapper.this.notifyAll();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                loginFailed = true;
                synchronized (PolyvLinkMicWrapper.this) {
                    PolyvLinkMicWrapper.this.notifyAll();
                }
            }

            @Override
            public void onFailure(PolyvResponseBean<PolyvChatTokenVO> data) {
                super.onFailure(data);
                loginFailed = true;
                synchronized (PolyvLinkMicWrapper.this) {
                    PolyvLinkMicWrapper.this.notifyAll();
                }
            }
        });
    }

    private void parseAuthToken(PolyvChatTokenVO linkMicToken) throws Exception {
        String micAuth = linkMicToken.getData();
        String key = "AES_KEY_16_BYTES";
        SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec("1111000011110000".getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sKeySpec, iv);
        // The token data is hex text: it is turned into bytes, decrypted with AES in CBC mode with
        // PKCS5 padding, and the plaintext is then Base64-decoded into UTF-8 JSON.
        byte[] bytes = cipher.doFinal(ConvertUtils.hexString2Bytes(micAuth));
        String result = new String(Base64.decode(bytes, Base64.DEFAULT), "UTF-8");

        JSONObject jsonObject = new JSONObject(result);
        // optString returns an empty string when a field is missing, so in that case joinChannel
        // still treats the key as absent.
        connectChannelKey = jsonObject.optString("connect_channel_key");
        connectAppId = jsonObject.optString("connect_appId");

        // The two values above are kept even without a processor, so the wait in joinChannel can
        // still end.
        if (processor == null) {
            PolyvCommonLog.w(LOG_TAG, "micProcessor == null!");
            return;
        }
        processor.initConfig(connectAppId, connectChannelKey);
    }

    /**
     * The caller keeps the returned Disposable to cancel the request; the replay flag is forwarded
     * unchanged.
     */
    public Disposable getLinkStatus(PolyvrResponseCallback<PolyvLinkMicJoinStatus> callback, String channelId, String userId, final boolean replay) {
        return PolyvResponseExcutor.excuteUndefinData(
                PolyvLinkMicApiManager.getPolyvLinkMicChatApi()
                        .getInteractStatus(channelId, userId, replay), callback);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="处理handler消息">
    @Override
    public boolean handleMessage(Message msg) {
        // After release no processor exists, so any messages still queued are ignored.
        if (processor == null) {
            return false;
        }
        switch (msg.what) {
            case MSG_RELEASE:
                release();
                break;
            case MSG_JOIN_CHANNEL:
                // Unpacks what joinChannel packed: the channel name in a one-element array and the
                // uid in arg1.
                String[] channel = (String[]) msg.obj;
                processor.joinChannel(channel[0], msg.arg1);
                break;
            case MSG_LEAVE_CHANNEL:
                synchronized (PolyvLinkMicWrapper.class) {
                    if (processor != null) {
                        processor.leaveChannel();
                    }
                }
                break;
            case MSG_EVENT_8210:
                break;
            case MSG_EVENT_8212:
                break;
            default:
                break;
        }
        // Returning false also lets the Handler run its own handleMessage.
        return false;
    }

    private void release() {
        if (handler != null) {
            // Pending messages are cleared first so that no queued join or leave reaches the
            // processor while it is being destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (processor != null) {
            processor.destroy(null);
            processor = null;
        }
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Clearing the instance makes getInstance create a new wrapper next time.
        instance = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="连麦功能">
    @Override
    public int muteLocalVideo(boolean mute) {
        PolyvCommonLog.d(LOG_TAG, "muteLocalVideo");
        if (processor == null) {
            // Returns 0 when there is no processor, the same as muteLocalAudio.
            return 0;
        }
        return processor.muteLocalVideo(mute);
    }

    @Override
    public void enableLocalVideo(boolean enable) {
        if (processor != null) {
            processor.enableLocalVideo(enable);
        }
    }

    @Override
    public int muteLocalAudio(boolean mute) {
        if (processor == null) {
            return 0;
        }
        return processor.muteLocalAudio(mute);
    }

    @Override
    public void addEventHandler(PolyvLinkMicAGEventHandler handler) {
        if (processor == null) {
            return;
        }
        processor.addEventHandler(handler);
    }

    @Override
    public void removeEventHandler(PolyvLinkMicAGEventHandler handler) {
        if (processor != null) {
            processor.removeEventHandler(handler);
        }
    }


    @Override
    public void setPPTStatus(boolean showPPT) {
        if (processor != null) {
            processor.setPPTStatus(showPPT);
        }
    }

    @Override
    public SurfaceView createRendererView(Context context) {
        if (processor == null) {
            return null;
        }
        return processor.createRendererView(context);
    }

    /**
     * 切换摄像头
     */
    @Override
    public void switchCamera() {
        processor.switchCamera();
    }

    @Override
    public void joinChannel(String channelName) {
        PolyvCommonLog.d(LOG_TAG, "uid :" + engineConfig.mUid);
        // Joins with the uid already stored in engineConfig.
        joinChannel(channelName, engineConfig.mUid);
    }

    @Override
    public void joinChannel(String channelName, int uid) {
        // An empty name falls back to the configured channel; any other name must match it
        // exactly, or the join is logged and dropped.
        if (TextUtils.isEmpty(channelName)) {
            channelName = engineConfig.mChannel;
        }
        if (!TextUtils.equals(channelName, engineConfig.mChannel)) {
            PolyvCommonLog.e(LOG_TAG, " channel token is not same as channl:" + channelName);
            return;
        }

        synchronized (this) {
            if (TextUtils.isEmpty(connectChannelKey)) {
                try {
                    // Waits in slices until 1000 ms have passed. Example: if it is woken after 300
                    // ms and the key is still empty, left becomes 700 and it waits again. If time
                    // runs out with no key and no failure, the join still goes ahead.
                    long deadline = System.currentTimeMillis() + 1000;
                    long left = 1000;
                    while (TextUtils.isEmpty(connectChannelKey) && !loginFailed && left > 0) {
                        this.wait(left);
                        left = deadline - System.currentTimeMillis();
                    }
                    // On a failed login the user is asked to log in again and nothing is joined.
                    if (loginFailed) {
                        ToastUtils.showLong("请重新登陆");
                        return;
                    }
                } catch (InterruptedException e) {
                    PolyvCommonLog.exception(e);
                }
            }
        }

        // The uid is stored before the thread check, so the queued message and getLinkMicUid both
        // see the new value.
        engineConfig.mUid = uid;

        // processor is the worker thread itself. Calls from any other thread are sent as
        // MSG_JOIN_CHANNEL, and handleMessage later performs the join on the processor thread.
        if (Thread.currentThread() != processor) {
            Message envelope = new Message();
            envelope.what = MSG_JOIN_CHANNEL;
            envelope.obj = new String[]{channelName};
            envelope.arg1 = engineConfig.mUid;
            handler.sendMessage(envelope);
            return;
        }

        PolyvCommonLog.d(LOG_TAG, "joinChannel ");
        if (processor == null) {
            return;
        }
        processor.joinChannel(channelName, engineConfig.mUid);
    }

    @Override
    public void leaveChannel() {
        PolyvCommonLog.d(LOG_TAG, "leaveChannel ");
        if (processor != null) {
            processor.leaveChannel();
        }
    }

    @Override
    public int setupLocalVideo(SurfaceView display, int renderMode, int uid) {
        PolyvCommonLog.d(LOG_TAG, "setupLocalVideo");
        return processor.setupLocalVideo(display, renderMode, uid);
    }

    @Override
    public void setupRemoteVideo(SurfaceView display, int renderMode, int uid) {
        PolyvCommonLog.d(LOG_TAG, "setupRemoteVideo");
        if (processor != null) {
            processor.setupRemoteVideo(display, renderMode, uid);
        }
    }

    @Override
    public void switchRoleToAudience() {
        if (processor != null) {
            processor.switchRoleToAudience();
        }
    }

    @Override
    public boolean isJoinStatus() {
        // False while no processor exists.
        return processor != null && processor.isJoinStatus();
    }

    @Override
    public void switchRoleToBroadcaster() {
        if (processor != null) {
            processor.switchRoleToBroadcaster();
        }
    }

    @Override
    public String getLinkMicUid() {
        // The uid as a decimal string, for example 42 becomes "42".
        return engineConfig.mUid + "";
    }

    @Override
    public void destroy(ViewGroup remoteContainerView) {
        // Leaves the channel before release drops the processor, because leaveChannel does nothing
        // once the processor is null.
        leaveChannel();
        release();
    }
    // </editor-fold>
}
