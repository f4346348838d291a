package com.welbenex.ecs.isamsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A keyed record file on a DCB. The records are kept in key order, keys compared as unsigned
 * bytes, in the data file at the DCB's path, which is written back after each change. A data file
 * that does not exist yet opens empty. Every COBOLFile opened on one data file in a process shares
 * its records.
 * <p>
 * getStatus gives the COBOL file status of the last call: "00" success, "10" end of file, "22"
 * duplicate key, "23" record not found, "30" the data file can't be written, "35" it can't be
 * read, "37" the protocol is not "file", "43" no current record for rewrite or delete.
 * <p>
 * The position lies before or after a key: read gives the record after it, readPrev the record
 * before it, and each moves the position past the record that it gives.
 */
public class COBOLFile {

	public enum Mode { READWRITE }

	/** The open records of each data file, by its absolute path. */
	private static final Map<String, TreeMap<byte[], byte[]>> OPEN_RECORDS = new HashMap<String, TreeMap<byte[], byte[]>>();

	private final DCB dcb;
	private TreeMap<byte[], byte[]> records;
	private String status = "00";
	/** The key that the position lies next to, null before the first record. */
	private byte[] positionKey;
	private boolean afterPositionKey;
	/** The key of the record that rewrite and delete act on. */
	private byte[] currentKey;

	public COBOLFile(DCB dcb) {
		this.dcb = dcb;
	}

	/**
	 * A second cursor on the open records of file, positioned before the first record.
	 */
	public COBOLFile(COBOLFile file) {
		this.dcb = file.dcb;
		this.records = file.records;
	}

	public boolean open(Mode mode) {
		if (!"file".equals(dcb.getProtocol())) return fail("37");
		java.io.File data = new java.io.File(dcb.getPath()).getAbsoluteFile();
		synchronized (OPEN_RECORDS) {
			records = OPEN_RECORDS.get(data.getPath());
			if (records == null) {
				TreeMap<byte[], byte[]> read = new TreeMap<byte[], byte[]>(Arrays::compareUnsigned);
				if (data.exists()) {
					try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(data)))) {
						for (int count = in.readInt(); count > 0; count--) {
							read.put(readBytes(in), readBytes(in));
						}
					} catch (IOException e) {
						return fail("35");
					}
				}
				OPEN_RECORDS.put(data.getPath(), records = read);
			}
		}
		status = "00";
		return true;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Positions before a record: with mode 0 the first whose key begins with the key bytes, with
	 * any other mode the first whose key is not less than them.
	 */
	public boolean start(int mode, byte[] key) {
		byte[] found = records.ceilingKey(key);
		if ((found == null) || ((mode == 0) && !startsWith(found, key))) return fail("23");
		positionKey = found;
		afterPositionKey = false;
		status = "00";
		return true;
	}

	/**
	 * The next record from the position, or null at the end.
	 */
	public byte[] read() {
		byte[] key;
		if (positionKey == null) key = records.isEmpty() ? null : records.firstKey();
		else key = afterPositionKey ? records.higherKey(positionKey) : records.ceilingKey(positionKey);
		return (key == null) ? end("10") : current(key, true);
	}

	/**
	 * The first record whose key begins with the key bytes, or null when there is none.
	 */
	public byte[] read(byte[] key) {
		byte[] found = records.ceilingKey(key);
		return ((found == null) || !startsWith(found, key)) ? end("23") : current(found, true);
	}

	/**
	 * The record before the position, or null at the start.
	 */
	public byte[] readPrev() {
		byte[] key = null;
		if (positionKey != null) {
			key = afterPositionKey ? records.floorKey(positionKey) : records.lowerKey(positionKey);
		}
		return (key == null) ? end("10") : current(key, false);
	}

	/**
	 * Adds the record under key or, when key is null, under the key that the DCB's keypos and
	 * keylen cut from the record.
	 */
	public boolean write(byte[] record, byte[] key) {
		if (key == null) key = Arrays.copyOfRange(record, dcb.getKeyPos(), dcb.getKeyPos() + dcb.getKeyLen());
		if (records.containsKey(key)) return fail("22");
		records.put(key.clone(), record.clone());
		return save();
	}

	public boolean rewrite(byte[] record) {
		if ((currentKey == null) || !records.containsKey(currentKey)) return fail("43");
		records.put(currentKey, record.clone());
		return save();
	}

	public boolean delete() {
		if ((currentKey == null) || (records.remove(currentKey) == null)) return fail("43");
		currentKey = null;
		return save();
	}

	private byte[] current(byte[] key, boolean after) {
		currentKey = key;
		positionKey = key;
		afterPositionKey = after;
		status = "00";
		return records.get(key).clone();
	}

	private boolean save() {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dcb.getPath())))) {
			out.writeInt(records.size());
			for (Map.Entry<byte[], byte[]> record : records.entrySet()) {
				writeBytes(out, record.getKey());
				writeBytes(out, record.getValue());
			}
		} catch (IOException e) {
			return fail("30");
		}
		status = "00";
		return true;
	}

	private boolean fail(String status) {
		this.status = status;
		return false;
	}

	private byte[] end(String status) {
		this.status = status;
		currentKey = null;
		return null;
	}

	private static boolean startsWith(byte[] key, byte[] prefix) {
		return (prefix.length <= key.length) && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
