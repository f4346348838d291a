package com.welbenex.etp.transaction.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.welbenex.etp.transaction.exception.TransactionException;

import org.junit.function.ThrowingRunnable;

/**
 * Asserts the response code of the condition that a request raises.
 */
final class Responses {

	static void expect(int code, ThrowingRunnable request) {
		assertEquals(code, assertThrows(TransactionException.class, request).getResponseCode());
	}
}
