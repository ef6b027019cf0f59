/*
 * Stops gateway requests that carry no access token before they reach a route. Each request is
 * first logged at debug level with its headers and query parameters, with the token left out of
 * both. When authorization or this filter is disabled in AuthorizationConfig, or the path is on
 * the ignore list, the request passes straight on. Otherwise the token comes from the
 * X-Authorization-access_token header or, failing that, the access_token query parameter, and a
 * missing token ends the exchange with a 401 JSON body.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/** 
 * API网关过滤器-验证access_token
 *
 */
@Component
public class AccessTokenFilter implements GlobalFilter, Ordered {
	
	private static final Logger logger = LoggerFactory.getLogger(AccessTokenFilter.class);
	
	
	@Autowired
	private AuthorizationConfig authorizationConfig;
	
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		
		ServerHttpRequest  request = exchange.getRequest();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Running AccessTokenFilter.");
		}
		//获取请求路径
		String uri = request.getURI().getPath();
		logger.debug("AccessTokenFilter uri is {}.", uri);
		
		final HttpHeaders headers = request.getHeaders();
	    // Each header's value list is serialized as one JSON string, so a header sent twice shows
	    // up once with both of its values.
	    Map<String,String> headerMap = new HashMap<>();
	    Set<String> keys = headers.keySet();
	    Iterator<String> it = keys.iterator();
	    while (it.hasNext()) {
	        String headerName =  it.next();
	        //令牌不输出到日志
	        if ("X-Authorization-access_token".equalsIgnoreCase(headerName)) {
	        	continue;
	        }
	        headerMap.put(headerName, JacksonUtil.toJsonString(headers.get(headerName)));
	    }
	    logger.debug("AccessTokenFilter headers is {}.", JacksonUtil.toJsonString(headerMap));
	    
	    //获取请求参数
	    MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>(request.getQueryParams());
	    queryParams.remove("access_token");
	    logger.debug("AccessTokenFilter paramters is {}.", JacksonUtil.toJsonString(queryParams));
	    
		// The logging above runs even for requests that bypass the check; this condition only
		// decides whether a token is demanded.
		if (!authorizationConfig.isEnable() || !authorizationConfig.isAccessTokenFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
			 exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		String access_token = null;
		String access_token_header = request.getHeaders().getFirst("X-Authorization-access_token");
		//从get获取参数数据
		String access_token_params = request.getQueryParams().getFirst("access_token");
		// The header wins over the query parameter: a blank header with query "abc" gives "abc",
		// header "h1" with query "abc" gives "h1", and both blank leave null.
		if(StringUtil.isBlank(access_token_header)){
			if(StringUtil.isBlank(access_token_params)){
				access_token = null;
			}else{
				access_token = access_token_params;
			}
		}else{
			access_token = access_token_header;
		}
		
		if(null == access_token){
			// The chain is not called on this path, so the request never reaches a route; the body
			// is the APIResult's string form carrying the ILLEGAL_TOKEN state code.
			exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
			APIResult<Object> result = new APIResult<Object>();
			result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
			result.setCause("access token is not correct!");
			DataBuffer dataBuffer = dataBuffer(result.toString());
			Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
		    return exchange.getResponse().writeWith(bodyFlux);
		}
		
		// Any non-blank token continues down the chain as sent; this filter does not examine its
		// content.
		exchange.getResponse().setStatusCode(HttpStatus.OK);
		return chain.filter(exchange);
	}
	
	/**
	 * Encodes the text as UTF-8 and allocates a Netty-backed buffer of exactly that byte count, so
	 * a 10-character ASCII string takes 10 bytes.
	 */
	private DataBuffer dataBuffer(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
        DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
        buffer.write(bytes);
        return buffer;
    }
	
	
	
	@Override
	public int getOrder() {
		// Two steps after HIGHEST_PRECEDENCE, so among global filters this runs after
		// GatewayFilter, which uses HIGHEST_PRECEDENCE itself.
		return Ordered.HIGHEST_PRECEDENCE + 2;
	}
}
