/*
 * Declares the remote contract of the jSitelProcess web service: four operations, each able to
 * fail with RemoteException, implemented here by SitelProcessBindingStub.
 */
package com.pritera.sitel.sitelprocess;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * interfaz JAX-RPC del web service jSitelProcess
 */
public interface SitelProcess extends Remote {

	public void putMultipleFile(String fileName, boolean compress, byte[] data) throws RemoteException;

	public int send() throws RemoteException;

	public byte[] getMultipleFile(boolean compress) throws RemoteException;

	public void terminate() throws RemoteException;
}
