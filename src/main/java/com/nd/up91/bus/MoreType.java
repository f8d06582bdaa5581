package com.nd.up91.bus;

/**
 * MoretabView 各子项定义值
 *
 */
public class MoreType {
	/**
	 * The values are not consecutive (5 and 7 are skipped), so they should not be used as list
	 * positions.
	 */
	public static final int SHARE = 1;
	public static final int SHORCUT = 2;
	public static final int CHECKUPDATE = 3;
	public static final int TRAFFICSTATISTICS = 4;
	public static final int ABOUT = 6;
	public static final int LOGOUT = 8;
}
