/*
 * Mutable record whose setters fill in the outcome (error text, success flag, numeric code), which
 * a reader then takes back through the matching getters. The url and the attempt limit are fixed
 * at construction. Until a setter runs it holds an empty error text, success false and code 0.
 */
package amo.utils;

/** The result of one download attempt. */
public class CastieDFT {
	private final String url;
	private final int maxAttempts;
	private int attempt = 0;
	private String error = "";
	private boolean success = false;
	private int code = 0;

	public CastieDFT(String url, int maxAttempts) {
		this.url = url;
		this.maxAttempts = maxAttempts;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
