/*
 * Runs the interval-control commands of a transaction: START, START ATTACH, DELAY, POST, WAIT
 * EVENT, CANCEL and RETRIEVE. A START becomes a JMS bytes message that carries the transaction id,
 * terminal, user, system id and the serialized retrieve data, and it is sent to a destination
 * whose factory, credentials and name come from environment parameters. Delayed STARTs, DELAYs
 * with REQID and POSTs run on their own timer threads. Each such thread registers under a trimmed
 * REQID in a shared concurrent map, so CANCEL can interrupt it, and it acts only if it still owns
 * its key. PROTECT STARTs wait in a list until commit() and are dropped by rollback(), while POST
 * and WAIT EVENT meet through a shared identity set and the monitor of the SET object.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.mqi.jms.module.StandardJMSModule;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * The PROTECT list, the last POST REQID and the REQID counter are plain per-object fields with no
 * locking, while startedThreads and postedEvents are also read and written by the timer threads.
 */
public class IntervalControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.IntervalControl
{
	/**
	 * Millisecond factors used to turn HOURS, MINUTES and SECONDS into a delay; HOUR works out to
	 * 3,600,000.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	/**
	 * Created by the first PROTECT START. commit() starts every entry and then clears the list,
	 * and rollback() clears it without starting anything.
	 */
	private List<StartAfterSyncpointCommand> startAfterSyncpointList;
	/**
	 * Holds the arguments of a PROTECT START until commit; queuedTime lets commit subtract the
	 * time already spent waiting from duration.
	 */
	private class StartAfterSyncpointCommand
	{
		String transid;
		String reqid;
		String termid;
		String userid;
		String sysid;
		boolean nocheck;
		TaskRetrieveData retrieveData;
		/**
		 * Delay in milliseconds as parsed when the START was issued, before the time spent waiting
		 * for commit is subtracted.
		 */
		long duration;
		long queuedTime;
	}
	/**
	 * Maps a trimmed REQID to the thread that owns it. A thread only acts if it is still the entry
	 * for its key. CANCEL removes the entry, and a later request with the same REQID replaces it,
	 * so the older thread then does nothing. The task and the timer threads share it.
	 */
	private Map<String, Thread> startedThreads = new ConcurrentHashMap<String, Thread>();
	/** The SET objects whose POST has fired, until they are POSTed again. */
	private final Set<Object> postedEvents = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	
	private TransactionEnvironment env;
	/**
	 * Shared by START and POST and never reset, so the generated REQIDs keep counting up for as
	 * long as this object lives.
	 */
	private int genReqIdCounter;
	/**
	 * Trimmed REQID of the latest POST, or null. A CANCEL without REQID uses it once and then sets
	 * it back to null.
	 */
	private String postReqId;
	
	/**
	 * Used only by start, to look up the transaction before anything is queued or sent.
	 */
	private final ProgramManager programManager = new ProgramManager();

	/**
	 * Post-increment, so the first call returns REQ0 and the next returns REQ1.
	 */
	private String genReqId()
	{
		return "REQ" + genReqIdCounter++;
	}

	/**
	 * Parse an interval parameter specified as either a TIME(hhmmss),
	 * an INTERVAL(hhmmss) or a HOURS / MINUTES / SECONDS set of parameters.
	 * 
	 * This method returns the total delay in ms.
	 * 
	 * @param env The transaction environment
	 * @param tags The transaction tags
	 * @param operands The operands
	 * @return The total delay in ms.
	 */
	private static long parseDurationFromTags(TransactionEnvironment env, TransactionTags tags, Object[] operands)
	{
		// UNTIL or AT marks the values as a time of day rather than an interval; TIME alone also
		// sets this below.
		boolean isTime = tags.contains("UNTIL");
		if (!isTime)
			isTime = tags.contains("AT");
			
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		long timeLong = 0;
		// TIME is checked before INTERVAL, and INTERVAL before the separate units, so only the
		// first one found is read.
		int timePos = tags.indexOf("TIME");
		if (timePos >= 0)
		{
			isTime = true;
			
			timeLong = ParameterParser.toLong(operands[timePos]);
		}
		else
		{
			timePos = tags.indexOf("INTERVAL");
			if (timePos >= 0)
			{
				timeLong = ParameterParser.toLong(operands[timePos]);
			}
			else
			{
				// Counts how many of HOURS, MINUTES and SECONDS were given; the count picks which
				// range check applies below.
				int unitCount = 0;
				
				int hrPos = tags.indexOf("HOURS");
				if (hrPos >= 0)
				{
					hours = ParameterParser.toInt(operands[hrPos]);
					unitCount++;
					// HOURS must be 0..99 whatever other units are given, otherwise condition 16
					// with code 4 is raised.
					if (hours < 0 || hours > 99)
						throw new TransactionException(16, 4);
				}
				int minPos = tags.indexOf("MINUTES");
				if (minPos >= 0)
				{
					minutes = ParameterParser.toInt(operands[minPos]);
					unitCount++;
				}
				int secPos = tags.indexOf("SECONDS");
				
				if (secPos >= 0)
				{
					seconds = ParameterParser.toInt(operands[secPos]);
					unitCount++;
				}
				
				// Example: MINUTES 90 on its own fails the 0..59 check, but HOURS 0 with MINUTES
				// 90 counts two units and passes, giving 90 minutes.
				if (unitCount > 1)
				{
					// Wider ranges are allowed when more than one unit is specified.
					if (minutes < 0 || minutes > 5999)
						throw new TransactionException("MINUTES 0..5999", 16, 5);
					
					if (seconds < 0 || seconds > 359999)
						throw new TransactionException("SECONDS 0..359999", 16, 6);
				}
				else
				{
					if (minutes < 0 || minutes > 59)
						throw new TransactionException("MINUTES 0..59", 16, 5);
					
					if (seconds < 0 || seconds > 59)
						throw new TransactionException("SECONDS 0..59", 16, 6);
				}
			}
		}
		
		// A zero TIME or INTERVAL leaves all three parts at 0, which means no delay for an
		// interval and 00:00:00 for a time of day.
		if (timeLong != 0)
		{
			// Convert the decimal encoded hhmmss to hours / minutes / seconds.
			seconds = (int)(timeLong % 100);
			minutes = (int)((timeLong / 100) % 100);
			hours = (int)((timeLong / 10000) % 100);
		}

		long delay = 0;
		
		if (isTime)
		{
			// Build a time from the specified parameters.
			GregorianCalendar cal = new GregorianCalendar();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			Date date = new GregorianCalendar(year, month, day, hours, minutes, seconds).getTime();
			long queueTime = date.getTime();
			
			delay = queueTime - System.currentTimeMillis();
			
			// Adding one to the day also works at the end of a month, because the lenient calendar
			// normalizes it; for example, January 32 becomes February 1.
			if (delay < 0)
			{
				// The time has already passed today; use the same time tomorrow.
				day++;
				date = new GregorianCalendar(year, month, day, hours, minutes, seconds).getTime();
				queueTime = date.getTime();
				
				delay = queueTime - System.currentTimeMillis();
			}
		}
		else
		{
			// Example: HOURS 1 with MINUTES 30 gives 3,600,000 + 1,800,000 = 5,400,000 ms. The
			// long constants keep the products from overflowing int.
			delay = ((hours * HOUR) + (minutes * MINUTE) + (seconds * SECOND));
		}
		
		// Keeps the result non-negative, so callers can pass it straight to Thread.sleep, which
		// rejects negative values.
		if (delay < 0)
			delay = 0;
		
		return delay;
	}

