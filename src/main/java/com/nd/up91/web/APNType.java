/*
 * Enumerates carrier access-point types, each with the name it is matched by and the proxy host
 * and port that requests go through; NONE has a null host, which callers test in order to connect
 * directly.
 */
package com.nd.up91.web;

/**
 * 代理类型
 */
public enum APNType {
    NONE("", null, 0),
    CMWAP("cmwap", "10.0.0.172", 80),
    UNIWAP("uniwap", "10.0.0.172", 80),
    UNI3GWAP("3gwap", "10.0.0.172", 80);

    private final String type;
    private final String ip;
    private final int port;

    APNType(String type, String ip, int port) {
        this.type = type;
        this.ip = ip;
        this.port = port;
    }

    public String getType() {
        return this.type;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * Uses an exact, case-sensitive match on type, so callers lower-case the name first; unknown
     * names and null fall back to NONE.
     */
    public static APNType getTypeByName(String innetName) {
        for (APNType c : APNType.values()) {
            if (c.getType().equals(innetName)) return c;
        }
        return NONE;
    }

    @Override
    public String toString() {
        return "APNType{" +
                "type='" + type + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                '}';
    }
}
