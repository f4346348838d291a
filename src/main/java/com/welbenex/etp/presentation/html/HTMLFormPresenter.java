package com.welbenex.etp.presentation.html;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents a terminal's forms as an HTML page, with the scripts that the services inject into it.
 */
public class HTMLFormPresenter {

	private final Map<String, StringBuilder> scripts = new HashMap<String, StringBuilder>();

	/**
	 * Adds a script to an element of the page, or to the page itself when the element is null.
	 */
	public void inject(String element, String script) {
		scripts.computeIfAbsent(element, e -> new StringBuilder()).append(script);
	}

	/**
	 * The scripts injected into an element, or into the page for null, in the order given; "" when
	 * there are none.
	 */
	public String getScript(String element) {
		StringBuilder script = scripts.get(element);
		return (script == null) ? "" : script.toString();
	}
}
