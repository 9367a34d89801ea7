/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * configura log4j 1.2 desde un archivo de propiedades
 */
public class Log {

	public void configure(String log4jFile) throws LogException {
		if (log4jFile == null || !new File(log4jFile).isFile()) {
			throw new LogException(new StringBuffer("Archivo log4j invalido: ").append(log4jFile).toString());
		}
		PropertyConfigurator.configure(log4jFile);
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
