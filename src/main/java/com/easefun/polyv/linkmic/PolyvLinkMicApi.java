/*
 * Retrofit service that declares two GET calls as RxJava Observables, with paths relative to the
 * configured base URL. getMicAuth fetches the encrypted link-mic token that
 * PolyvLinkMicEngineEventHandler decrypts and renews. getInteractStatus queries a room session's
 * current link-mic state.
 */
package com.easefun.polyv.linkmic;

import com.easefun.polyv.businesssdk.model.chat.PolyvChatTokenVO;
import com.easefun.polyv.linkmic.model.PolyvLinkMicJoinStatus;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PolyvLinkMicApi {

    /**
     * 获取连麦授权
     */
    @GET("getMicAuth")
    Observable<PolyvChatTokenVO> getMicAuth(@Query("channelId") String channelId,
                                            @Query("appId") String appId,
                                            @Query("timestamp") String timestamp,
                                            @Query("sign") String sign);

    /**
     * 获取当前连麦的状态
     */
    @GET("front/getInteractStatus")
    Observable<PolyvLinkMicJoinStatus> getInteractStatus(@Query("roomId") String roomId,
                                                         @Query("sessionId") String sessionId,
                                                         @Query("getStatus") boolean getStatus);
}
