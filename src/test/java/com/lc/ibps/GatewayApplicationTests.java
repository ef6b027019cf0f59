/*
 * Integration tests that run the whole gateway on a random port against an in-process HTTP server
 * that plays the single ibps-platform-provider back end. Requests go through WebTestClient, and
 * the assertions cover the headers the gateway adds, the access-token rules, CORS, per-IP rate
 * limiting, socket-route upkeep through health checks, and request-timing logs. All tests share
 * one Spring context and static back-end state, so each test gives its requests distinct
 * X-Forwarded-For addresses to keep rate-limit buckets apart, and restores in a finally block any
 * setting it changes.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.gateway.filter.GatewayFilter;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Output capture lets logsTheTimeOfEachRequest read the logged timings, and the limiter properties
 * give each IP a bucket of three that refills at one per second.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {"ibps.rate-limiter.replenish-rate=1", "ibps.rate-limiter.burst-capacity=3"})
class GatewayApplicationTests {

	/** 后端服务：记录收到的Header，按healthUri与status回答socket地址与健康检查 */
	private static HttpServer backend;
	// Headers of the last proxied request; they are written on the server thread and read on the
	// test thread, hence volatile.
	private static volatile Headers received;
	// Health URL placed in the socket route variables; when null it is left out of the reply.
	private static volatile String healthUri;
	// Status reported in every reply except the socket lookup; setting it to DOWN makes health
	// checks fail.
	private static volatile String status = "UP";
	/** 健康检查时执行一次，模拟另一请求同时改写路由表 */
	private static volatile Runnable onHealth;

	@Autowired
	private WebTestClient client;
	@Autowired
	private GatewayProperties properties;
	@Autowired
	private AuthorizationConfig authorizationConfig;
	@Autowired
	private GatewayFilter gatewayFilter;

	// Runs before the context starts: it binds the server to a free loopback port and points the
	// simple discovery client's ibps-platform-provider instance at it.
	@DynamicPropertySource
	static void backend(DynamicPropertyRegistry registry) throws Exception {
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://localhost:" + backend.getAddress().getPort();
		backend.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = "{\"status\":\"" + status + "\"}";
			// The hook is read once and cleared before it runs, so it fires on the first health
			// request only.
			Runnable hook = onHealth;
			if ("/health".equals(path) && null != hook) {
				onHealth = null;
				hook.run();
			}
			if ("/socket/ws/url/local".equals(path)) {
				// Answers the socket lookup with path /socket/ws/test and variables id ws-test,
				// this server's uri and, when set, healthUri.
				body = "{\"data\":\"/socket/ws/test\",\"variables\":{\"id\":\"ws-test\",\"uri\":\"" + base + "\""
						+ (null == healthUri ? "" : ",\"healthUri\":\"" + healthUri + "\"") + "}}";
			} else if (!"/health".equals(path)) {
				received = exchange.getRequestHeaders();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		backend.start();
		// Set after start, once the port is known; tests that change it restore this value.
		healthUri = base + "/health";
		registry.add("spring.cloud.discovery.client.simple.instances.ibps-platform-provider[0].uri", () -> base);
	}

	// Every request from this helper carries an X-Forwarded-For address, which becomes the client
	// IP and the rate-limit key.
	private WebTestClient.ResponseSpec get(String uri, String ip) {
		return client.get().uri(uri).header("X-Forwarded-For", ip).exchange();
	}

	@Test
	void proxiesWithGatewayHeaders() {
		// The asserts check what the back end received: the gateway secret, the client IP from
		// X-Forwarded-For, the method in lower case, and the route's path prefix /ibps.
		client.post().uri("/ibps/user/save?access_token=t").header("X-Forwarded-For", "10.0.2.1").exchange().expectStatus().isOk();
		assertEquals("change-me-gateway-secret", received.getFirst("X-Authorization-gateway"));
		assertEquals("10.0.2.1", received.getFirst("X-Authorization-client"));
		assertEquals("post", received.getFirst("X-Authorization-method"));
		assertEquals("/ibps", received.getFirst("X-Authorization-api-prefix"));
	}

	@Test
	void apiPrefixDropsSingleStar() {
		RouteDefinition definition = new RouteDefinition("single=http://localhost,Path=/single/*");
		properties.getRoutes().add(definition);
		try {
			MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/single/a")
					.remoteAddress(new InetSocketAddress("127.0.0.1", 80)));
			// The route attribute is set by hand because the filter is called directly, outside
			// route matching.
			exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
					Route.async().id("single").uri("http://localhost").predicate(e -> true).build());
			AtomicReference<ServerWebExchange> passed = new AtomicReference<>();
			// The stub chain captures the exchange it is passed, so the header added by the filter
			// can be read afterwards.
			gatewayFilter.filter(exchange, e -> {
				passed.set(e);
				return Mono.empty();
			}).block();
			assertEquals("/single", passed.get().getRequest().getHeaders().getFirst("X-Authorization-api-prefix"));
		} finally {
			// Removed in finally so that the shared route list is unchanged for other tests.
			properties.getRoutes().remove(definition);
		}
	}

	// Without a token the gateway answers 401 with an APIResult body. A token in the
	// X-Authorization-access_token header or in the access_token query parameter lets the request
	// through.
	@Test
	void accessTokenFromHeaderOrQuery() {
		get("/ibps/a", "10.0.3.1").expectStatus().isUnauthorized().expectBody()
				.jsonPath("$.state").isEqualTo(401).jsonPath("$.cause").isEqualTo("access token is not correct!");
		client.get().uri("/ibps/a").header("X-Authorization-access_token", "t").header("X-Forwarded-For", "10.0.3.2")
				.exchange().expectStatus().isOk();
		get("/ibps/a?access_token=t", "10.0.3.3").expectStatus().isOk();
	}

	// /ibps/oauth2/token passes without a token because of the ignore list, while
	// /ibps/oauth2x/token, one character different, still gets 401.
	@Test
	void accessTokenNotAskedOnIgnoredUrlOrWhenSwitchedOff() {
		get("/ibps/oauth2/token", "10.0.4.1").expectStatus().isOk();
		get("/ibps/oauth2x/token", "10.0.4.2").expectStatus().isUnauthorized();
		try {
			authorizationConfig.setAccessTokenFilterEnable(false);
			get("/ibps/a", "10.0.4.3").expectStatus().isOk();
			// Turning off only the main switch also lets a tokenless request through, even with
			// the token switch back on.
			authorizationConfig.setAccessTokenFilterEnable(true);
			authorizationConfig.setEnable(false);
			get("/ibps/a", "10.0.4.4").expectStatus().isOk();
		} finally {
			authorizationConfig.setEnable(true);
			authorizationConfig.setAccessTokenFilterEnable(true);
		}
	}

	@Test
	void corsPreflight() {
		// A preflight from the allowed origin localhost:8080 gets its origin and method echoed
		// back; another origin gets 403 and no allow-origin header.
		client.options().uri("/ibps/a").header("Origin", "http://localhost:8080").header("Access-Control-Request-Method", "POST")
				.exchange().expectStatus().isOk()
				.expectHeader().valueEquals("Access-Control-Allow-Origin", "http://localhost:8080")
				.expectHeader().valueEquals("Access-Control-Allow-Methods", "POST");
		client.options().uri("/ibps/a").header("Origin", "http://other.example").header("Access-Control-Request-Method", "POST")
				.exchange().expectStatus().isForbidden().expectHeader().doesNotExist("Access-Control-Allow-Origin");
	}

	@Test
	void rateLimitedPerClientIp() {
		// A fresh address on each run makes it less likely that repeated runs share a bucket; for
		// example, a nanoTime remainder of 17 gives 10.1.17.1.
		String ip = "10.1." + (System.nanoTime() % 250) + ".1";
		// Three requests use up the burst capacity of 3.
		for (int i = 0; i < 3; i++) {
			get("/ibps/a?access_token=t", ip).expectStatus().isOk();
		}
		// 令牌按秒补充，跨秒时可能多放行一个
		boolean limited = false;
		// At least one of the next three should get 429; three tries allow for one token refilled
		// in between.
		for (int i = 0; i < 3; i++) {
			limited |= get("/ibps/a?access_token=t", ip).returnResult(String.class).getStatus().value() == 429;
		}
		assertTrue(limited);
		get("/ibps/a?access_token=t", ip + "0").expectStatus().isOk();
	}

	@Test
	void socketRouteKeptWhileUpDeletedWhenDownMissingOrUnreachable() {
		// Walks the socket route through four states: while UP, ws-test is kept; DOWN removes it;
		// a missing healthUri keeps it out; an unreachable health URL keeps it out.
		String up = healthUri;
		try {
			get("/ibps/socket/enabled?access_token=t", "10.0.6.1").expectStatus().isOk();
			assertTrue(hasRoute("ws-test"));
			// From here health replies say DOWN, and the test expects the heart request to drop
			// the route.
			status = "DOWN";
			get("/ibps/socket/heart?access_token=t", "10.0.6.2").expectStatus().isOk();
			assertFalse(hasRoute("ws-test"));
			// With no healthUri in the variables, the route is not added even though the status is
			// UP again.
			healthUri = null;
			status = "UP";
			get("/ibps/socket/enabled?access_token=t", "10.0.6.3").expectStatus().isOk();
			assertFalse(hasRoute("ws-test"));
			// A health URL on port 1 is expected to be unreachable, so the route should stay
			// absent.
			healthUri = "http://localhost:1/health";
			get("/ibps/socket/enabled?access_token=t", "10.0.6.4").expectStatus().isOk();
			assertFalse(hasRoute("ws-test"));
		} finally {
			// Restores shared state for the other tests.
			healthUri = up;
			status = "UP";
		}
	}

	@Test
	void socketRoutesCheckedWhileAnotherRequestWritesThem() {
		RouteDefinition other = new RouteDefinition("other=http://localhost,Path=/other/**");
		// The hook adds another route from inside the health request, so the route list changes
		// while the gateway is checking it; ws-test must still be kept.
		onHealth = () -> properties.getRoutes().add(other);
		try {
			get("/ibps/socket/enabled?access_token=t", "10.0.6.5").expectStatus().isOk();
			assertTrue(hasRoute("ws-test"));
		} finally {
			onHealth = null;
			properties.getRoutes().remove(other);
		}
	}

	private boolean hasRoute(String id) {
		// Searches the live route list by id.
		return properties.getRoutes().stream().anyMatch(r -> id.equals(r.getId()));
	}

	@Test
	void logsTheTimeOfEachRequest(CapturedOutput output) {
		get("/ibps/timed?access_token=t", "10.0.7.1").expectStatus().isOk();
		// The logged name is gateway.filter. followed by the path, and the bracketed task is the
		// path, matching StopWatchUtil's "{} [{}] cost {} ms." format.
		assertTrue(output.getOut().contains("gateway.filter./ibps/timed [/ibps/timed] cost "));
	}

	@Test
	void clientIpFromForwardedForThenRealIpThenRemoteAddress() {
		MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/").remoteAddress(new InetSocketAddress("127.0.0.9", 80));
		assertEquals("1.2.3.4", RequestUtil.getIpAddrByServerHttpRequest(request.header("X-Forwarded-For", "1.2.3.4, 5.6.7.8")
				.header("X-Real-IP", "9.9.9.9").build()));
		assertEquals("9.9.9.9", RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/").header("X-Real-IP", "9.9.9.9").build()));
		assertEquals("127.0.0.9", RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
				.remoteAddress(new InetSocketAddress("127.0.0.9", 80)).build()));
	}
}
