/*
 * Declares one method per request. Every method but unlock takes the TransactionEnvironment first
 * and the file name second. Of these, read, readNext and readPrev return record bytes and delete
 * returns an int.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * A file protocol: the keyed record requests of a program (write, read, rewrite, delete and
 * browse) on the dataset that a file name maps to.
 */
public interface FileControlProtocol {

	/**
	 * Unlike the other methods, takes a protocol name and an IDatatype before the file name.
	 */
	void unlock(TransactionEnvironment env, String protocolName, IDatatype ctx, String filename);

	void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int length, boolean generic, String reqid, String sysid, int gteq, int ridfld);

	/**
	 * Same parameters, in the same order, as resetBr.
	 */
	void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int length, boolean generic, String reqid, String sysid, int gteq, int ridfld);

	void endBr(TransactionEnvironment env, String filename, String reqid, String sysid);

	/**
	 * Example passes the record bytes as waStorage with waIgnore 10, the key item as data,
	 * dataLength 10 and a null reqid.
	 */
	void write(TransactionEnvironment env, String filename, boolean oplockNotCheckSessionFlag, byte[] waStorage, int waIgnore, IDatatype data, int dataLength, String reqid, int datatypeFormat, boolean multiVersion);

	void rewrite(TransactionEnvironment env, String filename, IDatatype data, byte[] dataBuffer, int dataLength, String reqid, boolean multiVersion);

	byte[] read(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, boolean complete, String reqid, int keyMode, int accessMode, boolean noSuspend, boolean[] sameKey);

	/**
	 * Same parameter list as readPrev; both take sysid, ridfld and generic where read takes
	 * complete, keyMode, accessMode and noSuspend.
	 */
	byte[] readNext(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, String reqid, String sysid, int ridfld, boolean generic, boolean[] sameKey);

	byte[] readPrev(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, String reqid, String sysid, int ridfld, boolean generic, boolean[] sameKey);

	int delete(TransactionEnvironment env, String filename, IDatatype target, IDatatype keyField, int keyLength, boolean generic, String reqid, boolean multiRecord, int keyMode);
}
