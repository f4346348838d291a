/*
 * Answers INQUIRE FILE by resolving the requested dataset name, testing whether it can be opened,
 * and writing fixed attribute values into the caller's parameter slots. inquireFile reads the name
 * under the FILE or DATASET tag, maps it through getFilename, strips protocol and option parts,
 * then tries three ways of opening a stream. Whether any of them opened decides which constant
 * goes into most attribute slots. SET FILE, DISCARD FILE and the transaction lifecycle hooks do
 * nothing, because the class keeps no state between calls.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * CICS File Control support -- INQUIRE FILE.
 */
public class File extends DefaultTransactionService implements com.welbenex.etp.transaction.api.File {

    /**
     * Constructor.
     */
    public File() {
        super();
    }

    /**
     * Maps a logical file name to a configured dataset name through environment parameters. The
     * trimmed name is tried as given, then in lower case, and is itself returned if neither key is
     * set. For " CUST " the keys tried are "file.CUST" then "file.cust", with "CUST" as the
     * fallback. A null name returns null, which inquireFile treats as nothing to inquire.
     */
    private String getFilename(TransactionEnvironment environment, String filename) {
    	if (LogSetup.IS_LOGGING) {
    		LogSetup.LOGGER.finer("Hello. filename="+filename + ". ");
    	}

    	if (filename == null) return (null);
        filename = filename.trim();

        String name = environment.getParameter("file." + filename);
        if (name != null) return (name);
        
        name = environment.getParameter("file." + filename.toLowerCase());
        if (name != null) return (name);
        
        return (filename);
    }

