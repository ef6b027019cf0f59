/*
 * Keeps one RequestLocalModel per thread; remove clears it so that a reused thread starts without
 * one.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前线程的请求信息
 */
public class RequestLocal {

	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

	public static void setCurrent(RequestLocalModel model) {
		CURRENT.set(model);
	}

	public static void remove() {
		CURRENT.remove();
	}
}
