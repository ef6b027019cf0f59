/*
 * Status codes that carry a numeric value; ILLEGAL_TOKEN carries 401.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码
 */
public enum StateEnum {

	/** 非法令牌 */
	ILLEGAL_TOKEN(401);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
