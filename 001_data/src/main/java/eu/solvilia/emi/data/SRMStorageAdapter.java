package eu.solvilia.emi.data;

import de.fzj.solvilia.xnjs.ems.ExecutionException;

import eu.solvilia.security.Client;

import java.io.IOException;
import java.io.InputStream;

import srm.SRMServer;

/**
 * Reads files from SRM storage by their srm:// URL
 */
public class SRMStorageAdapter
{
	public static InputStream getInputStream(Client client, String surl) throws ExecutionException
	{
		try
		{
			return SRMServer.get(surl);
		} catch (IOException ex)
		{
			throw new ExecutionException("srm get failed for " + surl, ex);
		}
	}
}
