package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Base of the transaction services: the lifecycle calls, which do nothing here, and the dump of a
 * request.
 */
public abstract class DefaultTransactionService {

	public void prepare() throws TransactionException { }

	public void abort() throws TransactionException { }

	public void commit() throws TransactionException { }

	public void rollback() throws TransactionException { }

	public void end() { }

	public void abend() { }

	/**
	 * Writes the request's tags with their operands, as in "FILE(CUST) OPENSTATUS(00018)", to the
	 * environment's dump.
	 */
	public void dump(TransactionEnvironment environment, TransactionTags tags, Object[] parms) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			if (i > 0) buf.append(' ');
			buf.append(tags.get(i)).append('(').append(ParameterParser.toString(parms[i])).append(')');
		}
		environment.dump(this.getClass().getName(), buf.toString());
	}
}
