/*
 * Runs a program's requests against a temporary data file and the JMS system queue, printing each
 * result. One TransactionEnvironment, built from the parameters and a terminal facility, goes to
 * every service call. WRITE and READ go through FileControlProtocolFILE with the same four-byte
 * key, and INQUIRE FILE goes through File. START goes through IntervalControl, and its message is
 * then taken from the etpsysq queue.
 */
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.presentation.controller.TerminalController;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskInformation;
import com.welbenex.etp.transaction.services.File;
import com.welbenex.etp.transaction.services.FileControlProtocolFILE;
import com.welbenex.etp.transaction.services.IntervalControl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.naming.InitialContext;

/**
 * What a runtime does for a program's requests: INQUIRE FILE, WRITE and READ on a keyed record
 * file, and a START whose message it then reads off the system queue.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createTempDirectory("example");
		// recsize=10 matches the 10 bytes of "C001-Smith" written below and the length 10 that
		// READ asks for.
		String dataset = folder.resolve("cust") + ";recsize=10";
		Properties parameters = new Properties();
		parameters.setProperty("file.CUST", dataset);
		parameters.setProperty("transaction.PAY1", "PAYPGM");
		TaskInformation task = new TaskInformation("SYSA");
		TransactionEnvironment env = new TransactionEnvironment(parameters,
				new DefaultTerminalBridgeFacility(task, new TerminalController(new HTMLFormPresenter())));

		FileControlProtocolFILE files = new FileControlProtocolFILE();
		Variable key = new Variable(4);
		key.fromText("C001");
		files.write(env, dataset, false, "C001-Smith".getBytes(), 10, key, 10, null, 0, false);
		byte[] record = files.read(env, dataset, 10, null, 0, key, 0, false, null, 0, 0, false, null);
		System.out.println("READ FILE(CUST) RIDFLD(C001): " + new String(record));

		Variable openStatus = new Variable(5);
		new File().inquireFile(env, new TransactionTags("FILE", "OPENSTATUS"), new Object[] {"CUST", openStatus});
		// toInt parses the trimmed text, so if OPENSTATUS were left as the five spaces it starts
		// with, parsing "" would throw NumberFormatException.
		System.out.println("INQUIRE FILE(CUST) OPENSTATUS: " + openStatus.toInt());

		InitialContext context = new InitialContext();
		Connection connection = ((ConnectionFactory) context.lookup("default")).createConnection();
		// A JMS connection delivers no messages until it is started, so without this the receive
		// below would only time out.
		connection.start();
		// The consumer is made before START is issued, so it is already in place when the message
		// is sent.
		MessageConsumer etpsysq = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
				.createConsumer((Destination) context.lookup("etpsysq"));
		new IntervalControl().start(env, new TransactionTags("TRANSID", "FROM", "SECONDS"), new Object[] {"PAY1", "HELLO", 1});
		// Waits up to ten seconds; on timeout receive returns null, and the next line then throws
		// NullPointerException.
		BytesMessage message = (BytesMessage) etpsysq.receive(10000);
		System.out.println("START TRANSID(PAY1): message transid=" + message.getStringProperty("transid")
				+ " sysid=" + message.getStringProperty("sysid") + " body " + message.getBodyLength() + " bytes");
		connection.close();
	}
}
