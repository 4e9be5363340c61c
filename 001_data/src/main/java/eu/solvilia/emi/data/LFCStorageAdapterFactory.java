/*
 * Creates an LFCStorageAdapter on each call, combining host, port and optional saved proxy fixed
 * at construction with the client taken from the parent resource. A null proxy yields adapters
 * that rely only on the client's own "Proxy" attribute.
 */
package eu.solvilia.emi.data;

import de.fzj.solvilia.uas.impl.UASWSResourceImpl;
import de.fzj.solvilia.uas.xnjs.StorageAdapterFactory;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;

import eu.solvilia.security.Client;

import java.io.IOException;

public class LFCStorageAdapterFactory implements StorageAdapterFactory
{
	private static final long serialVersionUID = 1L;

	private final String lfcHost;

	private final int lfcPort;

	private final String savedProxy;

	/**
	 * Delegates with a null proxy.
	 */
	public LFCStorageAdapterFactory(String lfcHost, int lfcPort) {
		this(lfcHost, lfcPort, null);
		
	}
	
	public LFCStorageAdapterFactory(String lfcHost, int lfcPort, String savedProxy)
	{
		super();
		this.lfcHost = lfcHost;
		this.lfcPort = lfcPort;
		this.savedProxy = savedProxy;
	}

	public IStorageAdapter createStorageAdapter(UASWSResourceImpl parent)
	throws IOException
	{

		// The client comes from the parent on each call, while the connection settings stay fixed.
		Client client = parent.getClient();


		if (savedProxy == null) {
			return new LFCStorageAdapter(client, lfcHost, lfcPort);
		} else {
			return new LFCStorageAdapter(client, lfcHost, lfcPort,
					savedProxy);
		}
	}

}
