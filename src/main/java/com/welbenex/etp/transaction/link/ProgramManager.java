package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Finds the program that runs a transaction.
 */
public class ProgramManager {

	/**
	 * The program that the parameter transaction.&lt;TRANSID&gt; names.
	 *
	 * @throws TransactionException TRANSIDERR (28) when there is none
	 */
	public String getTransaction(String transid, TransactionEnvironment environment) {
		String program = (transid == null) ? null : environment.getParameter("transaction." + transid.trim());
		if (program == null) throw new TransactionException(transid, 28);
		return program;
	}
}
