/*
 * Value object that pairs an app id with a channel key; both are set in the constructor and have
 * no accessors.
 */
package com.easefun.polyv.linkmic.model;

import com.easefun.polyv.businesssdk.model.PolyvBaseVO;

public class PolyvLinkMicModle implements PolyvBaseVO{
    private String appId;
    private String channelKey;

    public PolyvLinkMicModle(String appId, String channelKey){
        this.appId = appId;
        this.channelKey = channelKey;
    }
}
