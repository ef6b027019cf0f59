/*
 * Binds the ibps.rate-limiter token-bucket settings, and both are 0 when unset. The tests set
 * replenishRate to 1 and burstCapacity to 3, so one client may send three requests at once and
 * then about one per second.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 限流配置
 */
@Component
@ConfigurationProperties(prefix = "ibps.rate-limiter")
public class RedisRateLimiterConfig {

	/** 每秒允许的请求数 */
	private int replenishRate;
	/** 令牌桶容量 */
	private int burstCapacity;

	public int getReplenishRate() {
		return replenishRate;
	}

	public void setReplenishRate(int replenishRate) {
		this.replenishRate = replenishRate;
	}

	public int getBurstCapacity() {
		return burstCapacity;
	}

	public void setBurstCapacity(int burstCapacity) {
		this.burstCapacity = burstCapacity;
	}
}
