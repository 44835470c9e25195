/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util): the outcome of a
 * billing operation, 0 being success.
 */
package com.android.vending.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (" + response + ")";
	}
}
