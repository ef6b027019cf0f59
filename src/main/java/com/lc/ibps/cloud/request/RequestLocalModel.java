/*
 * Per-request data for RequestLocal, holding the client IP.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前请求信息
 */
public class RequestLocalModel {

	/** 客户端IP */
	private String ip;

	public void setIp(String ip) {
		this.ip = ip;
	}
}
