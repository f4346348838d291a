/*
 * Routes file-control calls (reads, browses, writes, rewrites, deletes and unlocks) to a
 * FileControlFILE per dataset name. Each FileControlFILE is built on first use from a DCB and
 * cached. Every method first resolves its dataset through getDataset. Before any dataset is built,
 * getDataset copies the environment's "sql." entries into system properties, once for the whole
 * class. A browse reset ends the current browse for the request and system ids, then starts a new
 * one at the given key.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

public class FileControlProtocolFILE implements FileControlProtocol {

	/**
	 * Keyed by the full name string, options included, so "CUST" and "CUST;recsize=80" get
	 * separate datasets; the cache belongs to this instance only.
	 */
	private Hashtable<String, FileControlFILE> datasets = new Hashtable<String, FileControlFILE>();
	
	/**
	 * Static and guarded by the class lock, so the environment is copied into system properties
	 * once for all instances, not once per instance.
	 */
	private static boolean envCopied = false;
	
	/**
	 * Derives the upper-cased dataset name from the path before any ';'. A colon takes what
	 * follows it, but a later separator match overrides it: with '/' as separator,
	 * "/data/lib:cust" gives "CUST" from the colon, then "LIB:CUST" from the last '/'.
	 */
	private FileControlFILE getDataset(String name, TransactionEnvironment env) {
		FileControlFILE dataset = datasets.get(name);
		if (dataset != null) {
			return dataset;
		}
		
		synchronized (FileControlProtocolFILE.class) {
			if (!envCopied) {
				String envString = env.getAllEnvironmentKeyValuePairs();
				// The environment text is split on ", ", and only "sql." keys are copied; an entry
				// with no '=' is skipped.
				for (String entry : envString.split(", ")) {
					if (entry.startsWith("sql.")) {
						String[] pair = entry.split("=", 2);
						if (pair.length == 2) {
							System.setProperty(pair[0], pair[1]);
						}
					}
				}
				envCopied = true;
			}
		}

		// options after ';' are merged into the DCB as properties
		String[] parts = name.split(";");
		String path = parts[0];
		
		String datasetName = path.toUpperCase();
		int colon = path.indexOf(':');
		if (colon >= 0) {
			datasetName = path.substring(colon + 1).toUpperCase();
		}
		int slash = path.lastIndexOf(File.separatorChar);
		if (slash >= 0) {
			datasetName = path.substring(slash + 1).toUpperCase();
		}
		
		DCB dcb;
		// Each option "k=v" becomes the property "<DATASETNAME>-k" with its case kept, e.g.
		// "cust;recsize=80" gives "CUST-recsize"=80, merged into a new DCB. No existence check is
		// made on this path.
		if (parts.length > 1) {
			Properties p = new Properties();
			for (int i = 1; i < parts.length; i++) {
				String[] option = parts[i].split("=", 2);
				if (option.length == 2) {
					p.setProperty(datasetName + "-" + option[0], option[1]);
				}
			}
			
			dcb = new DCB(datasetName, path);
			dcb.merge(p);
		} else {
			// Without options, the DCB must already exist, or the call fails with code 12 before
			// any dataset is cached.
			if (!DCB.exists(datasetName, path)) {
				throw new TransactionException("Cannot open .dcb file for dataset '" + path
						+ "', use IDCAMS in EBP to DEFINE CLUSTER(NAME(" + datasetName + ")...",
						12);
			}
			dcb = new DCB(datasetName, path, false);
		}
		
		dataset = new FileControlFILE(dcb);
		// A failed lookup caches nothing, so the next call with the same name tries again.
		datasets.put(name, dataset);
		
		return dataset;
	}
	
	/**
	 * Only forces the dataset to resolve, so an undefined dataset still raises the missing-DCB
	 * error here.
	 */
	@Override
	public void unlock(TransactionEnvironment env, String protocolName, IDatatype ctx, String filename) {
		// nothing to unlock in this implementation
		getDataset(filename, env);
	}
	
	@Override
	public void resetBr(TransactionEnvironment env, String filename, IDatatype keyField, int length, boolean generic, String reqid, String sysid, int gteq, int ridfld) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + length + ". generic=" + generic + ". reqId=" + reqid + ". sysId=" + sysid + ". compareMode=" + gteq
					+ ". keyMode=" + ridfld + ". ");
		}
		FileControlFILE dataset = getDataset(filename, env);
		// The current browse for this reqid and sysid is ended before a new one starts at the given
		// key.
		dataset.endBr(env, reqid, sysid);
		dataset.startBr(env, keyField, length, generic, reqid, sysid, gteq, ridfld);
	}

	@Override
	public void startBr(TransactionEnvironment env, String filename, IDatatype keyField, int length, boolean generic, String reqid, String sysid, int gteq, int ridfld) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("filename=" + filename + ". keyField= " + keyField + ". keyLength=" + length + ". generic=" + generic + ". reqId=" + reqid + ". sysId=" + sysid + ". compareMode=" + gteq
					+ ". keyMode=" + ridfld + ". ");
		}
		// Unlike resetBr, this does not end an existing browse first.
		getDataset(filename, env).startBr(env, keyField, length, generic, reqid, sysid, gteq, ridfld);
	}

	@Override
	public void endBr(TransactionEnvironment env, String filename, String reqid, String sysid) {
		getDataset(filename, env).endBr(env, reqid, sysid);
	}

	@Override
	public void write(TransactionEnvironment env, String filename, boolean oplockNotCheckSessionFlag, byte[] waStorage, int waIgnore, IDatatype data, int dataLength, String reqid, int datatypeFormat, boolean multiVersion) {
		getDataset(filename, env).write(env, oplockNotCheckSessionFlag, waStorage, waIgnore, data, dataLength, reqid, datatypeFormat, multiVersion);
	}

	@Override
	public void rewrite(TransactionEnvironment env, String filename, IDatatype data, byte[] dataBuffer, int dataLength, String reqid, boolean multiVersion) {
		getDataset(filename, env).rewrite(env, data, dataBuffer, dataLength, reqid, multiVersion);
	}

	@Override
	public byte[] read(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, boolean complete, String reqid, int keyMode, int accessMode, boolean noSuspend, boolean[] sameKey) {
		return getDataset(filename, env).read(env, length, target, timeout, keyField, keyLength, complete, reqid, keyMode, accessMode, noSuspend, sameKey);
	}

	/**
	 * readNext and readPrev carry the reqid and sysid that startBr and resetBr take, while read
	 * takes only reqid.
	 */
	@Override
	public byte[] readNext(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, String reqid, String sysid, int ridfld, boolean generic, boolean[] sameKey) {
		return getDataset(filename, env).readNext(env, length, target, timeout, keyField, keyLength, reqid, sysid, ridfld, generic, sameKey);
	}

	@Override
	public byte[] readPrev(TransactionEnvironment env, String filename, int length, IDatatype target, int timeout, IDatatype keyField, int keyLength, String reqid, String sysid, int ridfld, boolean generic, boolean[] sameKey) {
		return getDataset(filename, env).readPrev(env, length, target, timeout, keyField, keyLength, reqid, sysid, ridfld, generic, sameKey);
	}

	@Override
	public int delete(TransactionEnvironment env, String filename, IDatatype target, IDatatype keyField, int keyLength, boolean generic, String reqid, boolean multiRecord, int keyMode) {
		return getDataset(filename, env).delete(env, target, keyField, keyLength, generic, reqid, multiRecord, keyMode);
	}

}
