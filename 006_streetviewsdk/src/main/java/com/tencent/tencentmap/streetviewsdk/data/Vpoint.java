/*
 * Extends Point with a string id, a Link list and rdid.
 */
package com.tencent.tencentmap.streetviewsdk.data;

import java.util.ArrayList;

public class Vpoint extends Point {
	public String id;// vpoint IDs
	public ArrayList<Link> linkList = new ArrayList<Link>();
	public String rdid;
}
