package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.bridge.BridgeFacility;

import java.util.Properties;
import java.util.TreeSet;

/**
 * What a service gets from the runtime: the parameters (file.&lt;name&gt;,
 * transaction.&lt;TRANSID&gt;, queue.…, jms.default.factory, sql.…) and the task's principal
 * facility.
 */
public class TransactionEnvironment {

	private final Properties parameters;
	private final BridgeFacility principalFacility;

	/**
	 * @param parameters the runtime's parameters
	 * @param principalFacility the task's facility, or null for a task without one
	 */
	public TransactionEnvironment(Properties parameters, BridgeFacility principalFacility) {
		this.parameters = parameters;
		this.principalFacility = principalFacility;
	}

	/**
	 * The value of a parameter, or null when it is not set.
	 */
	public String getParameter(String key) {
		return parameters.getProperty(key);
	}

	/**
	 * Every parameter as key=value, in key order, joined by ", ".
	 */
	public String getAllEnvironmentKeyValuePairs() {
		StringBuilder buf = new StringBuilder();
		for (String key : new TreeSet<String>(parameters.stringPropertyNames())) {
			if (buf.length() > 0) buf.append(", ");
			buf.append(key).append('=').append(parameters.getProperty(key));
		}
		return buf.toString();
	}

	/**
	 * The system id that a SYSID operand names: the name trimmed, null for null.
	 */
	public String getSysId(String name) {
		return (name == null) ? null : name.trim();
	}

	public BridgeFacility getPrincipalFacility() {
		return principalFacility;
	}

	/**
	 * Writes a service's dump text to standard output, after the name of the service.
	 */
	public void dump(String source, String text) {
		System.out.println(source + ": " + text);
	}
}
