package com.welbenex.etp.transaction.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The operand names of one request, in operand order. indexOf gives the operand's index, or -1
 * when the request does not name it.
 */
public class TransactionTags extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public TransactionTags(String... names) {
		super(Arrays.asList(names));
	}
}