    /**
     * Inquire FILE
     */
    @Override
    public void inquireFile(TransactionEnvironment environment,
                            TransactionTags tags,
                            Object[] parms) {
        /**
         * Extract data from CICS standard tag/value pairs to
         * parameter values.
         */
        int i = tags.indexOf("FILE");
        // DATASET is accepted in place of FILE; when neither tag is present the method returns
        // without touching any parameter.
        if (i < 0) i = tags.indexOf("DATASET");
        if (i >= 0) {
        	String fname = ParameterParser.toString(parms[i]);
        	// The name exactly as the caller gave it, before mapping and stripping, is kept
        	// because BASENAME and DSNAME report it rather than the resolved path.
        	String fnameFlat = fname;
        	fname = getFilename(environment,fname);
        	InputStream reader = null;
        	// An empty resolved name, such as a parameter mapped to an empty value, also leaves
        	// every output slot unchanged.
        	if ((fname == null) || fname.isEmpty()) return; // nothing
        	
        	// Get reading access to this  dataset
 
        	// Strip protocol characters off front of name
        	int z = fname.indexOf(':');
        	// Everything up to the first ':' and from the first ';' is dropped. Example:
        	// "proto:data/cust.dat;opt1;opt2" becomes "data/cust.dat".
        	if (z>=0)
        		fname = fname.substring(z+1);
            // The ';' search runs on the already shortened name, so a ';' placed before the first
            // ':' is dropped together with the protocol part.
            z = fname.indexOf(';');
            if (z>=0)
                fname = fname.substring(0,z);
        	
            // The stream serves only to test whether the dataset can be opened. Each fallback runs
            // when the previous lookup throws a RuntimeException or finds nothing.
            try {
           		// The class's own loader is tried first, so a classpath resource wins over a file
           		// on disk with the same relative path.
           		reader = this.getClass().getClassLoader().getResourceAsStream(fname);
            } catch (java.lang.RuntimeException ignored) {
            }
            if (reader == null) {
	            try {
	           		reader = ClassLoader.getSystemResourceAsStream(fname);
	            } catch (java.lang.RuntimeException ignored) {
	            }
            }
            if (reader == null) {
	            try {
	                // A relative name here resolves against the process working directory.
	                reader = new FileInputStream(fname);
	            } catch (FileNotFoundException ignored) {
	            }
            }
       	
        	// Each block below writes only when the caller asked for that tag. Slots given two
        	// constants get the first when a stream opened and the second when none did. Slots
        	// with one constant behind the reader test are left untouched when the dataset could
        	// not be opened. Slots with no test always get the same value.
        	i = tags.indexOf("ACCESSMETHOD");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(6);
        	else ((IDatatype)parms[i]).fromInt(1);
        	i = tags.indexOf("ADD");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(41);
        	else ((IDatatype)parms[i]).fromInt(42);
        	i = tags.indexOf("BASENAME");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromText(fnameFlat);
        	i = tags.indexOf("BLOCKFORMAT");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(16);
        	else ((IDatatype)parms[i]).fromInt(17);
        	i = tags.indexOf("BLOCKKEYLEN");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("BLOCKSIZE");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("BROWSE");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(39);
        	else ((IDatatype)parms[i]).fromInt(40);
        	i = tags.indexOf("DELETE");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(43);
        	else ((IDatatype)parms[i]).fromInt(44);
        	i = tags.indexOf("DISPOSITION");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(27);
        	i = tags.indexOf("DSNAME");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromText(fnameFlat);
        	i = tags.indexOf("EMPTYSTATUS");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(32);
        	i = tags.indexOf("ENABLEDSTATUS");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(23);
        	else ((IDatatype)parms[i]).fromInt(24);
        	i = tags.indexOf("EXCLUSIVE");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(1);
        	i = tags.indexOf("FWDRECSTATUS");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(361);
        	i = tags.indexOf("JOURNALNUM");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("KEYLENGTH");
        	// Key length and position are fixed constants for any openable dataset, not read from
        	// the dataset itself.
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(1);
        	else ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("KEYPOSITION");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(2);
        	else ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("LSRPOOLID");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("MAXNUMRECS");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("OBJECT");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(10);
        	i = tags.indexOf("OPENSTATUS");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(18);
        	else ((IDatatype)parms[i]).fromInt(19);
        	i = tags.indexOf("READ");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(35);
        	else ((IDatatype)parms[i]).fromInt(36);
        	i = tags.indexOf("RECORDFORMAT");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(13);
        	i = tags.indexOf("RECORDSIZE");
        	// An openable dataset reports a record size of 2000 whatever its content; one that
        	// could not be opened reports 0.
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(2000);
        	else ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("RECOVSTATUS");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(29);
        	else ((IDatatype)parms[i]).fromInt(30);
        	i = tags.indexOf("RELTYPE");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(1);
        	i = tags.indexOf("REMOTENAME");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("REMOTESYSTEM");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(0);
        	i = tags.indexOf("STRINGS");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(1);
        	i = tags.indexOf("TABLE");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(100);
        	i = tags.indexOf("TYPE");
        	if (i >= 0) ((IDatatype)parms[i]).fromInt(8);
        	i = tags.indexOf("UPDATE");
        	if (i >= 0) if (reader != null) ((IDatatype)parms[i]).fromInt(37);
        	else ((IDatatype)parms[i]).fromInt(38);
        	
        	try {
		// The stream was opened only to test access, so it is closed once every slot is filled; a
		// close failure is ignored because nothing was read from it.
		if (reader!=null) reader.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * SET FILE
     * <p>
     * Not implemented.  Requires full file control implementation, e.g.
     * read/write.
     */
    @Override
    public void setFile(TransactionEnvironment environment, TransactionTags tags, Object[] parms) {
    }

    /**
     * DISCARD FILE
     * <p>
     * Not implemented.  Requires full file control implementation, e.g.
     * read/write.
     */
    @Override
    public void discardFile(TransactionEnvironment environment, TransactionTags tags, Object[] parms) {
    }

    /* no transaction state */
    
    @Override
    public void prepare() throws TransactionException { }
    @Override
    public void abort() throws TransactionException { }
    @Override
    public void commit() throws TransactionException { }
    @Override
    public void rollback() throws TransactionException { }
    @Override
    public void end() { }
    @Override
    public void abend() { }

    @Override
    public void dump(TransactionEnvironment environment, TransactionTags tags, Object[] parms) {
        // Appends a fixed note after the base dump, since this service has no per-transaction
        // state to report.
        super.dump(environment, tags, parms);
        environment.dump(this.getClass().getName(), "INQUIRE FILE - no state'");
    }
}
