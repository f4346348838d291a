package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * A file protocol: the keyed record requests of a program (write, read, rewrite, delete and
 * browse) on the dataset that a file name maps to.
 */
public interface FileControlProtocol {

	void unlock(TransactionEnvironment env, String protocolName, IDatatype ctx, String filename);

	void resetBr(TransactionEnvironment env, String filename, IDatatype array, int len, boolean gteq, String ctx, String req_id, int stat, int key_length);

	void startBr(TransactionEnvironment env, String filename, IDatatype array, int len, boolean gteq, String ctx, String req_id, int stat, int key_length);

	void endBr(TransactionEnvironment env, String filename, String ctx, String req_id);

	void write(TransactionEnvironment env, String filename, boolean redirected, byte[] array, int len, IDatatype reclen, int stat, String resp_opt, int resp_len, boolean put);

	void rewrite(TransactionEnvironment env, String filename, IDatatype array, byte[] len, int reclen, String ctx, boolean put);

	byte[] read(TransactionEnvironment env, String filename, int len, IDatatype array, int stat, IDatatype reclen, int maxlen, boolean update, String resp_opt, int resp_len, int key_length, boolean generic, boolean[] viaKey);

	byte[] readNext(TransactionEnvironment env, String filename, int len, IDatatype array, int stat, IDatatype reclen, int maxlen, String ctx, String req_id, int key_length, boolean generic, boolean[] viaKey);

	byte[] readPrev(TransactionEnvironment env, String filename, int len, IDatatype array, int stat, IDatatype reclen, int maxlen, String ctx, String req_id, int key_length, boolean generic, boolean[] viaKey);

	int delete(TransactionEnvironment env, String filename, IDatatype array, IDatatype stat, int len, boolean generic, String ctx, boolean put, int key_length);
}
