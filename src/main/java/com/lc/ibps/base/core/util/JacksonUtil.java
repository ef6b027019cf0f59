/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper and turns every
 * failure into a logged null instead of an exception.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON工具类
 */
public class JacksonUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(JacksonUtil.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Callers such as APIResult.toString get null when serialization fails.
			return null;
		}
	}

	/**
	 * JSON转对象，为空或无法解析时返回null
	 */
	public static <T> T getDTO(String json, Class<T> clazz) {
		if (null == json) {
			return null;
		}
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			// Unreadable input is logged at warn, not error, and without the stack trace.
			LOGGER.warn("json is not readable: {}", e.getMessage());
			return null;
		}
	}
}
