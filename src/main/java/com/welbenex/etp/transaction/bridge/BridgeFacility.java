package com.welbenex.etp.transaction.bridge;

/**
 * A task's principal facility: the task that runs on it, and the transaction that it runs next.
 */
public class BridgeFacility {

	private final TaskInformation currentTask;
	private String nextTransactionId;

	public BridgeFacility(TaskInformation currentTask) {
		this.currentTask = currentTask;
	}

	public TaskInformation getCurrentTaskInformation() {
		return currentTask;
	}

	/**
	 * Sets the transaction that the facility runs next.
	 *
	 * @param immediate whether it should start at once rather than at the facility's next input;
	 *            this facility keeps the id alone
	 */
	public void setNextTransactionId(String transid, boolean immediate) {
		this.nextTransactionId = transid;
	}

	public String getNextTransactionId() {
		return nextTransactionId;
	}
}
