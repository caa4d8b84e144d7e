package com.easefun.polyv.foundationsdk.net;

/**
 * Stand-in for the foundation SDK's reply envelope type (not served anywhere): only its type is used here.
 */
public class PolyvResponseBean<T> {
}
