/*
 * Runs first among these global filters and prepares each routed request: it starts a per-path
 * stopwatch, may store the client IP in RequestLocal, and adds headers carrying the gateway
 * secret, the client IP, the lower-case method and the matched route's path prefix. When the route
 * belongs to the socket provider and the path is its enabled check or a heartbeat path, it asks
 * each provider instance for its WebSocket route, saves new routes through RouteDefinitionWriter,
 * records their health URIs and drops "ws-" routes that fail a health check.
 * properties.getRoutes() is the route list shared by all requests, which is why init swaps in a
 * copy-on-write list. GatewayPostFilter closes the stopwatch and RequestLocal.
 */
package com.lc.ibps.cloud.gateway.filter;

import cn.hutool.core.lang.UUID;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.data.util.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/** 
 * API网关过滤器
 * 
 *
 */
@Component
public class GatewayFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);
	
	/** PROVIDER*/
	private final String PROVIDER_ID_SOCKET = "ibps-platform-provider";
	/** SOCKET请求路径*/
	private final String SOCKET_REQUEST = "/socket/enabled";
	
	/**
	 * Any path that starts with this prefix counts as a socket heartbeat and triggers the same
	 * route refresh as the enabled check.
	 */
	private final String SOCKET_HEART_REQUEST = "/ibps/socket/";
	
	/**
	 * deleteSocketRouter only checks and removes routes whose ID starts with this prefix; every
	 * other route is left in place.
	 */
	private final String SOCKET_ROUTER_PREFIX = "ws-";

	@Autowired
	private ApplicationConfig applicationConfig;
	
	@Resource
	private GatewayProperties properties;
	
	@Resource
	private DiscoveryClient discoveryClient;
	
	@Resource
	private RouteDefinitionWriter routeDefinitionWriter;
	
	/**
	 * 路由表由多个请求同时读写，换成写时复制的列表
	 */
	@PostConstruct
	public void init() {
		// The swap has to happen before requests arrive, because later code removes entries from
		// this list while iterating it and appends to it from reactive callbacks.
		properties.setRoutes(new CopyOnWriteArrayList<RouteDefinition>(properties.getRoutes()));
	}
	
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest  request = exchange.getRequest();
		String uri = request.getURI().getPath();
		
		//获取真实IP
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		if (logger.isDebugEnabled()) {
			logger.debug("running gateway filter.");
			logger.debug("request uri {}.", uri);
			logger.debug("request ip {}.", ip);
		}
		//请求耗时统计
		StopWatchUtil.initAndStart(UUID.fastUUID().toString(true),Level.DEBUG, "gateway.filter." + uri, uri);
		
		// GatewayPostFilter clears this value under the same isRibbonProxy condition.
		if(applicationConfig.isRibbonProxy()){
			//使用负载均衡模式时记录客户端IP
			RequestLocalModel current = new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		exchange.getResponse().setStatusCode(HttpStatus.OK);
		// Headers are collected on this builder and only take effect when the exchange is rebuilt
		// below; the original request object is not changed.
		ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
		//添加HEADER
		addHeaders(request, ip, builder);
		//添加路由前缀Header，返回路由ID和路由前缀
		Pair<String,String> pair = addRouteHeader(exchange, builder);
		
        // The socket route refresh, including its HTTP calls to provider instances, finishes
        // before the request is passed down the chain.
        addSocketRouter(uri, pair);
        
		//重新设置 request
        ServerWebExchange swe = exchange.mutate().request(builder.build()).build();
		return chain.filter(swe);
	}

	/**
	 * socket智能路由
	 * @param requestUri
	 * @param pair
	 */
	private void addSocketRouter(String requestUri, Pair<String, String> pair) {
		// Example: for route ID ibps-platform-provider with prefix "/platform", the path
		// "/platform/socket/enabled" becomes "/socket/enabled" once the prefix is removed, so it
		// matches; any path starting with "/ibps/socket/" matches whatever the prefix is.
		// replaceFirst treats the prefix as a regular expression.
		if(PROVIDER_ID_SOCKET.equalsIgnoreCase(pair.getFirst()) && (
				SOCKET_REQUEST.equalsIgnoreCase(requestUri.replaceFirst(pair.getSecond(),"")) ||
				requestUri.startsWith(SOCKET_HEART_REQUEST))
				){
			List<String> socketRouterIds = new ArrayList<String>();
			List<String> services = discoveryClient.getServices();
			StringBuilder urlBuilder = new StringBuilder();
			Header header = new BasicHeader("X-Authorization-inner",SecrectUtil.getInnerSecretValue());
			// Every registered service is listed and its instances are filtered by service ID, so
			// only socket provider instances are queried.
			for (String service : services) {
				List<ServiceInstance> instances = discoveryClient.getInstances(service);
				for (ServiceInstance instance : instances) {
					if(PROVIDER_ID_SOCKET.equals(instance.getServiceId())){
						// One builder is reused across instances and cleared first, so each URL
						// points at exactly one host and port.
						urlBuilder.setLength(0);
						urlBuilder.append("http://")
							.append(instance.getHost()).append(":").append(instance.getPort())
							.append("/socket/ws/url/local");
						// The call carries the inner-secret header, and the reply is read as JSON
						// with a "data" path and a "variables" map holding id, uri and healthUri.
						String data = ApacheHttpClient.doGet(urlBuilder.toString(), null, new Header[]{header});
						@SuppressWarnings("unchecked")
						Map<String,Object> urlData = JacksonUtil.getDTO(data, Map.class);
						if(BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))){
							String path = (String) urlData.get("data") + "/**";
							@SuppressWarnings("unchecked")
							Map<String,String> variables = (Map<String, String>) urlData.get("variables");
							// 记录路由ID
							String id = variables.get("id");
							socketRouterIds.add(id);
							
							String uri = variables.get("uri");
							
							String healthUri = variables.get("healthUri");
							if(StringUtil.isNotBlank(healthUri)){
								// A route with no health URI gets no entry here, so hasNotHeart
								// treats it as dead at the next cleanup.
								socketHealthUriMap.put(id, healthUri);
							}
							// writeRouter does nothing when a route with this ID, compared
							// ignoring case, already exists, so repeated enabled or heartbeat
							// requests do not create duplicate routes.
							writeRouter(id,uri,path);
						}
					}
				}
			}
			// Cleanup follows each refresh and checks every "ws-" route in the list, each with its
			// own health request.
			deleteSocketRouter();
		}
	}
	
	/***
	 * 删除已失效的Socket路由
	 */
	private void deleteSocketRouter(){
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		Iterator<RouteDefinition> it = routeDefinitions.iterator();
    	while(it.hasNext()){
    		RouteDefinition r = it.next();
    		String routerId = r.getId();
    		// The prefix test runs first, so only socket routes trigger a health request.
    		if(routerId.startsWith(SOCKET_ROUTER_PREFIX) && hasNotHeart(r)){
    			//删除路由表
    			deleteRouter(r.getId());
    			// Removing entries inside the loop works because init made the list copy-on-write,
    			// and its iterator walks the snapshot taken when the loop began.
    			routeDefinitions.remove(r);
    		}
    	}
	}
	
	/**路由ID-健康检查URI映射*/
	private static Map<String,String> socketHealthUriMap = Maps.newConcurrentMap();
	/**
	 * 判断WebSocket服务心跳包是否还存活
	 * @param r
	 * @return
	 */
	private boolean hasNotHeart(RouteDefinition r) {
		// socketHealthUriMap is static and concurrent and is shared by all requests;
		// addSocketRouter fills it, and entries are dropped here once a route is found dead. The
		// route counts as dead when no health URI is recorded, when the reply is empty, or when
		// its "status" is not "UP" ignoring case; only an "UP" status keeps it.
		String healthUri = socketHealthUriMap.get(r.getId());
		if(StringUtil.isBlank(healthUri)){
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service uri is null!", r.getId());
			}
			return true;
		}
		Header header = new BasicHeader("X-Authorization-inner",SecrectUtil.getInnerSecretValue());
		String data = ApacheHttpClient.doGet(healthUri, null, new Header[]{header});
		@SuppressWarnings("unchecked")
		Map<String,Object> dataMap = JacksonUtil.getDTO(data, Map.class);
		if(BeanUtils.isEmpty(dataMap)){
			socketHealthUriMap.remove(r.getId());
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service connecnt fail!", r.getId());
			}
			return true;
		}
		String status = (String) dataMap.get("status");
		if(!"UP".equalsIgnoreCase(status)){
			socketHealthUriMap.remove(r.getId());
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service not up!", r.getId());
			}
			return true;
		}
		return false;
	}

	private void deleteRouter(String id) {
		if(hasRouter(id)){
			// Nothing runs until the subscribe below, and a NotFoundException from the writer
			// becomes a 404 response instead of an error; deleteSocketRouter removes the entry
			// from the shared list separately.
			Mono<ResponseEntity<Object>> mono = this.routeDefinitionWriter.delete(Mono.just(id)).then(Mono.defer(() -> {
	            return Mono.just(ResponseEntity.ok().build());
	        })).doOnSuccess(r -> {
	        	if (logger.isWarnEnabled()) {
					logger.warn("delete routeDefinition id => {}", id);
				}
	        }).onErrorResume((t) -> {
	            return t instanceof NotFoundException;
	        }, (t) -> {
	            return Mono.just(ResponseEntity.notFound().build());
	        });
	        // subscribe starts the deletion without waiting for it, and the response is not used.
	        mono.subscribe();
		}
	}

	private void writeRouter(String id, String uri, String pattern) {
		// Existence is judged against properties.getRoutes(), which only gains this route in
		// doOnSuccess after the save completes.
		if(hasRouter(id)){
			return;
		}
		RouteDefinition routeDefinition = new RouteDefinition();
		Mono<RouteDefinition> route = Mono.defer(()->{
			routeDefinition.setId(id);
			routeDefinition.setUri(URI.create(uri));
			
			List<PredicateDefinition> predicates = new ArrayList<PredicateDefinition>();
			// The "Path=pattern" shorthand gives one Path predicate, and StripPrefix=3 drops the
			// first three path segments before forwarding, so "/a/b/c/d" goes downstream as "/d".
			PredicateDefinition predicate = new PredicateDefinition("Path=" + pattern);
			predicates.add(predicate);
			routeDefinition.setPredicates(predicates);
			
			List<FilterDefinition> filters = new ArrayList<FilterDefinition>();
			FilterDefinition filter = new FilterDefinition("StripPrefix=3");
			filters.add(filter);
			routeDefinition.setFilters(filters);
            return Mono.just(routeDefinition);
        });
		Mono<ResponseEntity<Object>> responseMono = this.routeDefinitionWriter.save(route.map(r ->{
			r.setId(id);
			if (logger.isInfoEnabled()) {
				logger.info("save routeDefinition => {}", r);
			}
			return r;
		})).then(Mono.defer(() -> {
        	Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.created(URI.create("/routes/" + id)).build());
			if (logger.isInfoEnabled()) {
				logger.info("created routeDefinition <<<");
			}
			return m;
		})).doOnSuccess(r -> {
        	// The definition joins the shared list only after a successful save, and that list is
        	// what hasRouter and deleteSocketRouter read.
        	properties.getRoutes().add(routeDefinition);
        	if (logger.isInfoEnabled()) {
				logger.info("add routeDefinition => {}", routeDefinition);
			}
    	}).onErrorResume(t -> {
			// Any error is logged and replaced with a 400 response, so a failed save leaves the
			// shared list unchanged and does not propagate.
			Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.badRequest().build());
			if (logger.isErrorEnabled()) {
				logger.error("error routeDefinition => {}", t.getMessage(),t);
			}
			return m;
		});
		responseMono.subscribe();
	}

	/**
	 * 是否存在指定路由
	 * @param id
	 * @return
	 */
	private boolean hasRouter(String id) {
		for(RouteDefinition r : properties.getRoutes()){
			// IDs are compared ignoring case, so "WS-A" and "ws-a" count as the same route.
			if(r.getId().equalsIgnoreCase(id)){
				if (logger.isWarnEnabled()) {
					logger.warn("routeDefinition id {} has exsit", id);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 添加请求Header
	 * 
	 * @param request
	 * @param ip  客户端IP
	 * @param builder
	 */
	private void addHeaders(ServerHttpRequest request ,String ip,ServerHttpRequest.Builder builder) {
		//用于区分gateway请求
		builder.header("X-Authorization-gateway", SecrectUtil.getGatewaySecretValue());
		// Along with the gateway secret set above, downstream services receive the client IP and
		// the method in lower case, for example "get" for GET.
		builder.header("X-Authorization-client", ip);
		builder.header("X-Authorization-method", request.getMethodValue().toLowerCase());
	}

	/**
	 * 添加路由前缀Header
	 * @param exchange
	 * @param builder
	 * @return 路由ID和路由前缀
	 */
	private Pair<String,String> addRouteHeader(ServerWebExchange exchange,ServerHttpRequest.Builder builder){
		String attributeName = ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR;
		
		// The matched route comes from the exchange attribute set during route lookup, and its ID
		// is then matched exactly against the configured route list.
		Route gatewayRoute = exchange.getAttribute(attributeName);
		
		//获取当前请求的路由ID
		String routeId = gatewayRoute.getId();
		
		//获取所有的路由配置
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		
		//筛选出当前的路由配置
		RouteDefinition currentRouteDefinition = null;
		
		for(RouteDefinition routeDefinition : routeDefinitions){
			if(routeDefinition.getId().equals(routeId)){
				currentRouteDefinition = routeDefinition;
				break;
			}
		}
		
		//路由值，默认为空字符串
		String routeValue = "";
		
		//获取路由断言
		List<PredicateDefinition> predicateDefinitions = currentRouteDefinition.getPredicates();
		
		for(PredicateDefinition predicateDefinition : predicateDefinitions){
			//判断是不是Path
			if(!predicateDefinition.getName().equals("Path")){
				continue;
			}
			Map<String, String> args = predicateDefinition.getArgs();
			//获得与获取路由ID对应的映射url
			String routeValue0 = args.get("_genkey_0");
			if(StringUtil.isNotBlank(routeValue0)){
				routeValue =  routeValue0;
				break;
			}
		}
		
		logger.debug("{}={}",attributeName,routeValue);
		//去除/\\?,/*,/**
		routeValue = routeValue.replace("/\\?", "");
		logger.debug("{}={}",attributeName,routeValue);
		routeValue = routeValue.replace("/**", "");
		logger.debug("{}={}",attributeName,routeValue);
		routeValue = routeValue.replace("/*", "");
		logger.debug("{}={}",attributeName,routeValue);
		
		builder.header("X-Authorization-api-prefix", routeValue);
		
		// The pair is the route ID and the stripped prefix, which addSocketRouter uses.
		return Pair.of(routeId, routeValue);
	}
	
	@Override
	public int getOrder() {
		// HIGHEST_PRECEDENCE puts this ahead of AccessTokenFilter at HIGHEST_PRECEDENCE + 2, so
		// the headers and the stopwatch are in place before the token check.
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
