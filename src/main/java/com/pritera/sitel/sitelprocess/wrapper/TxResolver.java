/*
 * Runs one terminal transaction on its own thread. It clears download, obtains the SitelProcess
 * service stub, optionally rewrites the license in upload/_svl.0, and packs the upload files into
 * one XML document sent as tx.xml. It then calls send, unpacks the returned XML into download, and
 * writes estado.rsp with the result code. writeEstadoRsp also deletes the lock that TxHandler
 * created, and each outcome of run reaches it, with code 5 for any failure.
 */
package com.pritera.sitel.sitelprocess.wrapper;

import com.pritera.componentes.template.util.FileUtil;
import com.pritera.componentes.template.util.NodeUtil;
import com.pritera.sitel.sitelprocess.SitelProcess;
import com.pritera.sitel.sitelprocess.SitelProcessServiceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
  * por cada terminal que llena el directorio tx,
  * se procesarán los archivos contra el sitel
  * 
 */
public class TxResolver extends Thread {

	private Logger logger;
	private TxHandler handler;
	private String termDir;
	
	/**
	 * Name under which the packed upload XML is sent to the service.
	 */
	private static final String FILE_NAME = "tx.xml";
	
	public TxResolver(
			String termDir,
			TxHandler handler) {
		
		this.logger = handler.logger;
		this.handler = handler;
		this.termDir = termDir; 
	}		
		
	/**	 
	 * envia los archivos de la terminal contra
	 * el SitelProcess (service)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {		
		
		String upload = new StringBuffer(termDir)
					.append(File.separatorChar)
					.append("upload")
					.toString();
					
		String download = new StringBuffer(termDir)
					.append(File.separatorChar)
					.append("download")
					.toString();					

		//limpiamos el directorio de download			
		clearDir(download);	
		
		SitelProcess sitel=getSitelProcess();
		// A null stub means the locator failed, so the status is 5, the lock is released, and the
		// upload files are discarded.
		if (sitel == null) {
			//falla en comunicacion
			writeEstadoRsp(5);
			clearDir(upload);
			return;
		}
		
		try {
						
			// Runs before sendFiles so that the rewritten _svl.0 is the one that gets packed and
			// sent.
			if (handler.licencia != null) {
				//actualizamos la licencia de la terminal
				updateSvl();	
			}				
			//enviamos
			sendFiles(sitel, upload);
		
			logger.debug(
							new StringBuffer("enviando tx a: ")
							.append(handler.sitelProcessUrl)
							.toString());
							
			// rval becomes the status written to estado.rsp; 0 means success.
			int rval = sitel.send();
			logger.debug( 
				new StringBuffer("rval para ")
					.append(termDir)					
					.append(" = ")
					.append(rval)
					.toString());
			
			//recibimos
			getFiles(sitel, download);
				
			logger.debug("finalizando tx");
			sitel.terminate();
		
			writeEstadoRsp(rval);
			
			//eliminamos los archivos de la terminal.
			clearDir(upload);
		}
		catch (Exception e) {
			// Any exception in the sequence above records status 5 and discards the upload files.
			writeEstadoRsp(5);
			//eliminamos los archivos de la terminal.
			clearDir(upload);							
			logger.error(e);			
			
			try { 
				sitel.terminate(); 
			} catch (RemoteException e1) {}
		}		
	}
	
	/**
	 * retorna el sitelProcess
	 *   
	 */
	private SitelProcess getSitelProcess() {
		
		//SitelProcess
		SitelProcessServiceLocator locator = 
			new SitelProcessServiceLocator();
		// Keeps the HTTP session on this stub, so the putMultipleFile, send and getMultipleFile
		// calls reach the service as one session.
		locator.setMaintainSession(true);
			
		SitelProcess sitel = null;		
		
		try {
			// Any exception here, such as a malformed URL, is logged and the method returns null.
			sitel = locator.getSitelProcess(new URL(handler.sitelProcessUrl));				
		} catch (Exception e) {
			logger.error(
					new StringBuffer("Error obteniendo sitelProcess: ")
						.append(e.getMessage())	
						.toString());
		}
		
		return sitel;
	}
		
