/*
 * Closes the per-request state that GatewayFilter opens: it stops and prints the stopwatch keyed
 * by "gateway.filter." plus the path, clears RequestLocal when ribbon proxy mode is on, and passes
 * the exchange on unchanged.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * API网关过滤器
 *
 */
@Component
public class GatewayPostFilter implements GlobalFilter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);

	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		ServerHttpRequest request = exchange.getRequest();

		//获取真实IP
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);

		String uri = request.getURI().getPath();

		//end stop
		StopWatchUtil.stopAndPrint("gateway.filter." + uri);

		if (logger.isDebugEnabled()) {
			logger.debug("running gateway post filter.");
			logger.debug("request ip {}.", ip);
		}

		if (applicationConfig.isRibbonProxy()) {
			// This uses the same isRibbonProxy condition GatewayFilter used when setting the
			// value, so the value stored there is cleared here.
			RequestLocal.remove();
		}

		return chain.filter(exchange);
	}


	@Override
	public int getOrder() {
		// LOWEST_PRECEDENCE places this after the other global filters in the request phase.
		return Ordered.LOWEST_PRECEDENCE;
	}

}
