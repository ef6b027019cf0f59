/*
 * Spring component whose instance setters copy two configured values into static fields, so that
 * static getters can read them anywhere once the bean exists; before that they return null.
 */
package com.lc.ibps.cloud.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 网关与内部调用的密钥，取自配置ibps.secret
 */
@Component
public class SecrectUtil {

	private static String gatewaySecretValue;
	private static String innerSecretValue;

	@Value("${ibps.secret.gateway}")
	public void setGatewaySecretValue(String value) {
		gatewaySecretValue = value;
	}

	@Value("${ibps.secret.inner}")
	public void setInnerSecretValue(String value) {
		innerSecretValue = value;
	}

	public static String getGatewaySecretValue() {
		return gatewaySecretValue;
	}

	public static String getInnerSecretValue() {
		return innerSecretValue;
	}
}
