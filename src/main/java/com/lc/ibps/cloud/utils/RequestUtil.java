/*
 * Works out a client IP from proxy headers and falls back to the connection's address.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 请求工具类
 */
public class RequestUtil {

	/**
	 * 获取客户端真实IP：X-Forwarded-For的第一个，其次X-Real-IP，最后远程地址
	 * @param request
	 * @return
	 */
	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		String ip = request.getHeaders().getFirst("X-Forwarded-For");
		if (StringUtil.isNotBlank(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeaders().getFirst("X-Real-IP");
		if (StringUtil.isNotBlank(ip)) {
			return ip;
		}
		return request.getRemoteAddress().getAddress().getHostAddress();
	}
}
