/*
 * Binds the ibps.authorization properties: two switches that both default to on, and a list of
 * Ant-style URL patterns that are exempt from checks. isIgnoreUrl tests a URI against that list
 * with one shared AntPathMatcher.
 */
package com.lc.ibps.cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * 授权配置
 */
@Component
@ConfigurationProperties(prefix = "ibps.authorization")
public class AuthorizationConfig {

	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	/** 是否开启授权校验 */
	private boolean enable = true;
	/** 是否开启access_token校验 */
	private boolean accessTokenFilterEnable = true;
	/** 不校验的URL，Ant风格 */
	private List<String> ignoreUrls = new ArrayList<>();

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isAccessTokenFilterEnable() {
		return accessTokenFilterEnable;
	}

	public void setAccessTokenFilterEnable(boolean accessTokenFilterEnable) {
		this.accessTokenFilterEnable = accessTokenFilterEnable;
	}

	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	/**
	 * 是否为不校验的URL
	 * @param uri
	 * @return
	 */
	public boolean isIgnoreUrl(String uri) {
		for (String pattern : ignoreUrls) {
			if (MATCHER.match(pattern, uri)) {
				return true;
			}
		}
		return false;
	}
}
