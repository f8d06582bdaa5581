package com.nd.up91.bus;

/**
 * MoretabView 各子项定义值
 *
 */
public class MoreType {
	/**
	 * Each value is the item's position in the list, header rows included; 5 (the sound switch)
	 * and 7 (a header) have no entry.
	 */
	public static final int SHARE = 1;
	public static final int SHORCUT = 2;
	public static final int CHECKUPDATE = 3;
	public static final int TRAFFICSTATISTICS = 4;
	public static final int ABOUT = 6;
	public static final int LOGOUT = 8;
}
