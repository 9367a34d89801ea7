/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * carga el XML de configuracion desde el FS o, si no existe alli, desde el CLASSPATH
 */
public class Configuration {

	public static Document load(String configFile) throws ConfigException {
		try {
			File file = new File(configFile);
			InputStream in = file.isFile()
					? new FileInputStream(file)
					: Configuration.class.getClassLoader().getResourceAsStream(configFile);
			if (in == null) {
				throw new ConfigException(new StringBuffer("No existe: ").append(configFile).toString());
			}
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (ConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigException(new StringBuffer(configFile).append(": ").append(e.getMessage()).toString());
		}
	}
}
