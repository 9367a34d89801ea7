/*
 * Starts a service that watches the "tx" subdirectory of a terminals directory and passes each new
 * matching file to a TxHandler. main picks the configuration path, loadConfiguration parses it
 * into a DOM, and configure reads the logger, terminal directory, optional license, poll interval,
 * prefix, service URL and optional proxy into fields. startPoll then builds the DirectoryPoller
 * from those fields. configure must run before startPoll, because the logger and directory fields
 * are null until configure has set them.
 */
package com.pritera.sitel.sitelprocess.wrapper;

import com.pritera.componentes.template.config.ConfigException;
import com.pritera.componentes.template.config.Configuration;
import com.pritera.componentes.template.log.Log;
import com.pritera.componentes.template.log.LogException;
import com.pritera.componentes.template.util.NodeUtil;
import com.pritera.sitel.sitelprocess.wrapper.cipher.SimpleCipher;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.sadun.util.polling.DirectoryPoller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Clase que acepta una peticion de consulta a un
 * sitelProcess via un directorio del FS
 * 
 */
public class SitelProcessWrapper {

	/**
	 * Set by configure from the log4j setting and null until then, so nothing can log before
	 * configure runs.
	 */
	private Logger logger;
	/**
	 * Root directory of the terminals; configure checks that it exists, and startPoll watches its
	 * "tx" subdirectory.
	 */
	private String terms;
	/**
	 * One second by default; the optional intervalMs element overrides it, and negative values are
	 * rejected.
	 */
	private long pollIntervalMs = 1000L;
	/**
	 * Only file names in tx that begin with this prefix reach the poll manager.
	 */
	private String termsPrefix = "term";
	/**
	 * Optional license; when it stays null, TxResolver leaves _svl.0 unchanged.
	 */
	private String licencia = null;
	private String sitelProcessUrl;
	
	public static void main(String[] args) throws Exception {

		SitelProcessWrapper wrapper = new SitelProcessWrapper();
		
		String configFile = "conf/jSitelProcessWrapper.xml";		
		if (args != null && args.length > 0) {
			  
		  // Accepts one or two arguments, and the first one must start with "-c"; anything else
		  // prints usage and aborts.
		  if (args.length <= 0 || args.length >= 3 || !args[0].startsWith("-c")) {
			System.out.println("Uso:");
			System.out.println("\tjava SitelProcessWrapper [-c{archivo configuracion}]");	
			System.out.println("Por default busca jSitelProcessWrapper.xml en el CLASSPATH");
			throw new Exception("Parametros invalidos");		  	
		  }
		  else
		  if (args.length == 1 && args[0].length() < 3) {
			throw new Exception ("Parametro invalido");
		  }
		  
		  // Takes the path from "-cpath" when there is one argument, or from the second argument
		  // otherwise: "-cconf/a.xml" and "-c conf/a.xml" both give "conf/a.xml".
		  configFile = (args.length == 1) ? args[0].substring(2) : args[1];
		}	
		
		// The order is fixed: parse the file, copy its values into fields, then start polling with
		// those fields.
		Document document = wrapper.loadConfiguration(configFile);			
		wrapper.configure(document);				
		wrapper.startPoll();
	}
	
	/*
	 * carga el archivo de configuracion	 	 	 	
	 */	
	 private Document loadConfiguration(String configFile) throws Exception {
	 
	 	try {			 		
	 		return Configuration.load(configFile);
		}
		catch (ConfigException e) {				
			// Errors go to stdout because the logger is not configured yet; the exception is
			// rethrown so main stops.
			System.out.println(
					new StringBuffer("Imposible cargar archivo de configuracion: ")
							.append(configFile).toString());		
			System.out.println(e.getMessage());
			throw e;
		}
	}