	/*
	 * genera el documentXML con los archivos y lo envia
	 */
	private void sendFiles(SitelProcess sitel, String upload) throws Exception {
						
		//generamos el XML con los documentos				
		DocumentBuilder builder = 
					DocumentBuilderFactory
						.newInstance()
						.newDocumentBuilder();
		
		Document document = builder.newDocument();
		Element root = document.createElement("root");
		//obtenemos la lista de archivos en upload
		//y armamos el documentXML
		String[] list = FileUtil.getFilesFrom(upload);		
		Element node;
		Node data;
		File f;		
		String s;		
		String contents;
		
		// Each file becomes an element named after the file, holding its text: upload/_svl.0 gives
		// <_svl.0>contents</_svl.0>. A file name that is not a legal XML name makes createElement
		// throw.
		for (int i=0; i<list.length;i++) {
			
			s = new StringBuffer(upload)
					.append(File.separatorChar)
					.append(list[i])
					.toString();
			
			f = new File(s);			
			// Empty files and entries that are not regular files are left in place; run clears
			// them later.
			if (!f.isFile() || f.length() <= 0L) {
				logger.warn(
						new StringBuffer("Ignorando: ")
							.append(f.getAbsolutePath())
							.toString());
			}
			else {						
				node = document.createElement(list[i]);
				root.appendChild(node);
				data = document.createTextNode(list[i]);
				
				byte[] b = FileUtil.getBytesFrom(f.getAbsolutePath());
				// Bytes are decoded with the platform default charset before the character
				// replacements below.
				contents = new String(b);
				//cambiamos '%' por '0' (cero)
				contents = contents.replace('%','0');
				//cambiamos '&' por ' ' (espacio en blanco);
				contents = contents.replace('&',' ');
				//cambiamos "ñ" por '0'
				contents = contents.replace('ñ','0');
				//cambiamos "¿" por '0'
				contents = contents.replace('¿','0');
				//cambiamos "¡" por ' ' (espacio en blanco)
				contents = contents.replace('¡',' ');
				//cambiamos '?' por 0
				contents = contents.replace('?','0');
				data.setNodeValue(contents);
				node.appendChild(data);
				
				logger.debug(
						new StringBuffer("agregando archivo al documento xml: ")
							.append(f.getAbsolutePath())
							.toString());
				//eliminamos el archivo
				logger.debug(
						new StringBuffer("eliminando archivo: ")
							.append(s)
							.toString());
				// Each file is deleted as soon as its contents are in the document.
				f.delete();
			}
		}
		
		//conversion del documentXML a String  
	
		logger.debug(
				new StringBuffer("enviando archivo: ")
					.append(FILE_NAME)
					.toString());
		
		Transformer tf = TransformerFactory.newInstance().newTransformer();		
		StringWriter writer = new StringWriter();
		// Only the root element is serialized, not the whole document node.
		tf.transform(new DOMSource(root),
					new StreamResult(writer));
		
		//enviamos el archivo tx.xml al sitel
		sitel.putMultipleFile(FILE_NAME, false, writer.toString().getBytes());
	}
	
	/**
	 * recibe el xml con los archivos desde sitelProcess
	 * y genera los archivos en el directorio download
	 */
	private void getFiles(SitelProcess sitel, String download) throws Exception {
		
		// The reply is expected to be XML with a "root" element whose children stand for files.
		byte[] array = sitel.getMultipleFile(false);		
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// sin entidades externas en el xml recibido
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(
						new InputSource(
							new StringReader(
								new String(array))));
		
		Node root = NodeUtil.getNodeByName("root", document);
		NodeList list = root.getChildNodes();
		Node node;
		BufferedWriter writer;
		String fileName;				
		String data;
		
		// Each child of root is written to download/<child name>, with the child's value as the
		// content.
		for (int i=0; i < list.getLength(); i++) {
			node = list.item(i);
			fileName = new StringBuffer(download)
								.append(File.separatorChar)
								.append(node.getNodeName())
								.toString();
			// FileWriter replaces any existing file of that name.
			writer = new BufferedWriter(								
								new FileWriter(fileName));
			
			//recuperamos la tag de archivo
			data = NodeUtil.getNodeValue(node);
			if (data != null) {
				writer.write(data);
			}
			writer.close();
			
			logger.debug(
			 new StringBuffer("archivo creado: ")
				.append(fileName)
				.toString());
		}
	}	
		