	/**
	 * Queue an after-syncpoint action.
	 */
	private void performStartAfterSyncpoint(String transid, String reqid, String termid, String userid, String sysid, boolean nocheck, TaskRetrieveData retrieveData, long duration)
	{
		// Do the action during the commit processing
			
		if (startAfterSyncpointList == null)
			startAfterSyncpointList = new ArrayList<StartAfterSyncpointCommand>();
	
		// Stamped now, so the time between this call and commit counts against the requested
		// delay.
		StartAfterSyncpointCommand command = new StartAfterSyncpointCommand();
		command.queuedTime = System.currentTimeMillis();
		
		command.transid = transid;
		command.reqid = reqid;
		command.termid = termid;
		command.userid = userid;
		command.sysid = sysid;
		command.nocheck = nocheck;
		command.retrieveData = retrieveData;
		command.duration = duration;
			
		// Nothing is started here; the command runs only when commit() walks the list.
		startAfterSyncpointList.add(command);
	}
	

	/**
	 * Start a queued command, less the time it has already been waiting.
	 */
	private void performStart(TransactionEnvironment environment, StartAfterSyncpointCommand command)
	{
		// Start the work
		performStart(environment, command.transid, command.reqid, command.termid, command.userid, command.sysid, command.nocheck, command.retrieveData,
				 command.duration - (System.currentTimeMillis() - command.queuedTime));
	}
	
