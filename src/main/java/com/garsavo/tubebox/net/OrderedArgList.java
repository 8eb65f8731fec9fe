package com.garsavo.tubebox.net;

import java.util.LinkedHashMap;

/**
 * Request arguments, sent in the order they were first put. Putting a name again replaces its
 * value in place.
 */
public class OrderedArgList extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public String put(String name, int value) {
		return put(name, String.valueOf(value));
	}
}
