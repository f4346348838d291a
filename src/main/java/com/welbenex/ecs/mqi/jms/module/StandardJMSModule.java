package com.welbenex.ecs.mqi.jms.module;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Looks JMS connection factories and destinations up in a JNDI context, made from the class
 * path's jndi.properties and the system properties.
 */
public class StandardJMSModule {

	private InitialContext context;

	public void initNamingContext() throws NamingException {
		context = new InitialContext();
	}

	public ConnectionFactory lookupConnectionFactoryFromContext(String name) throws NamingException {
		return (ConnectionFactory) lookup(name);
	}

	public Destination lookupDestinationFromContext(String name) throws NamingException {
		return (Destination) lookup(name);
	}

	/**
	 * A null name is not found.
	 */
	private Object lookup(String name) throws NamingException {
		if (name == null) throw new NameNotFoundException("No name given");
		return context.lookup(name);
	}
}