	/**
	 * Registers a timer thread under the trimmed REQID. The thread sleeps for the duration, then
	 * sends the START message through performStartImmediately. A duration that has already run out
	 * while waiting for commit is zero or negative, and no sleep happens.
	 */
	private void performStart(TransactionEnvironment env, String transid, String reqid, String termid, String userid, String sysid, boolean nocheck, TaskRetrieveData retrieveData,
			long duration)
	{
		// Initialize the queue
		initEtpSysQ();

		// Without a REQID there is no key, so the START is never registered and CANCEL cannot
		// reach it.
		final String key = (reqid == null) ? null : reqid.trim();
	
		// With TERMID, the bridge facility's next transaction id is set, and a terminal bridge's
		// form gets script that sets termId and registers init on document ready. This happens on
		// the calling thread, before any delay.
		if (termid != null)
		{
			BridgeFacility facility = env.getPrincipalFacility();

			if (facility == null)
				throw new TransactionException("No bridge facility, required for START with TERMID", 16);

			facility.setNextTransactionId(transid, false);

			if (facility instanceof DefaultTerminalBridgeFacility)
			{
				HTMLFormPresenter f = ((DefaultTerminalBridgeFacility)facility).getController().getFormPresenter();
			
				final StringBuilder buf = new StringBuilder();
	
				buf.append("termId = \"");
				buf.append(termid);
				buf.append("\";\n");
	
				f.inject(null, buf.toString());
	
				f.inject(null, "$(document).ready(init);");
			}
		}
		
		Thread t = new Thread()
		{						
			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			public void run() 
			{
				// Zero or negative durations skip the sleep, so the message is sent at once on the
				// new thread.
				if (duration > 0)
				{
					try
					{
						// Sleep for specified duration.
						Thread.sleep(duration);
					}
					catch (InterruptedException expected)
					{
						// Interrupted by CANCEL.
						
						return;
					}
				}
				
				boolean cancelled = false;
				
				if (key != null)
				{
					// The two-argument remove succeeds only while this thread is still mapped to
					// the key. It returns false when CANCEL has removed the entry or a later
					// command with the same REQID has replaced it.
					if (!startedThreads.remove(key, this))
						cancelled = true;
				}
				
				if (!cancelled)
				{
					try
					{
						// Runs on the timer thread after the START caller has returned, so any
						// failure here is only printed and never reaches that caller.
						performStartImmediately(env, transid, termid, userid, sysid, nocheck, retrieveData, null);
					}
					catch (Exception ex)
					{
						 ex.printStackTrace(System.out);
					}
				}
			}
		};
		
		// The put must happen before start(): with no delay, the thread could otherwise call
		// remove before the entry exists, treat itself as cancelled and leave a stale entry. A
		// previous thread under the same key is replaced but not interrupted.
		if (key  != null)
			startedThreads.put(key, t);
		
		t.start();
	}
	/**
	 * Naming module used by performStartImmediately to look up the connection factory and the
	 * destination; only initEtpSysQ assigns it.
	 */
	private static StandardJMSModule heirloomJms;
	/**
	 * The JMS module is created once per class and shared by all instances and start threads. It
	 * is kept only when its naming context is ready, so a failed START tries again.
	 */
	private static synchronized void initEtpSysQ()
	{
		// Synchronized, so concurrent STARTs build at most one module. The field is set only after
		// initNamingContext returns.
		if (heirloomJms == null)
		{
			try 
			{
				StandardJMSModule jms = new StandardJMSModule();
				jms.initNamingContext();
				heirloomJms = jms;
			}
			catch (NamingException ex)
			{
				// A naming failure is raised as condition 44, and the field stays null so the next
				// call tries again.
				throw new TransactionException(ex, 44);
			}
		}
	}
	
