package com.dalraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Test
	public void composeUrlTurnsTheParametersIntoAQuery() {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("method", "checkUpdate");
		param.put("version", "1.0");
		assertEquals("http://localhost:18765/api?method=checkUpdate&version=1.0", HttpUtil.composeUrl(param));
	}

	@Test
	public void getResultRemovesAllWhitespace() {
		assertEquals("{\"a\":\"bc\"}", HttpUtil.getResult(" {\"a\" :\t\"b c\"}\r\n"));
	}

	@Test
	public void parseJsonResultFillsUpToTheFirstMissingKey() throws Exception {
		HJResponse response = new HJResponse() {
			@Override
			public void response(HJResponse res) {
			}

			@Override
			public void onError(String errRes) {
			}
		};
		try {
			HttpUtil.parseJsonResult(response,
					new JSONObject("{'head':{'result':'error','errorCode':'2','errorMessage':'missing'},'sign':''}"));
			fail();
		} catch (JSONException e) {
			assertEquals("error", response.getResult());
			assertEquals("missing", response.getErrorMessage());
			assertNull(response.getBody());
		}
	}
}
