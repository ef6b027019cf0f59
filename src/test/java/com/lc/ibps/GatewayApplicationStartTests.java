/*
 * Boots the gateway on a random port through the same IbpsApplication entry as production. It
 * checks that the server listens and that the first configured route is ibps-platform-provider.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.context.ConfigurableApplicationContext;

/** 启动：与main相同的入口，监听端口并加载application.yml中的路由 */
class GatewayApplicationStartTests {

	@Test
	void startsWithRoutesFromApplicationYml() {
		// Port 0 lets the web server pick a free port, so the assertion only needs a positive
		// value; try-with-resources shuts the context down.
		try (ConfigurableApplicationContext context = IbpsApplication.run(GatewayApplication.class, new String[]{"--server.port=0"})) {
			assertTrue(((WebServerApplicationContext) context).getWebServer().getPort() > 0);
			assertEquals("ibps-platform-provider", context.getBean(GatewayProperties.class).getRoutes().get(0).getId());
		}
	}
}
