/*
 * Exercises the keyed record handler FileControlProtocolFILE against files in a JUnit temporary
 * folder. A dataset name can carry options after semicolons for record size, key position and key
 * length. Without options, the layout comes from a ".dcb" file next to the data. Before each test,
 * writeRecords stores three 10-byte records out of key order. The tests then check keyed reads,
 * rewrites and deletes, records shared between handler instances, and browses identified by a
 * request id. Failures are checked through Responses.expect by the response code they raise.
 */
package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.Responses.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileControlProtocolFILETest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every handler call in these tests passes this environment, which has no parameters and a
	 * null second argument.
	 */
	private final TransactionEnvironment env = new TransactionEnvironment(new Properties(), null);
	private final FileControlProtocolFILE files = new FileControlProtocolFILE();
	/**
	 * Path of the three-record dataset; its ";recsize=10" option sets the record length, and each
	 * write passes its key separately.
	 */
	private String acct;

	@Before
	public void writeRecords() {
		acct = folder.getRoot() + "/acct;recsize=10";
		// Records go in as B001, A002, A001, so the later browses returning A001, A002, B001 show
		// the handler ordering by key rather than by insertion.
		write(files, acct, "B001-three", "B001");
		write(files, acct, "A002-two  ", "A002");
		write(files, acct, "A001-one  ", "A001");
	}

	/**
	 * The data item is sized to the text, so "A002" gives a 4-byte key and "B" a 1-byte key that
	 * reads treat as a prefix.
	 */
	private static Variable key(String text) {
		Variable key = new Variable(0, text.length());
		key.fromText(text);
		return key;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private void write(FileControlProtocolFILE files, String name, String record, String key) {
		// Record length and key length are both 10; tests that pass a null key rely on keypos and
		// keylen options in the dataset name to find the key inside the record.
		files.write(env, name, false, bytes(record), 10, (key == null) ? null : key(key), 10, null, 0, false);
	}

	private String read(FileControlProtocolFILE files, String name, String key) {
		// Bytes are decoded as ISO-8859-1, which maps each byte to one char, so string comparisons
		// in the tests are byte for byte.
		return new String(files.read(env, name, 10, null, 0, key(key), 0, false, null, 0, 0, false, null), StandardCharsets.ISO_8859_1);
	}

	private String readNext(String reqid) {
		// No key is passed, so the record returned depends only on where the browse named by reqid
		// currently stands; readPrev below works the same way backwards.
		return new String(files.readNext(env, acct, 10, null, 0, null, 0, reqid, null, 0, false, null), StandardCharsets.ISO_8859_1);
	}

	private String readPrev(String reqid) {
		return new String(files.readPrev(env, acct, 10, null, 0, null, 0, reqid, null, 0, false, null), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void recordsAreWrittenReadRewrittenAndDeleted() {
		assertEquals("A002-two  ", read(files, acct, "A002"));
		// The 1-byte key "B" matches B001-three as a prefix.
		assertEquals("B001-three", read(files, acct, "B"));
		// A missing key raises 13, and writing a second record under A001 raises 17.
		expect(13, () -> read(files, acct, "C001"));
		expect(17, () -> write(files, acct, "A001-again", "A001"));

		// This read makes A002 the handler's current record, which is the one the following
		// rewrite replaces, since the rewrite passes no key.
		read(files, acct, "A002");
		files.rewrite(env, acct, null, bytes("A002-TWO  "), 10, null, false);
		// delete returns the number of records removed: 1 the first time, 0 once A001 is gone.
		assertEquals(1, files.delete(env, acct, null, key("A001"), 4, false, null, false, 0));
		assertEquals(0, files.delete(env, acct, null, key("A001"), 4, false, null, false, 0));

		// A new handler sees the rewrite and delete done through the first, so records live with
		// the dataset rather than with a handler instance.
		FileControlProtocolFILE reopened = new FileControlProtocolFILE();
		// No record has been read by this handler, so there is none to rewrite.
		expect(17, () -> reopened.rewrite(env, acct, null, bytes("B001-none "), 10, null, false));
		assertEquals("A002-TWO  ", read(reopened, acct, "A002"));
		expect(13, () -> read(reopened, acct, "A001"));
	}

	@Test
	public void aReadThatFindsNothingLeavesNoRecordToRewriteOrDelete() {
		// keypos=0 and keylen=5 make the first five bytes of each 20-byte record its key, so
		// writes here pass no key.
		String upd = folder.getRoot() + "/upd;recsize=20;keypos=0;keylen=5";
		write(files, upd, "P0001Pol       00010", null);
		read(files, upd, "P0001");
		// The failed read on P0009 replaces the earlier successful read of P0001, so the rewrite
		// and delete after it find no current record and raise 17.
		expect(13, () -> read(files, upd, "P0009"));
		expect(17, () -> files.rewrite(env, upd, null, bytes("P0009Pol       00090"), 20, null, false));
		expect(17, () -> files.delete(env, upd, null, null, 0, false, null, false, 0));
		// P0001 is read back unchanged, showing neither failed request touched it.
		assertEquals("P0001Pol       00010", read(files, upd, "P0001"));
	}

	@Test
	public void handlesOnOneDatasetShareItsRecords() {
		String upd = folder.getRoot() + "/upd;recsize=20;keypos=0;keylen=5";
		FileControlProtocolFILE other = new FileControlProtocolFILE();
		// Before any write, the other handler gets 13; afterwards each handler reads the record
		// the other wrote under the same dataset name.
		expect(13, () -> read(other, upd, "G0007"));
		write(files, upd, "G0007Gil       00070", null);
		assertEquals("G0007Gil       00070", read(other, upd, "G0007"));
		write(other, upd, "H0008Hal       00080", null);
		assertEquals("H0008Hal       00080", read(files, upd, "H0008"));
	}

	@Test
	public void datasetsOpenFromTheirDcbFileOrNotAtAll() throws Exception {
		// No options follow the name, so the layout can only come from cust.dcb.
		String cust = folder.getRoot() + "/cust";
		// With neither options nor a dcb file, the read raises 12.
		expect(12, () -> read(files, cust, "C001"));
		// Each setting is prefixed with the upper-case base name CUST; keypos=1 and keylen=3 make
		// bytes 1 to 3 the key, so "C001-cust " is stored under "001", the key read below.
		Files.write(folder.getRoot().toPath().resolve("cust.dcb"), bytes("CUST-recsize=10\nCUST-keypos=1\nCUST-keylen=3\n"));
		write(files, cust, "C001-cust ", null);
		assertEquals("C001-cust ", read(files, cust, "001"));
		// A dataset name with protocol=sql is refused by this handler with 16.
		expect(16, () -> read(files, folder.getRoot() + "/sql;protocol=sql", "C001"));
	}

	@Test
	public void browseForwardBackwardResetAndEnd() {
		// Browse "1" starts at the exact 4-byte key A002; the unlock call made before the first
		// read does not disturb it.
		files.startBr(env, acct, key("A002"), 4, false, "1", null, 1, 0);
		files.unlock(env, "file", null, acct);
		assertEquals("A002-two  ", readNext("1"));
		assertEquals("B001-three", readNext("1"));
		// Past B001, readNext raises 20, and readPrev then returns B001 again, so the cursor stays
		// on the last record; stepping back past A001 raises 20 too.
		expect(20, () -> readNext("1"));
		assertEquals("B001-three", readPrev("1"));
		assertEquals("A002-two  ", readPrev("1"));
		assertEquals("A001-one  ", readPrev("1"));
		expect(20, () -> readPrev("1"));

		// resetBr moves browse "1" to the first record matching the prefix "B".
		files.resetBr(env, acct, key("B"), 1, false, "1", null, 0, 0);
		// The request id "001" reaches the browse started and reset as "1".
		assertEquals("B001-three", readNext("001"));
		files.endBr(env, acct, "1", null);
		// After endBr, reading browse "1" raises 16, as does ending browse "2", which was never
		// started.
		expect(16, () -> readNext("1"));
		expect(16, () -> files.endBr(env, acct, "2", null));
		// Starting a browse at A003, a key no record has, with the last two arguments 0 instead of
		// 1, raises 17.
		expect(17, () -> files.startBr(env, acct, key("A003"), 4, false, "3", null, 0, 0));
	}

	@Test
	public void readBrowseReadsByKeyAndTellsARepeatedKey() {
		// The file class is used directly here, opened from a DCB named ACCT on the acct path
		// without options.
		FileControlFILE file = new FileControlFILE(new DCB("ACCT", folder.getRoot() + "/acct"));
		// One-element array that readBrowse fills to tell whether the key just read repeats the
		// previous one.
		boolean[] sameKey = new boolean[1];
		file.startBr(env, key("A"), 1, false, "5", null, 0, 0);
		// Browse "5" starts at prefix "A"; reading with key A002 returns that record with the flag
		// false, and a second read with the same key sets it true.
		byte[] record = file.readBrowse(env, 10, null, 0, key("A002"), 4, "5", null, 0, false, 0, sameKey);
		assertArrayEquals(bytes("A002-two  "), record);
		assertFalse(sameKey[0]);
		file.readBrowse(env, 10, null, 0, key("A002"), 4, "5", null, 0, false, 0, sameKey);
		assertTrue(sameKey[0]);
		// No record has a key at or after "C", so the read raises 20; a null flag array is
		// accepted.
		expect(20, () -> file.readBrowse(env, 10, null, 0, key("C"), 1, "5", null, 0, false, 0, null));
	}
}
