/*
 * Registers the gateway's web-level beans: a CORS filter built from the ibps.cors.allowed-origins
 * list, a Redis-backed rate limiter sized from RedisRateLimiterConfig, and a key resolver under
 * the bean name remoteAddrKeyResolver. The CORS filter is wrapped so that it reports the highest
 * precedence among ordered web filters.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.cloud.gateway.filter.ratelimiter.RemoteAddrKeyResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.ratelimit.RedisRateLimiter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.CorsWebFilter;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.server.WebFilter;
import org.springframework.web.util.pattern.PathPatternParser;

/** 
 * 初始化文件
 */
@Configuration
public class InitialConfigure {
	
	private static Logger LOGGER=LoggerFactory.getLogger(InitialConfigure.class);
	
	@Bean
    public WebFilter corsFilter(@Value("${ibps.cors.allowed-origins}") List<String> allowedOrigins) {
        if (LOGGER.isInfoEnabled()) {
        	LOGGER.info("Creating cors filter...");
        }

        //跨域配置请根据实际情况调整，允许携带凭证的来源见ibps.cors.allowed-origins
        CorsConfiguration config = new CorsConfiguration();
        // Credentials are allowed, so the origins have to be listed explicitly, because the CORS
        // standard does not accept a wildcard origin on credentialed responses.
        config.setAllowedOrigins(allowedOrigins);
        config.setAllowCredentials(true);
        config.addAllowedMethod("*");
        config.addAllowedHeader("*");
        // Browsers may cache a preflight result for 3600 seconds, one hour, before they send
        // another OPTIONS request.
        config.setMaxAge(3600L);
        UrlBasedCorsConfigurationSource configSource = new UrlBasedCorsConfigurationSource(new PathPatternParser());
        configSource.registerCorsConfiguration("/**", config);
        
        return new InnerCorsFilter(configSource);
    }
	
	/**
	 * The subclass only adds Ordered, and HIGHEST_PRECEDENCE lets CORS headers and preflight
	 * replies be handled ahead of other ordered web filters.
	 */
	class InnerCorsFilter extends CorsWebFilter implements Ordered {

		public InnerCorsFilter(CorsConfigurationSource configSource) {
			super(configSource);
		}

		public int getOrder() {
	        return Ordered.HIGHEST_PRECEDENCE;
	    }
	}

	/**
	 * 限流redis实现
	 * @param redisRateLimiterConfig
	 * @return
	 */
	@Bean(name = "redisRateLimiter")
    public RedisRateLimiter redisRateLimiter(RedisRateLimiterConfig redisRateLimiterConfig) {
        // Token bucket: replenishRate tokens are added each second and burstCapacity caps how many
        // can build up, so values of 10 and 20 allow a burst of 20 requests and then 10 per
        // second.
        return new RedisRateLimiter(redisRateLimiterConfig.getReplenishRate(),
        		redisRateLimiterConfig.getBurstCapacity());
    }

	/** 
	 * 根据IP限流
	 * Description=基于路由过滤器请求算子key
	 *
	 */
	@Bean(name = "remoteAddrKeyResolver")
	public RemoteAddrKeyResolver remoteAddrKeyResolver() {
		return new RemoteAddrKeyResolver();
	}
}