	/**
	 * Starts at once on a new thread with the given start code. It has no delay and no REQID, so
	 * nothing is registered and CANCEL cannot stop it.
	 */
	private void performStart(final TransactionEnvironment env, final String transid, final String termid, final String userid, final String sysid, 
			final boolean nocheck, final TaskRetrieveData retrieveData, final String startCode)
	{ 		
		// Initialize the queue
		initEtpSysQ();

		Thread t = new Thread()
		{			
			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			public void run() 
			{
				try
				{
					performStartImmediately(env, transid, termid, userid, sysid, nocheck, retrieveData, startCode);
				}
				catch (Exception ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		};
		
		t.start();
	}
	
	/*-----------------------------------------------------------------------------------------*\
	 *                                       Public Methods
	\*-----------------------------------------------------------------------------------------*/

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#initialize(com.welbenex.etp.transaction.api.TransactionEnvironment)
	 */
	@Override
	public void initialize(TransactionEnvironment env)
	{
		// Kept for commit(), which receives no environment but must start PROTECT commands.
		this.env = env;
	}
	
	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#cancel(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void cancel(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		String reqid = null;
		String sysid;
		int sysidIndex;
		int transidIndex;
		int reqidIndex = tags.indexOf("REQID");
		if (reqidIndex >= 0)
		{
			reqid = ParameterParser.toString(operands[reqidIndex]);
			sysidIndex = tags.indexOf("SYSID");
			if (sysidIndex >= 0)
			{
				sysid = environment.getSysId(ParameterParser.toString(operands[sysidIndex]));
			}
			// SYSID and TRANSID are not used yet.
			transidIndex = tags.indexOf("TRANSID");
		}
		
		// Without REQID, the last POST's REQID is used once. A second CANCEL without REQID then
		// fails with condition 13 unless another POST came in between.
		if (reqid == null)
		{
			reqid = this.postReqId;
			this.postReqId = null;
		}
		
		if (reqid != null)
		{
			reqid = reqid.trim();
			// Removing the entry alone makes a waking START or POST thread skip its action,
			// because its own remove fails. The interrupt just ends the sleep early, which for
			// DELAY lets the waiting caller return.
			Thread t = this.startedThreads.remove(reqid);
			
			if (t != null)
				t.interrupt();
			else
				throw new TransactionException(reqid, 13);
		}
		else
			throw new TransactionException("No valid REQID available", 13);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#delay(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void delay(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// Parse the duration.
		
		long duration = parseDurationFromTags(environment, tags, operands);
		
		String reqid = null;
		int reqidIndex = tags.indexOf("REQID");
		if (reqidIndex >= 0)
		{
			reqid = ParameterParser.toString(operands[reqidIndex]);
		}
		
		String key = null;
		if (reqid != null)
			key =reqid.trim();
		
		
		if (key != null)
		{
			// parseDurationFromTags never returns a negative, so this always holds. With REQID the
			// caller waits for a delay thread, which a CANCEL of that REQID interrupts.
			if (duration >= 0)
			{
				final String keyValue = key;
				Thread t = new Thread()
				{	
					@Override
					public void run() 
					{
						try
						{
							Thread.sleep(duration);
						}
						catch (InterruptedException expected)
						{
							// Do nothing.
						}
						
						// Removes the entry only if this thread still owns it, so a newer DELAY,
						// START or POST with the same REQID keeps its own entry.
						startedThreads.remove(keyValue, this);
					}
				};
				
				// Put before start for the same reason as in performStart: a very short sleep must
				// not finish before the entry exists.
				this.startedThreads.put(keyValue, t);
				
				t.start();
				
				try
				{
					// The caller blocks until the delay thread ends, either by timing out or
					// through a CANCEL interrupt. If the caller itself is interrupted it stops
					// waiting, but the delay thread keeps sleeping.
					t.join();
				}
				catch (InterruptedException expected)
				{
					// Do nothing.
				}
			}
		}
		else
		{
			// Without REQID the caller sleeps on its own thread, and no CANCEL can shorten it.
			try
			{
				Thread.sleep(duration);
			}
			catch (InterruptedException expected)
			{
				// Do nothing.
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#post(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void post(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// Parse the duration.
		
		long duration = parseDurationFromTags(environment, tags, operands);
		
		String reqidValue = null;
		int reqidIndex = tags.indexOf("REQID");
		if (reqidIndex >= 0)
		{
			// An explicit REQID is used as given. Otherwise an EIBREQID operand receives a
			// generated name such as REQ0.
			reqidValue = ParameterParser.toString(operands[reqidIndex]);
		}
		else
		{
			int eibReqidIndex = tags.indexOf("EIBREQID");
			if (eibReqidIndex >= 0)
			{
				reqidValue = genReqId();						
				((IDatatype)operands[eibReqidIndex]).fromText(reqidValue);
			}
		}
		
		final String keyValue;
		if (reqidValue == null)
			keyValue = null;
		else
			keyValue = reqidValue.trim();
		
		// Remember this REQID for a later CANCEL without REQID.
		
		postReqId = keyValue;
		
		// Set this to execute the ECA later.
		
		int notifyIndex = tags.indexOf("SET");
		// Without SET no timer thread is started or registered, although the REQID has already
		// been remembered for CANCEL.
		if (notifyIndex < 0)
		{
			// This isn't usual.
			
			return;
		}
		
		// The original SET operand object is both the key in postedEvents and the monitor, so WAIT
		// EVENT must pass the very same object as ECADDR.
		final Object notifyIdentifier = operands[notifyIndex];
		// Re-arms the event, so a WAIT EVENT issued after this POST blocks until the new timer
		// fires.
		postedEvents.remove(notifyIdentifier);
		
		// The operand slot is replaced by a fresh four-byte array, which stays all zero until the
		// timer fires.
		final byte[] notifyData = new byte[4];
		
		operands[notifyIndex] = notifyData;
		
		try
		{
			Thread t = new Thread()
			{	
				@Override
				public void run() 
				{
					// An interrupt marks the POST as cancelled, but the key check below still
					// runs.
					boolean cancelled = false;
					
					try
					{
						Thread.sleep(duration);
					}
					catch (InterruptedException expected)
					{
						// Do nothing.
						cancelled = true;
					}
					
					if (keyValue != null)
					{
						if (!startedThreads.remove(keyValue, this))
							cancelled = true;
					}
					
					if (!cancelled)
					{
						// A fixed four-byte value is copied into the array that replaced the SET
						// operand, just before the event is marked as posted.
						byte[] retcode = new byte[]{(byte)0x40, (byte)0x00, (byte)0x80, (byte)0x00};
						
						System.arraycopy(retcode, 0, notifyData, 0, 4);
						
						// Generate a notification
						
						synchronized (notifyIdentifier)
						{
							postedEvents.add(notifyIdentifier);
							notifyIdentifier.notifyAll();
						}
					}
				}
			};
			
			if (keyValue != null)
				this.startedThreads.put(keyValue, t);
			
			t.start();
		}		
		catch (Exception ex)
		{
			// Failures while creating or starting the thread are wrapped in a
			// TransactionException.
			throw new TransactionException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#waitEvent(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void waitEvent(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int ecaddrIndex = tags.indexOf("ECADDR");
		
		if (ecaddrIndex < 0)
			throw new TransactionException("Missing ECADDR", 16);
		
		// Matched by identity in postedEvents, so an equal but different object never counts as
		// posted.
		Object notifyIdentifier = operands[ecaddrIndex];
		
		if (notifyIdentifier == null)
			throw new TransactionException(16, 2);
		
		// wait() requires holding this monitor. The while loop also absorbs spurious wakeups.
		synchronized (notifyIdentifier)
		{
			try
			{
				// Returns once a POST timer on the same object has fired, at once if it already
				// has, or on interrupt, without raising an error.
				while (!postedEvents.contains(notifyIdentifier))
					notifyIdentifier.wait();
			}
			catch (InterruptedException expected)
			{
				// Expected.  Just drop through.
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#retrieve(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void retrieve(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// RETRIEVE needs a principal facility; without one it raises condition 16.
		BridgeFacility facility = environment.getPrincipalFacility();
		
		if (facility == null)
			throw new TransactionException(16);
		
		boolean wait = tags.contains("WAIT");

		boolean truncated = false;
		int length = 0;
		boolean missingData = false;
		String missingDataValue = null;
		
		// WAIT is passed through to the task information. A null result means there is no data to
		// return and raises condition 29.
		TaskRetrieveData retrieveData = facility.getCurrentTaskInformation().retrieve(wait);
		
		if (retrieveData == null)
			throw new TransactionException(29);

		int lengthIndex = -1;
		
		// -1 marks that no LENGTH was given.
		length = -1;
		
		lengthIndex = tags.indexOf("LENGTH");
		if (lengthIndex >= 0)
		{
			length = ParameterParser.toInt(operands[lengthIndex]);
		}
		
		int queueIndex = tags.indexOf("QUEUE");
		if (queueIndex >= 0)
		{
			String queue = retrieveData.getQueue();
			
			// A missing value is written as blanks and only noted here. Condition 56 is raised
			// after all the other operands have been filled.
			if (queue == null)
			{
				missingData = true;
				missingDataValue = "QUEUE";

				queue = " ";
			}
			
			((IDatatype)operands[queueIndex]).fromText(queue);
		}
		
		int rtermidIndex = tags.indexOf("RTERMID");
		if (rtermidIndex >= 0)
		{
			String rtermid = retrieveData.getRTermId();
			
			if (rtermid == null)
			{
				missingData = true;
				
				if (missingDataValue == null)
					missingDataValue = "RTERMID";
				else
					missingDataValue += "RTERMID";
				
				rtermid = "    ";
			}
			
			((IDatatype)operands[rtermidIndex]).fromText(rtermid);
		}

		int rtransidIndex = tags.indexOf("RTRANSID");
		if (rtransidIndex >= 0)
		{
			String rtransid = retrieveData.getRTransId();
			
			if (rtransid == null)
			{
				missingData = true;
				if (missingDataValue == null)
					missingDataValue = "RTRANSID";
				else
					missingDataValue += "RTRANSID";
				rtransid = "    ";
			}
			
			((IDatatype)operands[rtransidIndex]).fromText(rtransid);
		}
		
		int intoIndex = tags.indexOf("INTO");
		if (intoIndex >= 0)
		{
			byte[] into = retrieveData.getInto();
			
			// Without LENGTH, the full data length is used, or 0 when there is no data.
			if (length < 0)
			{
				length = (into != null) ? into.length : 0;
			}
			
			// With no data and LENGTH 10, INTO receives 10 zero bytes.
			if (into == null)
			{
				into = new byte[length];
			}
			
			// Example: 100 bytes with LENGTH 40 delivers the first 40 bytes, sets LENGTH to 40 and
			// ends with condition 22. Data shorter than LENGTH is not padded, and LENGTH becomes
			// the actual size.
			if (into.length > length)
			{
				byte[] newInto = new byte[length];
				
				System.arraycopy(into, 0, newInto, 0, length);
				
				into = newInto;
				
				truncated = true;
				
				length = into.length;
			}
			
			((IDatatype)operands[intoIndex]).fromByteArray(into);
			
			length = into.length;
		}
		else
		{
			// SET doesn't require a LENGTH parameter.  LENGTH is set to the actual length of the data.
			
			int setIndex = tags.indexOf("SET");
			if (setIndex >= 0)
			{
				byte[] into = retrieveData.getInto();
				
				// SET replaces the operand with the retrieved array itself, which may be null.
				operands[setIndex] = into;
				
				if (into != null)
					length = into.length;
				else
					length = 0;
			}			
		}
		
		// LENGTH is written back only when the operand is modifiable. A negative LENGTH given with
		// neither INTO nor SET is written back as 0.
		if ((lengthIndex >= 0) && ParameterParser.isModifiable(operands[lengthIndex]))
		{	
			if (length < 0)
				length = 0;
			
			((IDatatype)operands[lengthIndex]).fromInt(length);
		}
		
		int eibfmhIndex = tags.indexOf("EIBFMH");
		if (eibfmhIndex >= 0)
		{
			int eibfmh = 0;
			
			// Casting -1 to char gives 0xFFFF when headers are present; otherwise 0 is written.
			if (retrieveData.hasFunctionManagementHeaders())
				eibfmh = -1;
			
			((IDatatype)(operands[eibfmhIndex])).fromChar((char)eibfmh);
		}
		
		// The missing-data condition 56 is checked before truncation, so it wins when both apply.
		// In either case the operands have already been set.
		if (missingData)
		{
			throw new TransactionException(missingDataValue + " requested by RETRIEVE, not specified by START", 56);
		}
		
		if (truncated)
		{
			throw new TransactionException("RETRIEVE attempting length of " + length, 22);
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#start(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void start(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int pos;
		String transid;
		String queue;
		String rtransid;
		String rtermid;
		String sysid;
		String termid;
		String reqid;
		String userid;
		
		boolean protect;
		boolean fmh;
		boolean nocheck;

		byte[] from;
		
		// TRANSID is required; without it, condition 28 is raised.
		pos = tags.indexOf("TRANSID");
		if (pos >= 0)
		{
			transid = ParameterParser.toString(operands[pos]);
		}
		else
			throw new TransactionException("Missing TRANSID", 28);
		
		// Looks up the program -- but does not persist this reference.  Okay.
		
		programManager.getTransaction(transid, environment);
		
		from = null;
		
		// FROM is padded or cut to LENGTH. Example: 5 bytes with LENGTH 8 gives those 5 bytes plus
		// 3 zeros, and LENGTH 3 keeps the first 3. A negative LENGTH raises condition 22, and FMH
		// is read only when FROM is present.
		pos = tags.indexOf("FROM");
		if (pos >= 0)
		{
			from = ParameterParser.toByteArray(operands[pos]);
			int length;

			length = -1;
			if (from != null)
			{
				pos = tags.indexOf("LENGTH");
				
				if (pos >= 0)
				{
					length = ParameterParser.toInt(operands[pos]);
					
					if (length < 0)
						throw new TransactionException("LENGTH < 0", 22);
					
					if (length < from.length)
					{
						byte[] newFrom = new byte[length];
						
						System.arraycopy(from, 0, newFrom, 0, length);
						
						from = newFrom;
					}
					else if (length > from.length)
					{
						byte[] newFrom = new byte[length];
						
						System.arraycopy(from, 0, newFrom, 0, from.length);
						
						from = newFrom;
					}
				}
				else
				{
					length = from.length;
				}
			}
			
			fmh = tags.contains("FMH");
		}
		else
			fmh = false;
		
		queue = null;
		
		pos = tags.indexOf("QUEUE");
		if (pos >= 0)
			queue = ParameterParser.toString(operands[pos]);
		
		rtransid = null;
		
		pos = tags.indexOf("RTRANSID");
		if (pos >= 0)
			rtransid = ParameterParser.toString(operands[pos]);
		
		rtermid = null;
		
		pos = tags.indexOf("RTERMID");
		if (pos >= 0)
			rtermid = ParameterParser.toString(operands[pos]);
		
		// The given SYSID is mapped through the environment. Without it, performStartImmediately
		// later falls back to the current task's system id.
		pos = tags.indexOf("SYSID");
		sysid = null;
		if (pos >= 0)
			sysid = environment.getSysId(ParameterParser.toString(operands[pos]));
		
		nocheck = tags.contains("NOCHECK");
		
		reqid = null;
		
		// A REQID is generated only when there is no REQID, NOCHECK is absent and an EIBREQID
		// operand is present. A NOCHECK START without REQID therefore cannot be cancelled.
		pos = tags.indexOf("REQID");
		if (pos >= 0)
			reqid = ParameterParser.toString(operands[pos]);
		else if (!nocheck)
		{
			pos = tags.indexOf("EIBREQID");
			if (pos >= 0)
			{
				reqid = genReqId();						
				((IDatatype)operands[pos]).fromText(reqid);
			}
		}
		
		userid = null;
		
		termid = null;
		
		// USERID takes precedence: TERMID is read only when USERID is absent.
		pos = tags.indexOf("USERID");
		if (pos >= 0)
		{
			userid = ParameterParser.toString(operands[pos]);
		}
		else
		{
			pos = tags.indexOf("TERMID");
			
			if (pos >= 0)
				termid = ParameterParser.toString(operands[pos]);
		}
		
		protect = tags.contains("PROTECT");
		
		// With no time operands the duration is 0, and the message is sent as soon as the thread
		// runs.
		long duration = parseDurationFromTags(environment, tags, operands);

		TaskRetrieveData taskData = new TaskRetrieveData(from, queue, rtransid, rtermid, fmh);
		
		// With PROTECT, the facility setup for TERMID and the start itself run at commit, using
		// the environment stored by initialize.
		if (protect)
			performStartAfterSyncpoint(transid, reqid, termid, userid, sysid, nocheck, taskData, duration);			
		else
			performStart(environment, transid, reqid, termid, userid, sysid, nocheck, taskData, duration);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#startAttach(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void startAttach(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int pos;
		String transid;
		boolean fmh;
		byte[] from;
		
		pos = tags.indexOf("TRANSID");
		if (pos >= 0)
		{
			transid = ParameterParser.toString(operands[pos]);
		}
		else
			throw new TransactionException("Missing TRANSID parameter", 28);
		
		from = null;
		
		// Uses the same FROM and LENGTH padding and truncation rules as start, including condition
		// 22 for a negative LENGTH.
		pos = tags.indexOf("FROM");
		if (pos >= 0)
		{
			from = ParameterParser.toByteArray(operands[pos]);
			int length;
			
			length = -1;
			if (from != null)
			{
				pos = tags.indexOf("LENGTH");
				
				if (pos >= 0)
				{
					length = ParameterParser.toInt(operands[pos]);
					
					if (length < 0)
						throw new TransactionException("LENGTH < 0", 22);
					
					if (length < from.length)
					{
						byte[] newFrom = new byte[length];
						
						System.arraycopy(from, 0, newFrom, 0, length);
						
						from = newFrom;
					}
					else if (length > from.length)
					{
						byte[] newFrom = new byte[length];
						
						System.arraycopy(from, 0, newFrom, 0, from.length);
						
						from = newFrom;
					}
				}
				else
				{
					length = from.length;
				}
			}
			
			fmh = tags.contains("FMH");
		}
		else
			fmh = false;
		
		// Sends at once with start code "U " and no REQID, terminal, user or system id, so the
		// current task's system id is used.
		performStart(environment, transid, null, null, null, false, new TaskRetrieveData(from, null, null, null, fmh), "U ");	
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#startBrExit(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void startBrExit(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// START BREXIT always raises condition 132.
		throw new TransactionException("START BREXIT not supported", 132);		
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#commit()
	 */
	@Override
	public void commit() throws TransactionException
	{
		// The finally clears the list even when a start throws, so any commands after the failing
		// one are dropped.
		if (startAfterSyncpointList != null)
		{
			try
			{
				int c = startAfterSyncpointList.size();
	
				for (int i = 0; i < c; i++)
				{
					StartAfterSyncpointCommand command = startAfterSyncpointList.get(i);

					// Uses the environment from initialize, so initialize must run before a
					// PROTECT START is committed.
					performStart(env, command);
				}
			}
			finally
			{
				startAfterSyncpointList.clear();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.api.IntervalControl#rollback()
	 */
	@Override
	public void rollback() throws TransactionException
	{
		// Discards queued PROTECT STARTs without starting any of them.
		if (startAfterSyncpointList != null)
			startAfterSyncpointList.clear();
	}
	
	/**
	 * Resolves the system id and destination, opens a connection, session and producer, sends one
	 * bytes message and then closes all three. It runs on a start thread, so its conditions go to
	 * that thread.
	 */
	private void performStartImmediately(TransactionEnvironment environment, String transid, String termid,
			String userid, String sysid, boolean nocheck,
			TaskRetrieveData retrieveData, String startCode)
	{
		// Without SYSID the current task's system id is used, and that needs a facility; otherwise
		// condition 16 is raised.
		if (sysid == null)
		{
			// Default to the system id of the current task.

			BridgeFacility facility = environment.getPrincipalFacility();
			
			if (facility == null)
				throw new TransactionException("No bridge facility, required for START without SYSID", 16);
				
			sysid = facility.getCurrentTaskInformation().getSystemId();
		}
		// Example: sysid " ABC " becomes "abc", so the queue name is ETPSYSQ_abc and the parameter
		// key is queue.abc.etpsysq.
		if (sysid != null)
			sysid = sysid.trim().toLowerCase();
		
		/* where will we post the message? */
		
		String queue = "etpsysq";
		String queueName = queue.toUpperCase();
		String sysidQueueName = (sysid != null) ? queueName + "_" + sysid : queueName + "_";
		String resolvedQueueName = sysidQueueName;

		// The system-specific setting queue.<sysid>.etpsysq is checked first, then the general
		// queue.etpsysq.
		String queueSetting = null;
		if (sysid != null)
			queueSetting = environment.getParameter("queue." + sysid + "." + queue);
		if (queueSetting == null)
			queueSetting = environment.getParameter("queue." + queue);
		if (queueSetting != null)
		{
			// Only the text after the first colon is used. Example: "x:Q2" gives "Q2", which then
			// replaces both resolvedQueueName and queueName in the factory and credential keys
			// below.
			int firstColon = queueSetting.indexOf(':');
			if (firstColon >= 0)
				queueSetting = queueSetting.substring(firstColon + 1);

			queueSetting = queueSetting.trim();
			if (queueSetting.length() > 0)
			{
				resolvedQueueName = queueSetting;

				queueName = resolvedQueueName;
			}
		}

		ConnectionFactory qcf = null;

		// The factory name is searched under <resolved>.factory, then queue.<sysid queue>.factory,
		// then queue.<queue>.factory, and finally jms.default.factory.
		String factoryName = environment.getParameter(resolvedQueueName + ".factory");
		if (factoryName == null)
			factoryName = environment.getParameter("queue." + sysidQueueName + ".factory");
		if (factoryName == null)
			factoryName = environment.getParameter("queue." + queueName + ".factory");
		if (factoryName == null)
			factoryName = environment.getParameter("jms.default.factory");
		
		boolean brokenClass = false;
		
		try
		{
			// If the lookup fails it retries with "default". If that also fails, the first
			// exception is reported as condition 44.
			qcf = heirloomJms.lookupConnectionFactoryFromContext(factoryName);
		}
		catch (NamingException ex)
		{
			try
			{
				factoryName = "default";
				qcf = heirloomJms.lookupConnectionFactoryFromContext(factoryName);
			}
			catch (NamingException ex2)
			{
				throw new TransactionException(ex, 44);
			}
		}
		Connection c = null;
		Session s = null;
		Destination d = null;
		boolean transacted = false;

		if (qcf instanceof ConnectionFactory)
		{
			// Name and password use the same key order as the factory. If either one is set, both
			// are passed to the credentialed call, even if the other is null.
			String name = environment.getParameter(resolvedQueueName + ".name");
			if (name == null)
				name = environment.getParameter("queue." + sysidQueueName + ".name");
			if (name == null)
				name = environment.getParameter("queue." + queueName + ".name");
			String password = environment.getParameter(resolvedQueueName + ".password");
			if (password == null)
				password = environment.getParameter("queue." + sysidQueueName + ".password");
			if (password == null)
				password = environment.getParameter("queue." + queueName + ".password");

			try
			{
				boolean noCredentials = name == null && password == null;

				// A LinkageError on a unified JMS call sets brokenClass. This step and every later
				// step then use the queue- or topic-specific methods instead.
				if (!brokenClass)
				{
					try
					{
						if (noCredentials)
							c = qcf.createConnection();
						else
							c = qcf.createConnection(name, password);
					}
					catch (LinkageError xxerr)
					{
						brokenClass = true;
					}
				}
				if (c == null)
				{
					if (qcf instanceof QueueConnectionFactory)
					{
						QueueConnection qc;
						if (noCredentials)
							qc = ((QueueConnectionFactory)qcf).createQueueConnection();
						else
							qc = ((QueueConnectionFactory)qcf).createQueueConnection(name, password);
						c = qc;
					}
					else if (qcf instanceof TopicConnectionFactory)
					{
						TopicConnection tc;
						if (noCredentials)
							tc = ((TopicConnectionFactory)qcf).createTopicConnection();
						else
							tc = ((TopicConnectionFactory)qcf).createTopicConnection(name, password);
						c = tc;
					}
				}

				// The session is non-transacted and auto-acknowledging, so the send takes effect
				// without a session commit.
				int acknowledgeMode = QueueSession.AUTO_ACKNOWLEDGE;

				if (!brokenClass)
				{
					try
					{
						s = c.createSession(transacted, acknowledgeMode);
					}
					catch (LinkageError xxerr)
					{
						brokenClass = true;
					}
				}
				if (s == null)
				{
					if (c instanceof QueueConnection)
						s = ((QueueConnection)c).createQueueSession(transacted, acknowledgeMode);
					else if (c instanceof TopicConnection)
						s = ((TopicConnection)c).createTopicSession(transacted, acknowledgeMode);
				}
			}
			catch (JMSException ex)
			{
				closeAfterFailure(c);
				throw new TransactionException(ex, 44);
			}

			// The destination is looked up by the plain name etpsysq first, then by the name in
			// queue.<sysid>.etpsysq.jndiname.
			String lookupName = null;
			try
			{
				lookupName = queue;
				d = heirloomJms.lookupDestinationFromContext(lookupName);
			}
			catch (NamingException ex)
			{
				try
				{
					lookupName = environment.getParameter("queue." + sysid + "." + queue + "." + "jndiname");
					d = heirloomJms.lookupDestinationFromContext(lookupName);
				}
				catch (NamingException ex2)
				{
					// Closing the connection also releases the session. The first lookup's
					// exception is the one reported, as condition 44.
					closeAfterFailure(c);
					throw new TransactionException(ex, 44);
				}
			}

			/* s and d are set */
		}

		// Failures from here on close the connection and raise condition 17.
		MessageProducer messageProducer = null;
		try
		{
			if (!brokenClass)
			{
				try
				{
					messageProducer = s.createProducer(d);
				}
				catch (LinkageError xxerr)
				{
					brokenClass = true;
				}
			}
			if (messageProducer == null)
			{
				if (s instanceof QueueSession)
					messageProducer = ((QueueSession)s).createSender((Queue)d);
				else if (s instanceof TopicSession)
					messageProducer = ((TopicSession)s).createPublisher((Topic)d);
			}
		}
		catch (JMSException ex)
		{
			closeAfterFailure(c);
			throw new TransactionException(ex, 17);
		}

		try
		{
			BytesMessage mess = s.createBytesMessage();

			// Only non-null values become message properties. nocheck is always set.
			if (transid != null)
				mess.setStringProperty("transid", transid);
			if (termid != null)
				mess.setStringProperty("termid", termid);
			if (userid != null)
				mess.setStringProperty("userid", userid);
			if (sysid != null)
				mess.setStringProperty("sysid", sysid);
			mess.setBooleanProperty("nocheck", nocheck);
			if (startCode != null)
				mess.setStringProperty("startcode", startCode);

			// The body is a version int of 1, then the byte count and the bytes; for 12 bytes that
			// is 4 + 4 + 12 = 20 body bytes. Without data the count is 0.
			mess.writeInt(1);
			try
			{
				byte[] bits = retrieveData.toByteArray();
				if (bits != null)
				{
					mess.writeInt(bits.length);
					mess.writeBytes(bits);
				}
				else
				{
					mess.writeInt(0);
				}
			}
			catch (IOException ex) { closeAfterFailure(c); throw new TransactionException(ex, 17); }

			// Falls back to the sender- or publisher-specific send when the unified send is
			// unavailable.
			boolean sent = false;
			if (!brokenClass)
			{
				try
				{
					messageProducer.send(mess);
					sent = true;
				}
				catch (LinkageError xxerr)
				{
					brokenClass = true;
				}
			}
			if (!sent)
			{
				if (messageProducer instanceof QueueSender)
					((QueueSender)messageProducer).send(mess);
				else if (messageProducer instanceof TopicPublisher)
					((TopicPublisher)messageProducer).send(mess);
			}
		}
		catch (JMSException ex)
		{
			closeAfterFailure(c);
			throw new TransactionException(ex, 17);
		}

		if (transacted)
		{
			try { s.commit(); } catch (JMSException xex) { }
		}

		// The last close failure, if any, is reported.
		JMSException ex = null;
		// Producer, session and connection are closed in that order, and each close is tried even
		// if an earlier one failed.
		try { if (messageProducer != null) messageProducer.close(); messageProducer = null; } catch (JMSException xex) { ex = xex; }
		try { if (s != null) s.close(); s = null; } catch (JMSException xex) { ex = xex; }
		try { if (c != null) c.close(); c = null; } catch (JMSException xex) { ex = xex; }

		// A close failure is raised as condition 17 after the message has already been sent.
		if (ex != null) throw new TransactionException(ex, 17);
	}

	/**
	 * Closes the connection of a START that failed after creating it, and with it its session
	 * and producer. A failure to close is dropped, so the START's own condition is raised.
	 */
	private static void closeAfterFailure(Connection c)
	{
		try { if (c != null) c.close(); } catch (JMSException xex) { }
	}
}
