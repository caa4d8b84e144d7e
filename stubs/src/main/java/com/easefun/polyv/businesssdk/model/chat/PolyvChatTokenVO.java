package com.easefun.polyv.businesssdk.model.chat;

import com.easefun.polyv.businesssdk.model.PolyvBaseVO;

/**
 * Stand-in for the business SDK's token reply (not served anywhere): {"code":200,"status":"success","data":HEX}.
 */
public class PolyvChatTokenVO implements PolyvBaseVO {
    private String data;

    public String getData() {
        return data;
    }
}
