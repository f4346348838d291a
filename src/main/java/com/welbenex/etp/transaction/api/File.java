package com.welbenex.etp.transaction.api;

/**
 * File control requests on a file's definition: INQUIRE FILE, SET FILE and DISCARD FILE.
 */
public interface File {

	void inquireFile(TransactionEnvironment environment, TransactionTags tags, Object[] parms);

	void setFile(TransactionEnvironment environment, TransactionTags tags, Object[] parms);

	void discardFile(TransactionEnvironment environment, TransactionTags tags, Object[] parms);
}
