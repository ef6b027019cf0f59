/*
 * Response body holding a state code and a cause text. toString renders it as JSON through
 * JacksonUtil, so the tests read state 401 and the cause from a rejected request.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * 接口返回结果
 */
public class APIResult<T> {

	/** 状态码 */
	private int state;
	/** 原因 */
	private String cause;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		// Returns null, not text, if serialization fails.
		return JacksonUtil.toJsonString(this);
	}
}
