/*
 * Receives each batch of files the poller finds in tx and treats each file's name as a terminal
 * subdirectory of baseDir. A lock file _wrapper.lck in that terminal directory marks a transaction
 * in progress. If the lock exists, the request is dropped; otherwise the lock is created and a
 * TxResolver thread is started, and that thread deletes the lock when it finishes. The tx file is
 * deleted in both cases. TxResolver reads the package-visible fields logger, licencia and
 * sitelProcessUrl directly.
 */
package com.pritera.sitel.sitelprocess.wrapper;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.sadun.util.polling.BasePollManager;
import org.sadun.util.polling.FileSetFoundEvent;

/**	 
 * objeto que recibe las notificaciones de los archivos nuevos
 * a procesar
 * 
 * crea un TxResolver que interactua con el SitelProcess
 * 
 */
public class TxHandler extends BasePollManager  {

	String sitelProcessUrl;
	String baseDir;
	String licencia;
	Logger logger;
	
	/**
	 * Lock name shared with TxResolver, which deletes this file in writeEstadoRsp.
	 */
	public static final String WRAPPER_LCK = "_wrapper.lck";	
	
	public TxHandler(
		String sitelProcessUrl, 
		String baseDir, 
		String licencia, 
		Logger logger) throws Exception {
	
		if (logger == null) throw new Exception("logger invalido");
		this.logger = logger;
		// A null URL falls back to a fixed local endpoint.
		if (sitelProcessUrl == null) sitelProcessUrl="http://localhost:8080/jSitelProcess/services/SitelProcess"; 
		this.sitelProcessUrl = sitelProcessUrl;
		this.baseDir = baseDir;
		if (baseDir == null) throw new Exception("directorio de las terminales invalido");
		this.licencia = licencia;
	}
			
	/**
	 * @see org.sadun.util.polling.PollManager#fileSetFound(FileSetFoundEvent)
	 */
	public void fileSetFound(FileSetFoundEvent e) {
		
		File[] files = e.getFiles();

		for (int i=0;i < files.length;i++) {
			
			// Skips files that disappeared after the poll. For baseDir "/terms" and a tx file
			// "term01", termDir becomes "/terms/term01".
			if (files[i].exists()) {
				//directorio de la terminal
				String termDir =  
						new StringBuffer(baseDir)
							.append(File.separatorChar)
							.append(files[i].getName()).toString();

				logger.debug(
					new StringBuffer("tx encontrada en: ")
						.append(termDir)
						.toString());														

				//creamos el lock en la terminal
				String lock = new StringBuffer(termDir)
								.append(File.separatorChar)
								.append(WRAPPER_LCK).toString();
		
				File f = new File(lock);
				// A second request for a busy terminal is discarded, not queued.
				if (f.exists()) {
					logger.warn(
						new StringBuffer("ya existe una tx en progreso en esta terminal: ")
							.append(termDir)
							.toString());
						
					//eliminamos la tx ya que no se procesara
					files[i].delete();							
				}
				else {
					try {						
						//lock				
						f.createNewFile();	
						//ok, tx en progreso
						logger.info(new StringBuffer("lock creado: ").append(lock).toString());
						
					} catch (IOException ex) {
						// A failed lock creation is only logged; the resolver below still starts
						// for this terminal.
						logger.error(
								new StringBuffer("Error creando ")
										.append(WRAPPER_LCK)
										.append(": ")
										.append(ex.getMessage())
										.toString());							
					}
					
					// Each transaction runs on its own thread, so this loop does not wait for the
					// remote service.
					TxResolver tx = new TxResolver(
							termDir,
							this);
					tx.start();
					logger.debug(
						new StringBuffer("thread creado e iniciado para: ")
							.append(termDir)
							.toString());
		
					//eliminamos el archivo tx.						
					files[i].delete();
					logger.debug(
							new StringBuffer("eliminando archivo tx: ")
									.append(files[i].getAbsolutePath())
									.toString());												
				}				
			}
		}
	}
	
}
