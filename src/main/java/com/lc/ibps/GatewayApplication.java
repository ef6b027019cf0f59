/*
 * Boots the API gateway as a discovery-registered Spring Boot application with Feign clients and
 * Hystrix enabled, and hands startup to IbpsApplication.run and the command-line runner base
 * class. The JDBC data source, JPA and data-source transaction auto-configurations are excluded,
 * so the gateway starts without any database settings.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * API网关应用实例
 */
@EnableDiscoveryClient
@EnableFeignClients
@EnableHystrix
@SpringBootApplication
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class,
		HibernateJpaAutoConfiguration.class,
		DataSourceTransactionManagerAutoConfiguration.class})
public class GatewayApplication extends AbstractCommandLineRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);
	
	@Resource
	private GatewayProperties properties;

	public static void main(String[] args) throws IOException {
		try {
			// Any exception thrown during startup is logged with its stack trace and not rethrown,
			// so main returns normally instead of ending with that exception.
			IbpsApplication.run(GatewayApplication.class, args);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void run(String... args) throws Exception {
		// Delegates unchanged to the base runner; nothing gateway-specific is added at this step.
		super.run(args);
	}
	
	protected void init() {
		
	}

	protected void ext() {
		
	}
}
