/*
 * Calls the jSitelProcess SOAP operations through Axis. Every public method gets a fresh Call from
 * createCall, which sets the fixed URL, the operation name in the urn:SitelProcess namespace and
 * the return type. The method then adds its IN parameters in order and invokes with positional
 * arguments that match them. All calls come from the one Service passed to the constructor, so any
 * session that Service keeps spans the whole sequence of operations.
 */
package com.pritera.sitel.sitelprocess;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * cliente Axis de SitelProcess (RPC, una operacion por metodo);
 * todas las llamadas salen del mismo Service, que mantiene la sesion
 */
public class SitelProcessBindingStub implements SitelProcess {

	public static final String NAMESPACE = "urn:SitelProcess";

	private URL url;
	private Service service;

	public SitelProcessBindingStub(URL url, Service service) {
		this.url = url;
		this.service = service;
	}

	public void putMultipleFile(String fileName, boolean compress, byte[] data) throws RemoteException {
		Call call = createCall("putMultipleFile", XMLType.AXIS_VOID);
		call.addParameter("fileName", XMLType.XSD_STRING, ParameterMode.IN);
		call.addParameter("compress", XMLType.XSD_BOOLEAN, ParameterMode.IN);
		call.addParameter("data", XMLType.XSD_BASE64, ParameterMode.IN);
		// The boolean is boxed because invoke takes Object arguments, and the byte array travels
		// as xsd:base64.
		call.invoke(new Object[] {fileName, Boolean.valueOf(compress), data});
	}

	public int send() throws RemoteException {
		return ((Integer) createCall("send", XMLType.XSD_INT).invoke(new Object[0])).intValue();
	}

	public byte[] getMultipleFile(boolean compress) throws RemoteException {
		Call call = createCall("getMultipleFile", XMLType.XSD_BASE64);
		call.addParameter("compress", XMLType.XSD_BOOLEAN, ParameterMode.IN);
		return (byte[]) call.invoke(new Object[] {Boolean.valueOf(compress)});
	}

	public void terminate() throws RemoteException {
		createCall("terminate", XMLType.AXIS_VOID).invoke(new Object[0]);
	}

	private Call createCall(String operation, QName returnType) throws RemoteException {
		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(url);
			call.setOperationName(new QName(NAMESPACE, operation));
			call.setReturnType(returnType);
			return call;
		} catch (ServiceException e) {
			// ServiceException is wrapped so that every operation keeps the RemoteException-only
			// contract of SitelProcess.
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
