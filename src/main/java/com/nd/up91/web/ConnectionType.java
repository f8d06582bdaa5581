/*
 * Kinds of active network connection NetUtil distinguishes: Wi-Fi, mobile data, or none.
 */
package com.nd.up91.web;

/**
 * 连接类型
 */
public enum ConnectionType {
    WIFI, MOBILE, NONE;
}
