/*
 * Holds one message string and prints it as "msg:" followed by that text.
 */
package com.evrevel.languagesetting;

/**
 * 事件类
 */
public class ClassEvent{
	public String msg;
	public String toString(){
		return "msg:"+msg;
	}
}
