/*
 * Tests two methods of File. inquireFile fills the caller's data items, chosen by TransactionTags,
 * from the file mapping in the environment's "file." parameters. dump prints the tags and their
 * operands to standard output.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Tag order matches operand positions in inquire: the file name, then OPENSTATUS, BASENAME,
	 * DSNAME, KEYLENGTH and EMPTYSTATUS.
	 */
	private final TransactionTags tags = new TransactionTags("FILE", "OPENSTATUS", "BASENAME", "DSNAME", "KEYLENGTH", "EMPTYSTATUS");

	private Object[] inquire(Properties parameters, String file) {
		// Result items are sized 5, 8, 8, 5 and 5, so text results come back blank-padded to 8.
		Object[] parms = {file, new Variable(5), new Variable(8), new Variable(8), new Variable(5), new Variable(5)};
		new File().inquireFile(new TransactionEnvironment(parameters, null), tags, parms);
		return parms;
	}

	@Test
	public void inquireFileOnDiskGivesFoundValues() throws Exception {
		Path data = Files.createFile(folder.getRoot().toPath().resolve("cust.dat"));
		Properties parameters = new Properties();
		// A prefix before ':' and options after ';' are not part of the file name.
		parameters.setProperty("file.cust", "vol:" + data + ";recsize=80;keypos=0;keylen=4");
		// The property key is lower case here and upper case in the next test, and both are found
		// for the name CUST.
		Object[] parms = inquire(parameters, "CUST");
		// With the file on disk, OPENSTATUS is 18 and EMPTYSTATUS is 32; a missing file gives 19
		// instead.
		assertEquals(18, ((Variable) parms[1]).toInt());
		// BASENAME and DSNAME both report the dataset name CUST padded to 8, not the disk path.
		assertEquals("CUST    ", ((Variable) parms[2]).toText());
		assertEquals("CUST    ", ((Variable) parms[3]).toText());
		assertEquals(1, ((Variable) parms[4]).toInt());
		assertEquals(32, ((Variable) parms[5]).toInt());
	}

	@Test
	public void inquireFileMissingGivesOtherValues() {
		Properties parameters = new Properties();
		parameters.setProperty("file.CUST", folder.getRoot() + "/none.dat");
		Object[] parms = inquire(parameters, "CUST");
		// A missing file also gives KEYLENGTH 0.
		assertEquals(19, ((Variable) parms[1]).toInt());
		assertEquals(0, ((Variable) parms[4]).toInt());
		// No alternative value: the caller's is kept.
		assertEquals("        ", ((Variable) parms[2]).toText());
	}

	@Test
	public void inquireFileWithoutFileOrDatasetTouchesNothing() {
		Variable status = new Variable(5);
		// Without a FILE operand, the OPENSTATUS item keeps its five blanks.
		new File().inquireFile(new TransactionEnvironment(new Properties(), null), new TransactionTags("OPENSTATUS"), new Object[] {status});
		assertEquals("     ", status.toText());
	}

	@Test
	public void dumpWritesTheTagsAndOperands() {
		// System.out is saved and restored in the finally block, so a failing dump cannot leave
		// later output going into the capture buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			new File().dump(new TransactionEnvironment(new Properties(), null), new TransactionTags("FILE", "OPENSTATUS"), new Object[] {"CUST", 18});
		} finally {
			System.setOut(out);
		}
		String text = bytes.toString();
		// Each tag is printed with its operand in parentheses, followed by a line saying there is
		// no state.
		assertTrue(text, text.contains("FILE(CUST) OPENSTATUS(18)"));
		assertTrue(text, text.contains("INQUIRE FILE - no state"));
	}
}
