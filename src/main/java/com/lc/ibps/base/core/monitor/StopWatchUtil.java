/*
 * Times named operations across two calls. initAndStart creates and starts a Spring StopWatch and
 * stores it with a log level in a shared concurrent map under a name. stopAndPrint takes that
 * entry out, stops the watch and logs the name, the task message and the elapsed milliseconds at
 * the stored level. Both calls must use the same name, and starting again under a name that is
 * still open replaces the earlier watch.
 */
package com.lc.ibps.base.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.data.util.Pair;
import org.springframework.util.StopWatch;

/**
 * 耗时统计，按名称记录
 */
public class StopWatchUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchUtil.class);

	/** 名称 - 计时器与输出级别 */
	private static final Map<String, Pair<StopWatch, Level>> WATCHES = new ConcurrentHashMap<>();

	public static void initAndStart(String id, Level level, String name, String message) {
		StopWatch watch = new StopWatch(id);
		watch.start(message);
		WATCHES.put(name, Pair.of(watch, level));
	}

	public static void stopAndPrint(String name) {
		// remove both fetches and clears the entry, so a second stop, or a stop with no start,
		// returns without logging.
		Pair<StopWatch, Level> started = WATCHES.remove(name);
		if (null == started) {
			return;
		}
		StopWatch watch = started.getFirst();
		watch.stop();
		String format = "{} [{}] cost {} ms.";
		Object[] args = {name, watch.getLastTaskName(), watch.getTotalTimeMillis()};
		switch (started.getSecond()) {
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
		// TRACE, and any level not listed above, logs at trace.
		default:
			LOGGER.trace(format, args);
		}
	}
}
