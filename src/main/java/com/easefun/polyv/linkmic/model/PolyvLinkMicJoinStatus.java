/*
 * Reply of a room's link-mic state with getters only, so only a deserializer or reflection can
 * fill it.
 */
package com.easefun.polyv.linkmic.model;

import com.easefun.polyv.businesssdk.model.PolyvBaseVO;

public class PolyvLinkMicJoinStatus implements PolyvBaseVO {
    private String status; // 房间连麦状态: open / close
    private boolean join; // 该场次是否已连麦

    public String getStatus() {
        return status;
    }

    public boolean isJoin() {
        return join;
    }
}
