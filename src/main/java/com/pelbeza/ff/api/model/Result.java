package com.pelbeza.ff.api.model;

/**
 * Answer of a server call: the ErrorCode code of its outcome, and the auth token that a saved user gets.
 */
public class Result {

	private String resultCode;
	private String authToken;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("resultCode=" + resultCode);
		sb.append(", authToken=" + authToken);
		return sb.toString();
	}
}
