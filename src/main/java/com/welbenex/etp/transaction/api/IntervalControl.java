package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Interval control requests: START, START ATTACH, START BREXIT, CANCEL, DELAY, POST, WAIT EVENT
 * and RETRIEVE. A START PROTECT takes effect at commit.
 */
public interface IntervalControl {

	void initialize(TransactionEnvironment env);

	void cancel(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void delay(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void post(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void waitEvent(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void retrieve(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void start(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void startAttach(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void startBrExit(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	void commit() throws TransactionException;

	void rollback() throws TransactionException;
}
