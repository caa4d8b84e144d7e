package com.easefun.polyv.businesssdk.net.socket;

/**
 * Stand-in for the business SDK's chat socket (not served anywhere): the link-mic code only locks on its class.
 */
public class PolyvSocketWrapper {
}
