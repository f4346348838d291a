package com.welbenex.etp.transaction.bridge;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * What is known of the task that runs on a facility: its system id and the retrieve data that
 * the runtime queued for it from the START messages.
 */
public class TaskInformation {

	private final String systemId;
	private final LinkedBlockingQueue<TaskRetrieveData> retrieveData = new LinkedBlockingQueue<TaskRetrieveData>();

	public TaskInformation(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	/**
	 * Queues retrieve data for the task.
	 */
	public void queue(TaskRetrieveData data) {
		retrieveData.add(data);
	}

	/**
	 * The oldest retrieve data that is queued, or null when none is left. With wait, waits until
	 * some is queued; null when the wait is interrupted.
	 */
	public TaskRetrieveData retrieve(boolean wait) {
		if (!wait) return retrieveData.poll();
		try {
			return retrieveData.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
