package com.easefun.polyv.businesssdk.model;

/**
 * Stand-in for the business SDK's marker of reply models (not served anywhere).
 */
public interface PolyvBaseVO {
}