	private void configure(Document document) throws Exception {
	
		try {
			
			// Required elements are read with getNodeByName; optional ones use getNullNodeByName
			// and are checked for null before use.
			Node root = NodeUtil.getNodeByName("jSitelProcessWrapper", document); 
			Node node;
			Node subnode;
			String s;
			File f;
			
			//logger
			node = NodeUtil.getNodeByName("log", root);
			subnode = NodeUtil.getNodeByName("log4j", node);
			s = NodeUtil.getNodeValue(subnode);
			// The logger is configured first so the later steps can log their values.
			Log log = new Log();
			log.configure(s);			
			logger = log.getLogger(getClass().getName());
			logger.debug("logger configurado ok");
			
			//terminales			
			node = NodeUtil.getNodeByName("terms", root);
			subnode = NodeUtil.getNodeByName("dir", node);
			terms = NodeUtil.getNodeValue(subnode);
			f = new File(terms);			
								
			// Only existence is checked here; the tx subdirectory is checked later in startPoll.
			if (!f.exists()) {
				throw new Exception(new StringBuffer("Directorio terminales invalido: ").append(f.getAbsolutePath()).toString());	
			}
			
			subnode = NodeUtil.getNullNodeByName("licencia", node);
			if (subnode != null) {
				licencia = NodeUtil.getNodeValue(subnode);				
			}				
			
			subnode = NodeUtil.getNullNodeByName("intervalMs", node);			
			if (subnode != null) {
				// Text such as "500" gives 500 ms and "0" is accepted. Non-numeric text throws
				// NumberFormatException, which neither catch below handles, so it leaves configure
				// unchanged.
				pollIntervalMs = Long.valueOf(NodeUtil.getNodeValue(subnode)).longValue();
				if (pollIntervalMs < 0) throw new Exception(new StringBuffer("Parametro invalido intervalMs: ").append(pollIntervalMs).toString());
			}			
			logger.debug(new StringBuffer("intervalo de polling en Ms: ").append(pollIntervalMs).toString());
			
			subnode = NodeUtil.getNullNodeByName("prefix", node);
			if (subnode != null) {
				termsPrefix = NodeUtil.getNodeValue(subnode);
			}
			logger.debug(new StringBuffer("prefijo polling terminales: ").append(termsPrefix).toString());
			
			//SitelProcess			
			node = NodeUtil.getNodeByName("sitelProcess", root);
			subnode = NodeUtil.getNodeByName("url", node);			
			sitelProcessUrl = NodeUtil.getNodeValue(subnode);
			logger.debug(new StringBuffer("URL SitelProcess: ").append(sitelProcessUrl).toString());
						
			//proxy 
			String host;
			String port;
			String user;
			String passwd;
			// The proxy block is optional, but once present its host, port, user and passwd are
			// all required.
			node = NodeUtil.getNullNodeByName("proxy", root);
			if (node != null) {
			
				subnode = NodeUtil.getNodeByName("host", node);
				host = NodeUtil.getNodeValue(subnode);
				subnode = NodeUtil.getNodeByName("port", node);
				port = NodeUtil.getNodeValue(subnode);
				subnode = NodeUtil.getNodeByName("user", node);				
				user = NodeUtil.getNodeValue(subnode);
				subnode = NodeUtil.getNodeByName("passwd", node);
				passwd = NodeUtil.getNodeValue(subnode);
				logger.debug(new StringBuffer("proxy: host=").append(host).append(":").append(port).append(", user=").append(user).toString());

				boolean encrypted = false;
				subnode = NodeUtil.getNullNodeByName("encrypted", node);
				// Boolean.valueOf is true only for "true" in any letter case; any other value
				// leaves passwd as plain text.
				if (subnode != null) encrypted = Boolean.valueOf(NodeUtil.getNodeValue(subnode)).booleanValue();
				if (encrypted) {					
					logger.debug("desencriptando password");
					passwd = SimpleCipher.decrypt(passwd);
				}
				
				// These are JVM-wide system properties, so they apply to the HTTP connections that
				// TxResolver threads open later.
				Properties props = System.getProperties();
				props.setProperty("http.proxySet", "true");				
				props.setProperty("http.proxyHost", host);
				props.setProperty("http.proxyPort", port);
				props.setProperty("http.proxyUser", user);
				props.setProperty("http.proxyPassword", passwd);
			}					
		}
		catch (ConfigException e) {
			// Printed to stdout because the logger may not exist when configuration fails.
			System.out.println("Archivo de configuracion invalido");
			System.out.println(e.getMessage());
			throw e;
		}
		catch (LogException e) {
			System.out.println("Imposible configurar logger");
			System.out.println(e.getMessage());
			throw e;
		}		
	}
	
	/*
	 * lanza el polling de las terminales	 
	 */
	private void startPoll() throws Exception {
		
		DirectoryPoller poller = new DirectoryPoller();
		//poll interval
		poller.setPollInterval(pollIntervalMs);
		//poll manager
		poller.addPollManager(new TxHandler(sitelProcessUrl, terms, licencia, logger));	
		//directorio "tx" de las terminales			
		File tx = new File(
				new StringBuffer(String.valueOf(terms))
					.append(File.separatorChar)
					.append("tx").toString());
		// Polling refuses to start unless terms/tx already exists.
		if (!tx.exists()) {
			throw new Exception(new StringBuffer("Directorio invalido. No existe tx: ").append(tx.getAbsolutePath()).toString());
		} 		
		poller.addDirectory(tx);
		FilenameFilter filter = new FilenameFilter() {
		     public boolean accept(File dir, String name) {
		     	// With the default prefix "term", a file named "term01" is accepted and "x.tmp" is
		     	// ignored.
		     	return name.startsWith(termsPrefix);
		     }
		};
		poller.setFilter(filter);
		poller.start();
		logger.debug(
				new StringBuffer("polling started on: ")
					.append(tx.getAbsolutePath())
					.toString());
	}
}
