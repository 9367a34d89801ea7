/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.log;

public class LogException extends Exception {

	public LogException(String message) {
		super(message);
	}
}
