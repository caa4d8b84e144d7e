/*
 * Bridges RTC engine callbacks to the app's link-mic listeners and keeps the channel token fresh.
 * The engine is created with rtcEventHandler, and most user, video, mute, volume, join and leave
 * callbacks are logged and then fanned out to every registered PolyvLinkMicAGEventHandler. Join
 * and leave callbacks update joinStatus and the config uid. When the engine asks for a token or
 * warns that one will expire, it signs a getMicAuth request and decrypts the reply. It then passes
 * the extracted key to renewToken. init must supply the engine before renewal can take effect.
 */
package com.easefun.polyv.linkmic;

import android.util.Base64;

import com.easefun.polyv.businesssdk.model.chat.PolyvChatTokenVO;
import com.easefun.polyv.foundationsdk.log.PolyvCommonLog;
import com.easefun.polyv.foundationsdk.net.PolyvResponseExcutor;
import com.easefun.polyv.foundationsdk.net.PolyvrResponseCallback;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.ConvertUtils;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.EncryptUtils;
import com.plv.rtc.IPLVARtcEngineEventHandler;
import com.plv.rtc.PLVARTCAudioVolumeInfo;
import com.plv.rtc.PLVARTCEngine;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PolyvLinkMicEngineEventHandler {

    private static final String TAG = "PolyvLinkMicEngineEventHandler";

    private final PolyvLinkMicEngineConfig engineConfig;
    private PLVARTCEngine rtcEngine;
    private Disposable tokenRequest;
    /**
     * Written on the engine's callback thread and read by isJoinStatus on the caller's thread.
     * volatile makes each write visible without locking.
     */
    volatile boolean joinStatus;

    /**
     * Used as a concurrent set: the value 0 is a placeholder and adding the same handler twice
     * keeps one entry. Iterating keySet tolerates handlers being added or removed during dispatch
     * without a ConcurrentModificationException. A null handler makes put or remove throw
     * NullPointerException.
     */
    private final ConcurrentHashMap<PolyvLinkMicAGEventHandler, Integer> eventHandlers = new ConcurrentHashMap<>();

    public PolyvLinkMicEngineEventHandler(PolyvLinkMicEngineConfig config) {
        this.engineConfig = config;
    }

    public void addEventHandler(PolyvLinkMicAGEventHandler handler) {
        eventHandlers.put(handler, 0);
    }

    public void removeEventHandler(PolyvLinkMicAGEventHandler handler) {
        eventHandlers.remove(handler);
    }

    public void init(PLVARTCEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
    }

    final IPLVARtcEngineEventHandler rtcEventHandler = new IPLVARtcEngineEventHandler() {

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            PolyvCommonLog.d(TAG, "onFirstLocalVideoFrame " + width + " " + height + " " + elapsed);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // Masking with 0xFFFFFFFFL logs the uid as unsigned, so uid -1 prints as 4294967295.
            // Listeners still receive the raw int.
            PolyvCommonLog.d(TAG, "onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            PolyvCommonLog.d(TAG, "onUserJoined " + (uid & 0xFFFFFFFFL) + " " + elapsed);
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            PolyvCommonLog.d(TAG, "onUserMuteVideo:" + muted);
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onUserMuteVideo(uid, muted);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            super.onUserMuteAudio(uid, muted);
            PolyvCommonLog.d(TAG, "onUserMuteAudio:" + muted);
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onUserMuteAudio(uid, muted);
            }
        }

        @Override
        public void onAudioQuality(int uid, int quality, short delay, short lost) {
            super.onAudioQuality(uid, quality, delay, lost);

        }

        @Override
        public void onAudioVolumeIndication(PLVARTCAudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onAudioVolumeIndication(speakers, totalVolume);
            }
        }

        @Override
        public void onLeaveChannel() {
            // Cleared before listeners run, so a listener that calls isJoinStatus sees false.
            joinStatus = false;
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onLeaveChannel();
            }
            // Disposing the pending token request stops a late reply from renewing a token after
            // the channel was left. Only the most recent request is held here.
            if (tokenRequest != null) {
                tokenRequest.dispose();
            }
        }

        @Override
        public void onRequestToken() {
            super.onRequestToken();
            // Both token callbacks go through the same signed request, and the reply is applied in
            // handleTokenResponse.
            requestToken();
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);
            PolyvCommonLog.d(TAG, "request token");
            requestToken();
        }

        @Override
        public void onLastmileQuality(int quality) {
            PolyvCommonLog.d(TAG, "onLastmileQuality " + quality);
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            PolyvCommonLog.d(TAG, "onError " + err);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            PolyvCommonLog.d(TAG, "onJoinChannelSuccess " + channel + " " + uid + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
            // Stores the engine-assigned uid in the shared config. The processor's own uid field,
            // which getLinkMicUid returns, is not updated here.
            engineConfig.mUid = uid;
            joinStatus = true;
            for (PolyvLinkMicAGEventHandler handler : eventHandlers.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            PolyvCommonLog.d(TAG, "onRejoinChannelSuccess " + channel + " " + uid + " " + elapsed);
        }

        @Override
        public void onWarning(int warn) {
            PolyvCommonLog.d(TAG, "onWarning " + warn);
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            // 2: 观众
            if (newRole == 2) {
                PolyvCommonLog.d(TAG, "onClientRoleChanged, newRole=观众");
            } else {
                PolyvCommonLog.d(TAG, "onClientRoleChanged, newRole=主播");
            }
        }
    };

    /**
     * Signs with MD5 of appSecret + "appId" + appId + "timestamp" + timestamp + appSecret,
     * uppercased. For example, appId "a", secret "s" and timestamp 1000 hash
     * "sappIdatimestamp1000s". The channel id comes from engineConfig.mChannel, so that must be
     * set before the engine requests a token.
     */
    private void requestToken() {
        final String appId = PolyvLinkMicClient.getInstance().getAppId();
        final String appSecret = PolyvLinkMicClient.getInstance().getAppSecret();
        long timestamp = System.currentTimeMillis();
        String sign = EncryptUtils.encryptMD5ToString(appSecret + "appId" + appId + "timestamp" + timestamp + appSecret).toUpperCase();

        // Only success is handled here. If decryption or parsing throws, the stack trace is
        // printed and the engine keeps its current token.
        tokenRequest = PolyvResponseExcutor.excuteUndefinData(PolyvLinkMicApiManager.getPolyvLinkMicApi().getMicAuth(engineConfig.mChannel, appId, timestamp + "", sign), new PolyvrResponseCallback<PolyvChatTokenVO>() {
            @Override
            public void onSuccess(PolyvChatTokenVO chatTokenVO) {
                try {
                    handleTokenResponse(chatTokenVO);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Decodes the reply in layers: hex text to bytes, AES/CBC/PKCS5 decryption, then Base64
     * decoding of the plaintext, then UTF-8 JSON. Only connect_channel_key is read from that JSON.
     * If the field is missing, an empty string is passed to renewToken. The renewal is skipped
     * while init has not yet supplied the engine.
     */
    private void handleTokenResponse(PolyvChatTokenVO chatTokenVO) throws Exception {
        final String aesKey = "AES_KEY_16_BYTES";
        String interactToken = chatTokenVO.getData();
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
        // CBC decryption needs the same 16-byte IV used to encrypt, otherwise the first block
        // decodes wrongly or the padding check fails.
        IvParameterSpec iv = new IvParameterSpec("1111000011110000".getBytes());//使用CBC模式，需要一个向量iv
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] tokenHex2Byte = ConvertUtils.hexString2Bytes(interactToken);
        byte[] decryptByte = cipher.doFinal(tokenHex2Byte);
        byte[] base64Decode = Base64.decode(decryptByte, Base64.DEFAULT);
        String tokenData = new String(base64Decode, "UTF-8");
        String connectChannelKey = new JSONObject(tokenData).optString("connect_channel_key", "");
        if (rtcEngine != null) {
            rtcEngine.renewToken(connectChannelKey);
        }
    }
}
