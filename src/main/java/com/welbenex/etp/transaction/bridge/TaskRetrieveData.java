package com.welbenex.etp.transaction.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The data that a START hands to the transaction that it starts, for its RETRIEVE. An item that
 * the START did not give is null.
 */
public class TaskRetrieveData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] into;
	private final String queue;
	private final String rtransid;
	private final String rtermid;
	private final boolean fmh;

	public TaskRetrieveData(byte[] from, String queue, String rtransid, String rtermid, boolean fmh) {
		this.into = from;
		this.queue = queue;
		this.rtransid = rtransid;
		this.rtermid = rtermid;
		this.fmh = fmh;
	}

	public byte[] getInto() {
		return into;
	}

	public String getQueue() {
		return queue;
	}

	public String getRTransId() {
		return rtransid;
	}

	public String getRTermId() {
		return rtermid;
	}

	public boolean hasFunctionManagementHeaders() {
		return fmh;
	}

	/**
	 * The serialized form of this object, as it travels in a START message; ObjectInputStream
	 * reads it back.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(this);
		}
		return bytes.toByteArray();
	}
}
