// Stand-in for the platform: fills a message's {n} arguments.
package com.ibm.team.repository.common.util;

import java.text.MessageFormat;

public class NLS {

	public static String bind(String message, Object binding) {
		return bind(message, binding, new Object[0]);
	}

	/**
	 * @return the message with {0} the binding and {1}... the bindings
	 */
	public static String bind(String message, Object binding, Object[] bindings) {
		Object[] arguments = new Object[bindings.length + 1];
		arguments[0] = binding;
		System.arraycopy(bindings, 0, arguments, 1, bindings.length);
		return MessageFormat.format(message, arguments);
	}
}
