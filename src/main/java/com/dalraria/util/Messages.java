/*
 * Looks up strings by key in a resource bundle that is loaded once, when the class initializes.
 */
package com.dalraria.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.dalraria.util.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns a visible marker instead of throwing: for example,
			// HttpUtil.url gives !HttpUtil.url!.
			return '!' + key + '!';
		}
	}
}
