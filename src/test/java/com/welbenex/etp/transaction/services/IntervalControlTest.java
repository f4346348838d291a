/*
 * Exercises IntervalControl's timed and immediate starts, protected starts, cancels, delays, posts
 * with event waits, and retrieval of data queued for a task. Starts are observed as JMS
 * BytesMessages on the queue found as "etpsysq" through JNDI. One consumer serves the whole class
 * and is drained before each test. Message properties carry the target transaction, terminal, user
 * and system, and the body holds a serialized TaskRetrieveData. The environment maps transaction
 * PAY1 to program PAYPGM and runs on a terminal facility for task system SYSA. That facility's
 * presenter script and next transaction id show what a start does to the starting terminal.
 */
package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.Responses.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.presentation.controller.TerminalController;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskInformation;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntervalControlTest {

	/**
	 * The connection and consumer are opened once in readSystemQueue and closed in close, so every
	 * test shares them.
	 */
	private static Connection connection;
	private static MessageConsumer etpsysq;

	private final HTMLFormPresenter presenter = new HTMLFormPresenter();
	/**
	 * When a start gives no SYSID, the messages carry this task's system name in lower case,
	 * "sysa".
	 */
	private final TaskInformation task = new TaskInformation("SYSA");
	/**
	 * The facility joins the task to a terminal controller over the presenter, which lets tests
	 * read the generated script and next transaction id.
	 */
	private final DefaultTerminalBridgeFacility facility = new DefaultTerminalBridgeFacility(task, new TerminalController(presenter));
	private TransactionEnvironment env;
	private final IntervalControl intervalControl = new IntervalControl();

	@BeforeClass
	public static void readSystemQueue() throws Exception {
		InitialContext context = new InitialContext();
		connection = ((ConnectionFactory) context.lookup("default")).createConnection();
		// JMS delivers nothing to consumers until the connection is started.
		connection.start();
		// The session is non-transacted with auto-acknowledge, so each receive removes its message
		// from the queue.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		etpsysq = session.createConsumer((Destination) context.lookup("etpsysq"));
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
	}

	@Before
	public void initialize() throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("transaction.PAY1", "PAYPGM");
		env = new TransactionEnvironment(parameters, facility);
		intervalControl.initialize(env);
		// Messages left by earlier tests or starts are drained, so receives below see only this
		// test's starts.
		while (etpsysq.receiveNoWait() != null) { }
	}

	/**
	 * Varargs helper that builds the operand array matching each tag list position by position.
	 */
	private static Object[] operands(Object... operands) {
		return operands;
	}

	private static Variable number(int size, int value) {
		Variable number = new Variable(size);
		number.fromInt(value);
		return number;
	}

	private static BytesMessage receive() throws Exception {
		// The 5-second wait outlasts the 1- and 2-second intervals used by the tests.
		BytesMessage message = (BytesMessage) etpsysq.receive(5000);
		assertTrue("no message", message != null);
		return message;
	}

	private static TaskRetrieveData retrieveData(BytesMessage message) throws Exception {
		// The body holds an int that must be 1, an int length, and that many bytes of a
		// Java-serialized TaskRetrieveData.
		assertEquals(1, message.readInt());
		byte[] bytes = new byte[message.readInt()];
		message.readBytes(bytes);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (TaskRetrieveData) in.readObject();
		}
	}

	@Test
	public void startSendsTheMessageAfterTheInterval() throws Exception {
		// Operands pair with tags in order: LENGTH 5 cuts FROM to "HELLO", and INTERVAL 1 holds
		// the send. SYSID " SYSB " arrives trimmed and lower-cased as "sysb". NOCHECK is passed
		// null and still shows as true on the message.
		intervalControl.start(env, new TransactionTags("TRANSID", "FROM", "LENGTH", "QUEUE", "RTRANSID", "RTERMID", "INTERVAL", "REQID", "TERMID", "SYSID", "NOCHECK"),
				operands("PAY1", "HELLO WORLD", 5, "Q1", "RT01", "RM01", 1, "R1", "T001", " SYSB ", null));
		// Nothing is on the queue right after start; the message only appears once the interval
		// has run.
		assertNull(etpsysq.receiveNoWait());
		BytesMessage message = receive();
		assertEquals("PAY1", message.getStringProperty("transid"));
		assertEquals("T001", message.getStringProperty("termid"));
		assertNull(message.getStringProperty("userid"));
		assertEquals("sysb", message.getStringProperty("sysid"));
		assertTrue(message.getBooleanProperty("nocheck"));
		TaskRetrieveData data = retrieveData(message);
		assertArrayEquals("HELLO".getBytes(), data.getInto());
		assertEquals("Q1", data.getQueue());
		assertEquals("RT01", data.getRTransId());
		assertEquals("RM01", data.getRTermId());
		// Starting for terminal T001 also makes PAY1 the facility's next transaction and writes a
		// script setting termId on the presenter.
		assertEquals("PAY1", facility.getNextTransactionId());
		assertEquals("termId = \"T001\";\n$(document).ready(init);", presenter.getScript(null));
	}

	@Test
	public void startAtATimeForAUserOnTheTaskSystem() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, 2);
		// TIME is hhmmss for two seconds ahead; for example, 14:05:58 plus 2 seconds becomes
		// 14:06:00, which gives 140600.
		int time = at.get(Calendar.HOUR_OF_DAY) * 10000 + at.get(Calendar.MINUTE) * 100 + at.get(Calendar.SECOND);
		Variable eibreqid = new Variable(8);
		intervalControl.start(env, new TransactionTags("TRANSID", "USERID", "TERMID", "TIME", "EIBREQID"), operands("PAY1", "U1", "T9", time, eibreqid));
		// With no REQID given, the generated id REQ0 is returned blank-padded in the 8-byte
		// EIBREQID item.
		assertEquals("REQ0    ", eibreqid.toText());
		assertNull(etpsysq.receiveNoWait());
		BytesMessage message = receive();
		assertEquals("U1", message.getStringProperty("userid"));
		// Although TERMID T9 was passed with USERID, the message carries userid U1 and no termid,
		// and the facility gets no next transaction.
		assertNull(message.getStringProperty("termid"));
		assertEquals("sysa", message.getStringProperty("sysid"));
		assertFalse(message.getBooleanProperty("nocheck"));
		assertNull(retrieveData(message).getInto());
		assertNull(facility.getNextTransactionId());
	}

	@Test
	public void startErrors() {
		// FROM without TRANSID and the unmapped transaction NONE both raise 28. A negative LENGTH
		// raises 22, MINUTES 60 raises 16, and startBrExit raises 132.
		expect(28, () -> intervalControl.start(env, new TransactionTags("FROM"), operands("X")));
		expect(28, () -> intervalControl.start(env, new TransactionTags("TRANSID"), operands("NONE")));
		expect(22, () -> intervalControl.start(env, new TransactionTags("TRANSID", "FROM", "LENGTH"), operands("PAY1", "X", -1)));
		expect(16, () -> intervalControl.start(env, new TransactionTags("TRANSID", "MINUTES"), operands("PAY1", 60)));
		expect(132, () -> intervalControl.startBrExit(env, new TransactionTags("TRANSID"), operands("PAY1")));
		Properties parameters = new Properties();
		parameters.setProperty("transaction.PAY1", "PAYPGM");
		TransactionEnvironment noFacility = new TransactionEnvironment(parameters, null);
		// A start for a terminal in an environment with no facility raises 16.
		expect(16, () -> intervalControl.start(noFacility, new TransactionTags("TRANSID", "TERMID"), operands("PAY1", "T001")));
	}

	@Test
	public void protectedStartWaitsForCommit() throws Exception {
		TransactionTags tags = new TransactionTags("TRANSID", "PROTECT");
		// With PROTECT, nothing is sent within 300 ms, and the commit releases the message.
		intervalControl.start(env, tags, operands("PAY1", null));
		assertNull(etpsysq.receive(300));
		intervalControl.commit();
		assertEquals("PAY1", receive().getStringProperty("transid"));
		intervalControl.start(env, tags, operands("PAY1", null));
		// The rollback drops the pending protected start, so the commit after it sends nothing.
		intervalControl.rollback();
		intervalControl.commit();
		assertNull(etpsysq.receive(300));
	}

	@Test
	public void startAttachSendsAtOnce() throws Exception {
		intervalControl.startAttach(env, new TransactionTags("TRANSID", "FROM"), operands("PAY1", "DATA"));
		BytesMessage message = receive();
		assertEquals("U ", message.getStringProperty("startcode"));
		assertEquals("sysa", message.getStringProperty("sysid"));
		assertArrayEquals("DATA".getBytes(), retrieveData(message).getInto());
	}

	@Test
	public void cancelStopsAPendingStartOrTheLastPost() throws Exception {
		// A start is scheduled in 1 second under R2, and a post for 1 second under P1 names the
		// third operand as its SET target.
		intervalControl.start(env, new TransactionTags("TRANSID", "SECONDS", "REQID"), operands("PAY1", 1, "R2"));
		Object[] post = operands(1, "P1", new Object());
		intervalControl.post(env, new TransactionTags("SECONDS", "REQID", "SET"), post);
		// The trailing blank in "R2 " does not stop it matching the start made as R2.
		intervalControl.cancel(env, new TransactionTags("REQID"), operands("R2 "));
		// Cancel with no REQID stops the last post; a second such cancel raises 13, as does the
		// unknown id R9.
		intervalControl.cancel(env, new TransactionTags(), operands());
		expect(13, () -> intervalControl.cancel(env, new TransactionTags(), operands()));
		expect(13, () -> intervalControl.cancel(env, new TransactionTags("REQID"), operands("R9")));
		// Waiting 1.5 seconds, past both intervals, shows neither fired: no message arrives and
		// the SET operand stays four zero bytes.
		assertNull(etpsysq.receive(1500));
		assertArrayEquals(new byte[4], (byte[]) post[2]);
	}

	@Test(timeout = 10000)
	public void delayWaitsUntilTheIntervalEndsOrACancel() throws Exception {
		// The delay runs on its own thread, so the test can see it is still blocked after 200 ms
		// and then join it once the 1-second interval ends.
		Thread delay = new Thread(() -> intervalControl.delay(env, new TransactionTags("INTERVAL"), operands(1)));
		delay.start();
		Thread.sleep(200);
		assertTrue(delay.isAlive());
		delay.join();

		delay = new Thread(() -> intervalControl.delay(env, new TransactionTags("MINUTES", "REQID"), operands(5, "D1")));
		delay.start();
		Thread.sleep(200);
		assertTrue(delay.isAlive());
		// Cancelling D1 ends the five-minute delay early, which lets the join finish within the
		// 10-second timeout.
		intervalControl.cancel(env, new TransactionTags("REQID"), operands("D1"));
		delay.join();
	}

	@Test(timeout = 10000)
	public void waitEventWakesWhenThePostExpires() {
		Object event = new Object();
		Object[] post = operands(1, event);
		// waitEvent on the same event object blocks until the 1-second post expires, after which
		// the SET operand holds the four bytes checked below.
		intervalControl.post(env, new TransactionTags("SECONDS", "SET"), post);
		intervalControl.waitEvent(env, new TransactionTags("ECADDR"), operands(event));
		assertArrayEquals(new byte[] {0x40, 0x00, (byte) 0x80, 0x00}, (byte[]) post[1]);
		// Waiting by NAME instead of ECADDR raises 16.
		expect(16, () -> intervalControl.waitEvent(env, new TransactionTags("NAME"), operands("E1")));
	}

	@Test(timeout = 5000)
	public void waitEventReturnsAtOnceWhenThePostHasFired() throws Exception {
		Object event = new Object();
		// A post with no interval fires at once, so the later waitEvent returns immediately; the
		// 5-second timeout turns a hang into a failure.
		intervalControl.post(env, new TransactionTags("SET"), operands(event));
		Thread.sleep(200);
		intervalControl.waitEvent(env, new TransactionTags("ECADDR"), operands(event));
	}

	@Test
	public void retrieveHandsOutTheQueuedData() {
		// Three entries are queued on the task, and each retrieve below takes the next one in
		// queue order.
		task.queue(new TaskRetrieveData("ABCDEF".getBytes(), "Q1", "RT01", null, true));
		task.queue(new TaskRetrieveData("XY".getBytes(), null, null, null, false));
		task.queue(new TaskRetrieveData("Z".getBytes(), null, null, null, false));
		Object[] first = operands(new Variable(4), number(4, 4), new Variable(4), new Variable(4), new Variable(1));
		// LENGTH 4 takes only ABCD of ABCDEF and raises 22 after filling INTO, QUEUE and RTRANSID.
		// EIBFMH gets 0xFF because the entry's last flag is true.
		expect(22, () -> intervalControl.retrieve(env, new TransactionTags("INTO", "LENGTH", "QUEUE", "RTRANSID", "EIBFMH"), first));
		assertEquals("ABCD", ((Variable) first[0]).toText());
		assertEquals(4, ((Variable) first[1]).toInt());
		assertEquals("Q1  RT01", ((Variable) first[2]).toText() + ((Variable) first[3]).toText());
		assertEquals(0xFF, ((Variable) first[4]).toChar());

		Object[] second = operands(new Variable(4), number(4, 4), new Variable(4));
		// XY fits and is blank-padded, with LENGTH set to 2; this entry was queued with no rterm
		// id, and asking for RTERMID raises 56.
		expect(56, () -> intervalControl.retrieve(env, new TransactionTags("INTO", "LENGTH", "RTERMID"), second));
		assertEquals("XY  ", ((Variable) second[0]).toText());
		assertEquals(2, ((Variable) second[1]).toInt());

		Object[] third = operands(null, number(2, 0));
		// SET receives the entry's byte array, and LENGTH changes from 0 to its actual length of
		// 1.
		intervalControl.retrieve(env, new TransactionTags("SET", "LENGTH"), third);
		assertArrayEquals("Z".getBytes(), (byte[]) third[0]);
		assertEquals(1, ((Variable) third[1]).toInt());

		// With the queue now empty, retrieve raises 29; an environment without a facility raises
		// 16.
		expect(29, () -> intervalControl.retrieve(env, new TransactionTags("INTO"), operands(new Variable(4))));
		expect(16, () -> intervalControl.retrieve(new TransactionEnvironment(new Properties(), null), new TransactionTags("INTO"), operands(new Variable(4))));
	}
}
