/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.config;

public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