	/*
	 * actualiza el archivo _svl.0 para trabajar
	 * con una nueva licencia
	 */
	private void updateSvl() throws Exception {

		if (handler.licencia != null) {
			
			logger.debug("actualizando _svl.0");
			
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase("_svl.0");
				}
			};
												
			String upload = new StringBuffer(termDir)
					.append(File.separatorChar)
					.append("upload")
					.toString();					
							
			// The name match ignores case, and the rewrite happens only when exactly one match
			// exists.
			File[] file = new File(upload).listFiles(filter);
			if (file.length == 1) {
				BufferedReader reader = new BufferedReader(
												new FileReader(file[0]));
								
				String svl = reader.readLine();
				reader.close();
				
				logger.debug(
						new StringBuffer("_svl.0: ")
							.append(svl)
							.toString());
				
				// Only the first line is read. A line of 8 to 11 characters keeps its first 8
				// characters and gets the license appended: "12345678AB" with licencia "XY"
				// becomes "12345678XY". Any other length leaves the file unchanged.
				if (svl.length() >= 8 && svl.length() < 12) {
					svl = new StringBuffer()
								.append(svl.substring(0,8))
								.append(handler.licencia)
								.toString();

					BufferedWriter writer = new BufferedWriter(
													new FileWriter(file[0]));
					// The whole file is replaced by this single line.
					writer.write(svl);
					writer.close();
										
					logger.debug(
							new StringBuffer("modificando _svl.0: ")
								.append(svl)
								.toString());
				}				
			}	
		}					
	}
		
	/**
	 * escribe el archivo estado.rsp en la 
	 * terminal
	 */
	private void writeEstadoRsp(int rval) {

		// Builds the status text: 0 gives "0:Operacion OK", and any other value, such as 5, gives
		// "5:Error de comunicacion".
		String s = new StringBuffer(String.valueOf(rval))
					.append(":")
					.append(rval == 0 ? "Operacion OK" : "Error de comunicacion")
					.toString();
		
		logger.debug(
				new StringBuffer("escribiendo estado.rsp para: ")
					.append(termDir)
					.append(" [")
					.append(s)
					.append("]")
					.toString());
		
		try {					
			String estadoRsp = 
					new StringBuffer(termDir)
						.append(File.separatorChar)
						.append("estado.rsp")
						.toString();	
					
			FileWriter fw = new FileWriter(estadoRsp);
			fw.write(s);
			fw.close();
		}
		catch (Exception e) {
			logger.error(
					new StringBuffer("error generando estado.rsp: ")
						.append(termDir)
						.toString());
					logger.error(e.getMessage());
		}
		
		// The lock is deleted even when writing estado.rsp failed, so the terminal can accept a
		// new tx.
		String lockFile = new StringBuffer(termDir)
						.append(File.separatorChar)
						.append(TxHandler.WRAPPER_LCK)
						.toString();
				
		File lock = new File(lockFile);
		lock.delete();		 
		logger.info(
				new StringBuffer("lock eliminado: ")
					.append(lockFile)
					.toString());			
	}
	
	/* limpia un directorio */	
	private void clearDir(String path) {
		
	logger.debug(
			new StringBuffer("eliminando archivos de: ")
				.append(path)
				.toString());
				
	File dir = new File(path);
	if (!dir.exists()) {		
		return;
	}
	
	File[] file = dir.listFiles();
	// listFiles returns null on an I/O error, so there is nothing to delete; non-empty
	// subdirectories survive File.delete.
	if (file == null) {		
		return;
	}
	
	for (int i=0;i < file.length; i++) {
		file[i].delete();
	}
}
}
