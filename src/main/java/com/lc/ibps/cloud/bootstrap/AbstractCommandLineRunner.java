/*
 * Spring Boot startup hook that runs init and then ext after the application has started;
 * subclasses supply both steps.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.CommandLineRunner;

/**
 * 应用启动后执行：先初始化，再扩展
 */
public abstract class AbstractCommandLineRunner implements CommandLineRunner {

	@Override
	public void run(String... args) throws Exception {
		init();
		ext();
	}

	protected abstract void init();

	protected abstract void ext();
}
