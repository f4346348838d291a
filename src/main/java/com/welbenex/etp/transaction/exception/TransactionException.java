package com.welbenex.etp.transaction.exception;

/**
 * A condition raised by a service: the response code (13 NOTFND, 16 INVREQ, 22 LENGERR, ...) and
 * the reason code that refines it, 0 when none is given.
 */
public class TransactionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int responseCode;
	private final int reasonCode;

	public TransactionException(String message, int responseCode, int reasonCode) {
		super(message);
		this.responseCode = responseCode;
		this.reasonCode = reasonCode;
	}

	public TransactionException(String message, int responseCode) {
		this(message, responseCode, 0);
	}

	public TransactionException(int responseCode, int reasonCode) {
		this(null, responseCode, reasonCode);
	}

	public TransactionException(int responseCode) {
		this(null, responseCode, 0);
	}

	public TransactionException(Throwable cause, int responseCode) {
		super(cause);
		this.responseCode = responseCode;
		this.reasonCode = 0;
	}

	/**
	 * An unexpected failure, with no response code (0).
	 */
	public TransactionException(Throwable cause) {
		this(cause, 0);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
