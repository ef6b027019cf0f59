/*
 * Gives the gateway rate limiter a key for each request, the client IP address, so that every
 * caller address gets its own limit.
 */
package com.lc.ibps.cloud.gateway.filter.ratelimiter;

import com.lc.ibps.cloud.utils.RequestUtil;

import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 限流key：客户端IP
 */
public class RemoteAddrKeyResolver implements KeyResolver {

	@Override
	public Mono<String> resolve(ServerWebExchange exchange) {
		// Mono.just throws on null, so an IP lookup that returned null would fail here.
		return Mono.just(RequestUtil.getIpAddrByServerHttpRequest(exchange.getRequest()));
	}
}
