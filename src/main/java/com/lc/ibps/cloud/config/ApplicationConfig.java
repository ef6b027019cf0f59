/*
 * Binds the ibps.application properties; its single flag, ribbonProxy, is false when unset because
 * the field is an unassigned primitive boolean.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 应用配置
 */
@Component
@ConfigurationProperties(prefix = "ibps.application")
public class ApplicationConfig {

	/** 负载均衡模式时记录客户端IP */
	private boolean ribbonProxy;

	public boolean isRibbonProxy() {
		return ribbonProxy;
	}

	public void setRibbonProxy(boolean ribbonProxy) {
		this.ribbonProxy = ribbonProxy;
	}
}
