package com.pritera.sitel.sitelprocess;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/**
 * service locator de jSitelProcess: entrega el cliente Axis
 * del web service para una URL
 */
public class SitelProcessServiceLocator extends Service {

	public SitelProcess getSitelProcess(URL url) throws ServiceException {
		return new SitelProcessBindingStub(url, this);
	}
}
