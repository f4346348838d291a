/*
 * Gives transaction code keyed access to one dataset described by a DCB, through a COBOLFile
 * opened read-write in the constructor. Plain READ, WRITE, REWRITE and DELETE share that file and
 * its position. Each browse started by startBr gets its own COBOLFile copy, stored under an
 * integer request id, so several browses keep separate cursors. Calls follow START BROWSE, then
 * any mix of READ BROWSE, READ NEXT and READ PREV, then END BROWSE for the same id. File status
 * codes become TransactionException codes through CheckStatus.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.util.HashMap;

public class FileControlFILE implements Serializable {
    private static final long serialVersionUID = 1L;

    private DCB dcb;

    private COBOLFile cobolFile;
    private boolean isOpen;
    private HashMap<Integer,BrowseRequest> browseRequests;

    /**
     * An instance exists only for a dataset that opened: a runtime failure during open gives code
     * 13, and a false result from open gives code 16 with the file status.
     */
    public FileControlFILE(DCB dcb) {
    	this.dcb = dcb;
    	cobolFile = new COBOLFile(this.dcb);
    	try {
	    	isOpen = cobolFile.open(COBOLFile.Mode.READWRITE);
    	} catch (java.lang.RuntimeException e) {
    		throw new TransactionException("Could not open file '" 
    				+ this.dcb.getDatasetName() 
    				+ "', " + e.getMessage(), 13);
    	}
    	if (!isOpen) {
    		throw new TransactionException("Could not open file '" + this.dcb.getDatasetName() 
    				+ "', status:" + cobolFile.getStatus(), 
    				16);
    	}
    	browseRequests = new HashMap<Integer,BrowseRequest>();
    }
    
    /**
     * Null and non-numeric ids both become 0, so "A", "B" and null share one browse slot, while
     * "07" and "7" both become 7.
     */
    private Integer normalizeReqID(String reqid) {
    	if (reqid==null) return (0);
    	try {
    		return(Integer.parseInt(reqid));
    	} catch (java.lang.NumberFormatException ignored)
    	{
    	}
    	return (0);
    }

    private void CheckOpen() {
    	if (!isOpen) throw new TransactionException("File not open: '" + dcb.getDatasetName() 
				+ "', status: " + cobolFile.getStatus(), 16);
    }
    
	/**
	 * Only status "00" passes. "05" is raised as end of file with code 20, and any other status as
	 * an I/O error with code 17.
	 */
	private void CheckStatus(String callerInfo, COBOLFile file) {
    	String status = file.getStatus();
    	// common cases
    	if ("00".equals(status)) return;
    	// error cases
    	if ("05".equals(status)) {
    		throw new TransactionException("FileControlFile." + callerInfo + ": End Of File on dataset '" 
    			+ dcb.getDatasetName() + "', status=" + file.getStatus() + ". ", 
    			20);
    	}
    	throw new TransactionException("FileControlFile." + callerInfo + ": I/O error on dataset '" 
    		+ dcb.getDatasetName() + "', status=" + file.getStatus() + ". ", 
    		17);
    	
	}
	private BrowseRequest CheckReqID(String reqid)
    {
    	Integer rid = normalizeReqID(reqid);
    	BrowseRequest result = browseRequests.get(rid);
    	if (result==null) throw new TransactionException("No browse reqid '" + reqid + "'", 
			16);
    	return (result);
    }

    /**
     * Builds key bytes at the requested length. A length of zero or less, or one equal to the
     * field size, uses the whole field; otherwise the field is cut or padded with zero bytes. An
     * 8-byte field at length 4 gives its first 4 bytes; a 3-byte field at length 5 gives its 3
     * bytes plus 2 zero bytes.
     */
    private byte[] SubKey(IDatatype keyField, int len) {
    	byte[] result;
    	int fsize = keyField.getSize();
    	if ((len <= 0) || (fsize == len)) return (keyField.toByteArray());
    	result = new byte[len];
    	System.arraycopy(keyField.toByteArray(), 0, result, 0, (fsize < len) ? fsize : len);
    	return (result);
    }
    
	/**
	 * -----------------------------------------------------------------------------------------------------
	 * STARTBR - establish browse request
	 */
    public void startBr(TransactionEnvironment environment, IDatatype keyField, int length, 
        boolean generic, String reqid, String sysid, int gteq, int ridfld) {
    	CheckOpen();
    	
		BrowseRequest whichRequest = new BrowseRequest();
		// Separate cursor per browse: each browse request gets its own
		// file instance, which the file protocol must support.
		try {
			whichRequest.cobolFile = new COBOLFile(cobolFile);
		} catch (java.lang.RuntimeException e4multi) {
			throw new TransactionException ("This file protocol '" + dcb.getProtocol()
			+ "' may not be used within ETP as it does not " 
			+ "support multi-session concurrency",
				17);
		}
		whichRequest.keyField = keyField;
		whichRequest.keyLength = length;
		whichRequest.keyMode = ridfld;
		whichRequest.sysId = sysid;
		whichRequest.compareMode = gteq;
		whichRequest.generic = generic;
		whichRequest.readForward = true;
		whichRequest.duplicateCount = 0;
		whichRequest.maxDuplicateCount = 0;
		whichRequest.priorKeyValue = null;
		// Position the browse cursor at the start key.
		boolean startBrOK = whichRequest.cobolFile.start(gteq, keyField.toByteArray());
		// Only a successful start registers the browse, replacing any earlier entry with the same
		// id; after a failed start the map is unchanged and the status goes to CheckStatus.
		if (startBrOK) browseRequests.put(normalizeReqID(reqid),whichRequest);
		else CheckStatus("startBr()", whichRequest.cobolFile);
	}
	
	/**
	 * END BROWSE
	 */
	public void endBr(TransactionEnvironment environment, String reqid, String sysid)
	{
      	CheckOpen();
      	CheckReqID(reqid);
      	// The id is checked first, so ending an unknown browse raises code 16 instead of doing
      	// nothing.
      	browseRequests.remove(normalizeReqID(reqid));
	}
		
	/**
     * Browse a request.
     * -------------------------------------------------------------------------------
     * READ BROWSE -- first read of a browse.
     */
	public byte[] readBrowse(TransactionEnvironment environment, int length, IDatatype target, 
    						int timeout, IDatatype keyField, int keyLength, String reqid,  
    						String sysid, int ridfld, 
    						boolean generic, int gteq, boolean sameKey[]
    						) {
		BrowseRequest whichRequest;
      	byte result[];

      	CheckOpen();
      	whichRequest = CheckReqID(reqid);

      	// Arguments left unset fall back to what startBr stored, so READ BROWSE may omit the key
      	// field, key length, key mode and system id.
      	if (ridfld==0) ridfld=whichRequest.keyMode; // life gets a bit more confusing here
  		if (keyField == null) keyField = whichRequest.keyField;
      	if (keyLength <= 0) keyLength = whichRequest.keyLength;
      	if (sysid==null) sysid=whichRequest.sysId;

    	// With a key, SubKey's bytes select the record through a keyed read on the browse's own
    	// file; without one the next record in sequence is read.
    	if (keyField == null) {
    		result = whichRequest.cobolFile.read();
    	} else {
        	result = whichRequest.cobolFile.read(SubKey(keyField, keyLength));
    	}
		if (result == null) 
			throw new TransactionException("Browsing READ is out of rows. ", 
				20);
      	// Handle file status.
		CheckStatus("readBrowse()", whichRequest.cobolFile);
      	
      	// sameKey[0] receives true only when this record's key bytes equal those of the
      	// previous read in the same browse. The first read gives false.
      	if ((sameKey != null) && (sameKey.length>0))
	      	sameKey[0] = whichRequest.compareAndSaveKey(result);
      	
      	return (result);
	}
	
	/**
     * Browse a request.
     * -------------------------------------------------------------------------------
     * READ NEXT
     */
    public byte[] readNext(TransactionEnvironment environment, int length, IDatatype target, 
    		int timeout, IDatatype keyField, int keyLength, String reqid,  
    						String sysid, int ridfld, 
    						boolean generic, boolean sameKey[]
	) {		
		BrowseRequest whichRequest;
    	byte result[];
    	
    	CheckOpen();
		whichRequest = CheckReqID(reqid);

      	if (ridfld==0) ridfld=whichRequest.keyMode; // life gets a bit more confusing here
  		if (keyField == null) keyField = whichRequest.keyField;
      	if (keyLength <= 0) keyLength = whichRequest.keyLength;
      	if (sysid==null) sysid=whichRequest.sysId;
      	
      	// READ NEXT never passes a key to the file: it reads on sequentially from this browse's
      	// cursor.
      	whichRequest.readForward = true;
            	
        result = whichRequest.cobolFile.read();
        
		if (result == null) 
			throw new TransactionException("Browsing READ is out of rows. ", 
				20);
      	// Handle file status.
		CheckStatus("readNext()", whichRequest.cobolFile);
		
      	if ((sameKey != null) && (sameKey.length>0))
	      	sameKey[0] = whichRequest.compareAndSaveKey(result);

	    return (result);
    }

    /**
     * Browse a request. READ PREV 
     * -------------------------------------------------------------------------------
     */
    public byte[] readPrev(TransactionEnvironment environment, int length, IDatatype target, 
    						int timeout, IDatatype keyField, int keyLength, String reqid,  
    						String sysid, int ridfld, 
    						boolean generic, boolean sameKey[]
    	) {
    		BrowseRequest whichRequest;
    	    	byte result[];
    	    	
    	    	CheckOpen();
    			whichRequest = CheckReqID(reqid);

    	      	if (ridfld==0) ridfld=whichRequest.keyMode; // life gets a bit more confusing here
    	  		if (keyField == null) keyField = whichRequest.keyField;
    	      	if (keyLength <= 0) keyLength = whichRequest.keyLength;
    	      	if (sysid==null) sysid=whichRequest.sysId;
    	      	
    	      	
    	      	// READ PREV steps this browse's cursor backward with readPrev and, like readNext,
    	      	// passes no key to the file.
    	      	whichRequest.readForward = false;
    	            	
    	        result = whichRequest.cobolFile.readPrev();
    	        
    			if (result == null) 
			throw new TransactionException("Browsing READ is out of rows. ", 
				20);
      	// Handle file status.
		CheckStatus("readPrev()", whichRequest.cobolFile);
    			
    	      	if ((sameKey != null) && (sameKey.length>0))
    		      	sameKey[0] = whichRequest.compareAndSaveKey(result);

    		    return (result);
    	    }
     
	// non-RLS general access
    
    /**
     * WRITE
     */
    public void write(TransactionEnvironment environment, boolean oplockNotCheckSessionFlag,
    		byte[] waStorage, int waIgnore, IDatatype data, int dataLength, 
    		String reqid,
			int datatypeFormat,  
			boolean multiVersion) 
    {
      	byte[] dataBytes;

		CheckOpen();

      	// datatypeFormat chooses how the data field becomes the bytes passed with the record.
      	// Format 1 divides its numeric value by LRECL and writes the quotient as decimal text, so
      	// 800 with an LRECL of 80 gives "10". Format 2 uses the text form, and any other value
      	// uses the raw bytes. A null data field gives null in every case.
      	switch (datatypeFormat) {
      	case 1: if (data == null) dataBytes = null;
      		else dataBytes = ("" + (data.toLong() / dcb.getLrecl()))
      			.getBytes();
      		break;
      	case 2: if (data == null) dataBytes = null;
      		else dataBytes = data.toText().getBytes();
      		break;
      	default: if (data == null) dataBytes = null;
      		else dataBytes = data.toByteArray();
      	}
      	
		if (cobolFile.write(waStorage, dataBytes)) return;
		
		CheckStatus("write()", cobolFile);
    }
    
    /**
     * REWRITE
    */
    public void rewrite(TransactionEnvironment environment, IDatatype data,
    		byte[] dataBuffer, int dataLength, String reqid, boolean multiVersion
    		) {
		CheckOpen();

		// Only dataBuffer is passed to the shared file; data and dataLength take no part in the
		// rewrite.
		if (cobolFile.rewrite(dataBuffer)) return;

    	CheckStatus("rewrite()", cobolFile);
	}

    /**
     * READ
     * -------------------------------------------------------------------------------
     */
    public byte[] read(TransactionEnvironment environment, int length, IDatatype target, 
    		int timeout, IDatatype keyField, 
    		int keyLength, boolean complete, 
    		String reqid, int keyMode, int accessMode,
    		boolean noSuspend, boolean sameKey[]
    	) {
		byte result[];

		CheckOpen();

    	if (keyField == null) {
    		result = cobolFile.read();
    	} else {
        	result = cobolFile.read(SubKey(keyField, keyLength));
    	}
		// A null record is reported as key not found with code 13.
		if (result == null) 
			throw new TransactionException("READ RIDFLD (key) not found ", 
				13);
      	// Handle file status.
		CheckStatus("readBrowse()", cobolFile);
    			
      	return (result);
    }
    
    /**
     * DELETE
     * -------------------------------------------------------------------------------
     */
    public int delete(TransactionEnvironment environment, IDatatype target, 
    		IDatatype keyField, int keyLength, boolean generic, 
    		String reqid, boolean multiRecord,
    		int keyMode) {
		CheckOpen();
    	// logic is complicated by having different indexing modes
		
    	if (keyField != null) {
    		byte[] dataBytes;
          	// The key is built as in write: mode 1 divides the numeric value by LRECL and sends
          	// the quotient as decimal text, so 240 with an LRECL of 80 gives "3".
          	switch (keyMode) {
          	case 1: // RRN
          		dataBytes = ("" + (keyField.toLong() / dcb.getLrecl())).getBytes();
          		break;
          	case 2: // text key
          		dataBytes = keyField.toText().getBytes();
          		break;
          	default:
          		dataBytes = keyField.toByteArray();
          	} 
    		// must exist at all
    		byte[] buffer = cobolFile.read(dataBytes);
        	// A missing record returns 0 without deleting; a found one is the current record for
        	// the delete below.
        	if (buffer==null) return (0); // not found at all
        	CheckStatus("delete()", cobolFile);
    	}
	    // delete the current record.
		if (cobolFile.delete()) return (1);
		// A failed delete raises through CheckStatus unless the status is "00", in which case 0 is
		// returned.
		CheckStatus("delete()", cobolFile);

		// NOTFND
      	return (0);
    }

    
    /**
     * Per-browse state kept from START BROWSE to END BROWSE: the browse's own file, the defaults
     * that later reads fall back to, and the last key seen for same-key detection.
     */
    class BrowseRequest {
    	COBOLFile cobolFile;
    	IDatatype keyField;
    	int		keyLength;
    	boolean generic;
    	String  sysId;
    	int     compareMode;
    	int     keyMode;
    	boolean readForward;
    	int duplicateCount;
    	int maxDuplicateCount;
    	byte[] priorKeyValue;
    	

    	/**
    	 * Copies the key bytes out of a read record, using the key Variable's record position and
    	 * size, compares them with the copy saved by the previous call, then saves the new copy.
    	 * With a 3-byte key at position 4, two records whose bytes 4 to 6 are both "ABC" make the
    	 * second call return true. It returns false on the first call and whenever the key field
    	 * is not a Variable.
    	 */
    	public boolean compareAndSaveKey(byte[] readResult) {
    		if ((keyField==null) || (!(keyField instanceof Variable))) 
    			return (false);
       		Variable f = (Variable)keyField;
      	    int findx = f.getRecordPosition();
      	    int flen = keyField.getSize();
      		byte[] curkeyValue = new byte[flen];
    	    System.arraycopy(readResult, findx,  
    				curkeyValue, 0,  	    
    				flen);
    	    if (priorKeyValue != null) {
    	    	// compare
    	    	boolean KeysEQ = true;
    	    	for (int i = 0; i<flen; i++) {
    	    		if (curkeyValue[i]!=priorKeyValue[i]) {KeysEQ = false; break;}
    	    	}
    	    	priorKeyValue = curkeyValue;
    	    	return (KeysEQ);
    	    }
    	    priorKeyValue = curkeyValue;
			return (false);
    	}
    }

}
