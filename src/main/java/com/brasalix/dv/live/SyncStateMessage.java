/*
 * Plain holder of four public int fields, with no behavior.
 */
package com.brasalix.dv.live;

public class SyncStateMessage {
	public int state;
	public int mode;
	public int event;
	public int pasttime;
}
