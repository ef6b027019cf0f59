/*
 * Thin wrappers that hand emptiness checks straight to Hutool's ObjectUtil.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具类：null、空字符串、空集合、空Map、空数组均为空
 */
public class BeanUtils {

	public static boolean isEmpty(Object obj) {
		return ObjectUtil.isEmpty(obj);
	}

	public static boolean isNotEmpty(Object obj) {
		return ObjectUtil.isNotEmpty(obj);
	}
}
