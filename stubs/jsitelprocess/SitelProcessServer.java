/*
 * Stand-in for the jSitelProcess server, a separate program that is not part of this project
 * and that no registry serves. Axis 1.4's SimpleAxisServer serves SitelProcessService over SOAP
 * on the loopback address, at http://localhost:PORT/jSitelProcess/services/SitelProcess: the
 * request is dispatched by the body namespace, and each client session (cookie) has its own
 * service object. Start: java jsitelprocess.SitelProcessServer PORT
 */
package jsitelprocess;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class SitelProcessServer {

	public static void main(String[] args) throws Exception {
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(SitelProcessServer.class.getResourceAsStream("server-config.wsdd")));
		server.setServerSocket(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
		server.start(false);
	}
}
