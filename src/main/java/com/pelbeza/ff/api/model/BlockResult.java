package com.pelbeza.ff.api.model;

/**
 * Answer of a block or unblock: the ErrorCode code of its outcome.
 */
public class BlockResult {

	private String resultCode;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("resultCode=" + resultCode);
		return sb.toString();
	}
}
