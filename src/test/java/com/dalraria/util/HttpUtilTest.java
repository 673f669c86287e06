/*
 * Tests HttpUtil's query building, line-break stripping, error routing and partial parsing. Also
 * provides answering, a one-answer HTTP server on the update port that UpdateTest uses too.
 */
package com.dalraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	/** Starts a server on the update server's port that gives every request this status and answer. */
	public static HttpServer answering(final int status, String answer) throws IOException {
		// Encoded once so the Content-Length equals the bytes written, which exceed the character
		// count for non-ASCII text.
		final byte[] data = answer.getBytes(StandardCharsets.UTF_8);
		// Binding the loopback address on this fixed port fails while another server holds it, so
		// callers must stop each server with stop(0).
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), UpdateServer.PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(status, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void composeUrlTurnsTheParametersIntoAQuery() {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("method", "checkUpdate");
		// LinkedHashMap keeps method before version. The value's space, & and = and its non-ASCII
		// character must be percent-encoded, with spaces as %20 rather than +.
		param.put("version", "1.0 beta&x=测");
		// Port 18765 is UpdateServer.PORT, which the app's requests target.
		assertEquals("http://localhost:18765/api?method=checkUpdate&version=1.0%20beta%26x%3D%E6%B5%8B", HttpUtil.composeUrl(param));
	}

	@Test
	public void getResultRemovesLineBreaksAndTabsButKeepsSpaces() {
		// Only tab, carriage return and line feed are removed; the leading and inner spaces stay.
		assertEquals(" {\"a\" :\"b c\"}", HttpUtil.getResult(" {\"a\" :\t\"b c\"}\r\n"));
	}

	/** With no server, a status other than 200 and an answer that is no JSON, onError gets the error. */
	@Test
	public void failedRequestsGoToOnError() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HJResponse response = new HJResponse() {
			@Override
			public void response(HJResponse res) {
				calls.add("response");
			}

			@Override
			public void onError(String errRes) {
				calls.add(errRes);
			}
		};
		// The null case runs with no server, so the connection is refused. The 500 case is served
		// with that status, and the truncated JSON is served with 200 and fails to parse.
		for (String answer : new String[] { null, "500", "{'head':" }) {
			HttpServer server = answer == null ? null : answering(answer.equals("500") ? 500 : 200, answer);
			calls.clear();
			HttpUtil.sendHttpclientRequest(new LinkedHashMap<String, String>(), response);
			// The callback comes from another thread and may be posted to the main looper. The
			// loop therefore sleeps and idles up to 1000 times, about ten seconds, until a call is
			// recorded.
			for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (server != null) {
				server.stop(0);
			}
			// Exactly one call, so a failure never also reaches response.
			assertEquals(1, calls.size());
			assertTrue(calls.get(0), calls.get(0).contains(answer == null ? "refused" : answer.equals("500") ? " 500 " : "JSONException"));
		}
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
			// The head is read before the body, so result and errorMessage are already set when
			// the missing body key throws, and body stays null.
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
