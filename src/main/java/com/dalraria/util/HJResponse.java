/*
 * Holds the head fields, body and sign of one server answer as mutable state that a parser fills
 * one field at a time. Subclasses supply the two callbacks, so each request has its own instance
 * carrying both its data and its handlers.
 */
package com.dalraria.util;

import org.json.JSONObject;

/**
 * The parsed answer of the update server; HttpUtil fills it and hands it to response, or a failed
 * request's error to onError.
 */
public abstract class HJResponse {
	private JSONObject head;
	private String result;
	private String errorCode;
	private String errorMessage;
	/**
	 * Stays null when parsing stops before the body, as when the answer has no body key.
	 */
	private JSONObject body;
	private String sign;

	public abstract void response(HJResponse res);

	public abstract void onError(String errRes);

	public void setHead(JSONObject head) {
		this.head = head;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public JSONObject getBody() {
		return body;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
