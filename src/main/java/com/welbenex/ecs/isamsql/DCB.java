package com.welbenex.ecs.isamsql;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * A dataset's control block. Its attributes are properties named "&lt;DATASETNAME&gt;-&lt;key&gt;":
 * recsize (the record length), protocol ("file" where it is not set), and keypos and keylen, the
 * 0-based position and the length of the key in a record. The dataset lies at its path, less any
 * prefix that ends in ':', so "vol:/data/acct" lies at "/data/acct" and its attributes may be kept
 * in "/data/acct.dcb".
 */
public class DCB {

	private final String datasetName;
	private final String path;
	private final Properties attributes = new Properties();

	/**
	 * A control block with no attributes; merge adds them.
	 */
	public DCB(String datasetName, String path) {
		this.datasetName = datasetName;
		this.path = filePath(path);
	}

	/**
	 * A control block with the attributes of the dataset's .dcb file.
	 *
	 * @param optional true lets a missing .dcb file read as no attributes
	 * @throws UncheckedIOException when the .dcb file can't be read
	 */
	public DCB(String datasetName, String path, boolean optional) {
		this(datasetName, path);
		if (optional && !exists(datasetName, path)) return;
		try (InputStream in = new FileInputStream(this.path + ".dcb")) {
			attributes.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Whether the dataset's .dcb file is there.
	 */
	public static boolean exists(String datasetName, String path) {
		return new java.io.File(filePath(path) + ".dcb").isFile();
	}

	private static String filePath(String path) {
		return path.substring(path.indexOf(':') + 1);
	}

	public void merge(Properties properties) {
		attributes.putAll(properties);
	}

	public String getDatasetName() {
		return datasetName;
	}

	/**
	 * The path of the data file.
	 */
	public String getPath() {
		return path;
	}

	public int getLrecl() {
		return getInt("recsize");
	}

	public String getProtocol() {
		return attributes.getProperty(datasetName + "-protocol", "file");
	}

	public int getKeyPos() {
		return getInt("keypos");
	}

	public int getKeyLen() {
		return getInt("keylen");
	}

	private int getInt(String key) {
		String value = attributes.getProperty(datasetName + "-" + key);
		return (value == null) ? 0 : Integer.parseInt(value.trim());
	}
}
