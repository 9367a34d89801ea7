/*
 * Runs SitelProcessWrapper.main end to end against a SOAP server on a loopback port. Each test
 * writes config.xml into a temporary folder and builds terminal folders with upload and download
 * subfolders. It then drops an empty file named after the terminal into terms/tx and waits for
 * that terminal's estado.rsp. The helpers poll the filesystem because the results appear after
 * main has returned.
 */
package com.pritera.sitel.sitelprocess.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import jsitelprocess.SitelProcessServer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job through SitelProcessWrapper.main, against the jSitelProcess stand-in on loopback. */
public class SitelProcessWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests and set once in startServer before any test runs.
	 */
	private static String serverUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		int port = freePort();
		SitelProcessServer.main(new String[] {String.valueOf(port)});
		serverUrl = "http://localhost:" + port + "/jSitelProcess/services/SitelProcess";
	}

	@Test
	public void startsWithSeparateConfigArgumentAndPolls() throws Exception {
		// The path follows -c as a separate argument here, while the other tests write -c<path>,
		// so both forms are exercised.
		SitelProcessWrapper.main(new String[] {"-c", config("", sitelProcess())});
		terminal("term01");
		assertEquals("0:Operacion OK", transact("term01"));
	}

	@Test
	public void badArgumentsAndConfigurationsStop() throws Exception {
		assertFails("Parametros invalidos", "-x");
		assertFails("Parametro invalido", "-c");
		String config = config("", sitelProcess());
		// tx is deleted first because File.delete cannot remove a non-empty directory, and terms
		// holds only tx.
		new File(tmp.getRoot(), "terms/tx").delete();
		assertFails("Directorio invalido. No existe tx", "-c" + config);
		new File(tmp.getRoot(), "terms").delete();
		assertFails("Directorio terminales invalido", "-c" + config);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to check the printed message and is restored in finally so
		// that later tests print normally.
		System.setOut(new PrintStream(printed));
		try {
			assertFails("sitelProcess", "-c" + config("", ""));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Archivo de configuracion invalido"));
	}

	@Test
	public void proxySectionSetsJvmProxyWithDecryptedPassword() throws Exception {
		// The test expects the passwd, marked encrypted, to reach http.proxyPassword as the
		// decrypted value secreto.
		String proxy = "<proxy><host>proxy.local</host><port>3128</port><user>usr</user>"
				+ "<passwd>c2VjcmV0bw==</passwd><encrypted>true</encrypted></proxy>";
		String[] keys = {"http.proxySet", "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"};
		try {
			SitelProcessWrapper.main(new String[] {"-c" + config("", sitelProcess() + proxy)});
			assertEquals("proxy.local", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertEquals("usr", System.getProperty("http.proxyUser"));
			assertEquals("secreto", System.getProperty("http.proxyPassword"));
		} finally {
			// System properties are JVM-wide, so they are cleared even on failure to keep other
			// tests off the proxy.
			for (String key : keys) System.clearProperty(key);
		}
	}

	@Test
	public void transactionsOfTwoTerminalsComeBackInDownload() throws Exception {
		SitelProcessWrapper.main(new String[] {"-c" + config("", sitelProcess())});
		terminal("term01", "A.DAT", "uno % & ? dos\n", "B.DAT", "tres\n");
		terminal("term02", "C.DAT", "cuatro\n");
		assertEquals("0:Operacion OK", transact("term01"));
		assertEquals("0:Operacion OK", transact("term02"));

		// Per the expected text, % comes back as 0, & as a space and ? as 0, so "uno % & ? dos"
		// turns into "uno 0   0 dos".
		assertEquals("uno 0   0 dos\n", read("term01/download/A.DAT"));
		assertEquals("tres\n", read("term01/download/B.DAT"));
		// Counting the entries checks that each terminal gets back only its own files.
		assertEquals(2, new File(tmp.getRoot(), "terms/term01/download").list().length);
		assertEquals("cuatro\n", read("term02/download/C.DAT"));
		assertEquals(1, new File(tmp.getRoot(), "terms/term02/download").list().length);
		for (String term : new String[] {"term01", "term02"}) {
			assertEquals(0, new File(tmp.getRoot(), "terms/" + term + "/upload").list().length);
			// After estado.rsp appears, the lock and the drop file may still be removed later, so
			// these checks wait instead of asserting at once.
			waitFor(new File(tmp.getRoot(), "terms/" + term + "/" + TxHandler.WRAPPER_LCK), false);
			waitFor(new File(tmp.getRoot(), "terms/tx/" + term), false);
		}
	}

	@Test
	public void licenceRewritesSvlOfEightToElevenCharacters() throws Exception {
		SitelProcessWrapper.main(new String[] {"-c" + config("<licencia>XYZ</licencia>", sitelProcess())});
		// With licencia XYZ, a first line of 11 characters keeps its first 8 and ends in XYZ, and
		// the later lines and the newline are dropped. A 12-character line comes back unchanged.
		terminal("term01", "_svl.0", "ABCDEFGH123\nsegunda\n");
		terminal("term02", "_svl.0", "ABCDEFGH1234\n");
		assertEquals("0:Operacion OK", transact("term01"));
		assertEquals("0:Operacion OK", transact("term02"));
		assertEquals("ABCDEFGHXYZ", read("term01/download/_svl.0"));
		assertEquals("ABCDEFGH1234\n", read("term02/download/_svl.0"));
	}

	@Test
	public void busyTerminalDropsTheTx() throws Exception {
		SitelProcessWrapper.main(new String[] {"-c" + config("", sitelProcess())});
		File term = terminal("term01", "A.DAT", "uno\n");
		File lock = new File(term, TxHandler.WRAPPER_LCK);
		// A lock that already exists marks the terminal busy. The drop is consumed, but the lock,
		// the upload file and the missing estado.rsp show that nothing ran, and the 300 ms sleep
		// gives any late run time to show.
		lock.createNewFile();
		waitFor(drop("term01"), false);
		Thread.sleep(300);
		assertTrue(lock.exists());
		assertTrue(new File(term, "upload/A.DAT").exists());
		assertFalse(new File(term, "estado.rsp").exists());
	}

	@Test
	public void serviceDownGivesCommunicationError() throws Exception {
		// A fresh port with no server refuses the connection, and the test expects status 5, a
		// released lock and an emptied upload folder.
		String url = "http://localhost:" + freePort() + "/jSitelProcess/services/SitelProcess";
		SitelProcessWrapper.main(new String[] {"-c" + config("", "<sitelProcess><url>" + url + "</url></sitelProcess>")});
		File term = terminal("term01", "A.DAT", "uno\n");
		assertEquals("5:Error de comunicacion", transact("term01"));
		waitFor(new File(term, TxHandler.WRAPPER_LCK), false);
		assertEquals(0, new File(term, "upload").list().length);
	}

	private String sitelProcess() {
		return "<sitelProcess><url>" + serverUrl + "</url></sitelProcess>";
	}

	/* writes a config whose terms folder (with tx) is in tmp */
	private String config(String terms, String rest) throws Exception {
		File dir = new File(tmp.getRoot(), "terms/tx");
		dir.mkdirs();
		File config = new File(tmp.getRoot(), "config.xml");
		// intervalMs 50 sets the polling pace the waits rely on. The log4j path resolves against
		// the working directory, and terms adds extra elements inside the terms section.
		Files.writeString(config.toPath(), "<jSitelProcessWrapper><log><log4j>"
				+ new File("conf/log4j.properties").getAbsolutePath() + "</log4j></log><terms><dir>"
				+ dir.getParent() + "</dir><intervalMs>50</intervalMs>" + terms + "</terms>" + rest
				+ "</jSitelProcessWrapper>");
		return config.getPath();
	}

	private File terminal(String name, String... files) throws Exception {
		File term = new File(tmp.getRoot(), "terms/" + name);
		new File(term, "upload").mkdirs();
		new File(term, "download").mkdirs();
		// The arguments alternate between name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(new File(term, "upload/" + files[i]).toPath(), files[i + 1]);
		}
		return term;
	}

	private File drop(String name) throws Exception {
		File tx = new File(tmp.getRoot(), "terms/tx/" + name);
		tx.createNewFile();
		return tx;
	}

	private String transact(String name) throws Exception {
		drop(name);
		File estado = new File(tmp.getRoot(), "terms/" + name + "/estado.rsp");
		// If estado.rsp is left over from an earlier call, the wait returns at once with the old
		// answer.
		waitFor(estado, true);
		return read(name + "/estado.rsp");
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(tmp.getRoot(), "terms/" + path).toPath());
	}

	private static void waitFor(File f, boolean exists) throws Exception {
		// The loop gives up after 400 tries of 50 ms, about 20 seconds, and the assert then
		// reports the path.
		for (int i = 0; i < 400 && f.exists() != exists; i++) Thread.sleep(50);
		assertEquals(f.getPath(), exists, f.exists());
	}

	private static void assertFails(String message, String... args) {
		try {
			SitelProcessWrapper.main(args);
			// fail throws AssertionError, which is an Error rather than an Exception, so it
			// escapes the catch and fails the test.
			fail("main should stop");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, and try-with-resources closes the socket so the
		// caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
