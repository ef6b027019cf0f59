package com.lc.ibps.base.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * 耗时统计，按名称记录
 */
public class StopWatchUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchUtil.class);

	private static final Map<String, StopWatch> WATCHES = new ConcurrentHashMap<>();

	private static final Map<String, Level> LEVELS = new ConcurrentHashMap<>();

	public static void initAndStart(String id, Level level, String name, String message) {
		StopWatch watch = new StopWatch(id);
		watch.start(message);
		LEVELS.put(name, level);
		WATCHES.put(name, watch);
	}

	public static void stopAndPrint(String name) {
		StopWatch watch = WATCHES.remove(name);
		Level level = LEVELS.remove(name);
		if (null == watch || null == level) {
			return;
		}
		watch.stop();
		String format = "{} [{}] cost {} ms.";
		Object[] args = {name, watch.getLastTaskName(), watch.getTotalTimeMillis()};
		switch (level) {
		case ERROR:
			LOGGER.error(format, args);
			break;
		case WARN:
			LOGGER.warn(format, args);
			break;
		case INFO:
			LOGGER.info(format, args);
			break;
		case DEBUG:
			LOGGER.debug(format, args);
			break;
		default:
			LOGGER.trace(format, args);
		}
	}
}
