package eu.solvilia.emi.data;

import de.fzj.solvilia.xnjs.ems.ExecutionException;
import de.fzj.solvilia.xnjs.io.ChangeACL;
import de.fzj.solvilia.xnjs.io.ChangePermissions;
import de.fzj.solvilia.xnjs.io.FileFilter;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;
import de.fzj.solvilia.xnjs.io.Permissions;
import de.fzj.solvilia.xnjs.io.XnjsFile;
import de.fzj.solvilia.xnjs.io.XnjsFileImpl;
import de.fzj.solvilia.xnjs.io.XnjsFileWithACL;
import de.fzj.solvilia.xnjs.io.XnjsStorageInfo;

import eu.solvilia.security.Client;

import fr.maatg.glite.dm.CNSConnector;
import fr.maatg.glite.dm.connection.ReceiveException;
import fr.maatg.glite.dm.ns.CNSConnection;
import fr.maatg.glite.dm.ns.CNSFileReaddir;
import fr.maatg.glite.dm.ns.CNSReplica;
import fr.maatg.glite.dm.ns.CNSStatusesException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.globus.gsi.CredentialException;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage adapter backed by an LFC file catalogue
 */
public class LFCStorageAdapter implements IStorageAdapter
{

	private final Client client;

	/**
	 * Set by sessionStart and released by sessionEnd; each operation replaces these values.
	 */
	private CNSConnector lfcConnector = null;

	private CNSConnection lfcConnection = null;

	private ExtendedGSSCredential credential = null;

	private final int lfcPort;

	private final String lfcHost;

	/**
	 * Used only when the client carries no "Proxy" extra attribute.
	 */
	private String savedProxy = null;

	/**
	 * Prefix added to any path that does not already start with it; setStorageRoot changes it for
	 * later calls.
	 */
	private String storageRoot = "/";

	private static Logger logger = LoggerFactory.getLogger(LFCStorageAdapter.class);

	/**
	 * With this constructor, sessionStart needs the client's own proxy, or it throws.
	 */
	public LFCStorageAdapter(Client client, String lfcHost, int lfcPort)
	{
		this.client = client;
		this.lfcHost = lfcHost;
		this.lfcPort = lfcPort;
		
		
	}

	public LFCStorageAdapter(Client client, String lfcHost, int lfcPort, String savedProxy)
	{
		this(client, lfcHost, lfcPort);
		this.savedProxy = savedProxy;
	}

	// Opens a connection to the LFC using the available proxy credential
	public void sessionStart(String lfcHost, int lfcPort) throws ExecutionException
	{
		// The client's current proxy takes precedence over the saved one.
		String proxy = (String) client.getExtraAttributes().get("Proxy");

		if (proxy == null)
		{
			if (savedProxy != null)
				proxy = savedProxy;
			else
				throw new ExecutionException("No proxy cert available! Can't execute LFC");
		}

		try
		{
			// The proxy string is read as an X509 credential from its bytes in the platform
			// charset; parse failures surface as ExecutionException.
			credential = new GlobusGSSCredentialImpl(new X509Credential(
					new ByteArrayInputStream(proxy.getBytes())), ExtendedGSSCredential.INITIATE_AND_ACCEPT);

		} catch (GSSException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (CredentialException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		}

		try
		{
			// The connector is built with the credential, and a fresh connection is opened for
			// this session.
			lfcConnector = CNSConnector.getInstance(lfcHost, lfcPort, null, credential);
			lfcConnection = lfcConnector.getNewConnection();
		} catch (ReceiveException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (IOException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		}
	}

	/**
	 * Closes the connection, then disposes the credential; failures are only logged, so closing
	 * never replaces an operation's own result or exception.
	 */
	public void sessionEnd()
	{
		try
		{
			lfcConnection.close();
		} catch (IOException ex)
		{
			logger.error("", ex);
		}

		try
		{
			credential.dispose();
		} catch (GSSException ex)
		{
			logger.error("", ex);
		}
	}

	

	
	public XnjsFile[] ls(String base, int offset, int limit, boolean filter) throws ExecutionException
	{
		logger.debug("offset: " + offset + ", limit: " + limit
				+ ", filter: " + filter);
		return ls(base);
	}

	public XnjsFile[] ls(String lfn) throws ExecutionException
	{
		// For example, with root "/" the path "data/x" becomes "/data/x", while "/data/x" is left
		// unchanged.
		if (! lfn.startsWith(storageRoot))
				lfn = storageRoot + lfn;
		
		logger.debug("ls " + lfn);

		sessionStart(lfcHost, lfcPort);

		Collection<CNSFileReaddir> coll = null;

		try
		{
			coll = lfcConnector.list(lfn, false);
		} catch (IOException ex)
		{
			logger.error("ls failed", ex);
			throw new ExecutionException(ex);
		} catch (ReceiveException ex)
		{
			logger.error("ls failed" , ex);
			throw new ExecutionException(ex);
		} finally
		{
			// The session closes before conversion; the loop below uses only the returned
			// collection.
			sessionEnd();
		}

		XnjsFileImpl[] xnjsFiles = new XnjsFileImpl[coll.size()];
		Iterator<CNSFileReaddir> it = coll.iterator();
		CNSFileReaddir cnsFile;
		for (int i = 0; it.hasNext(); i++)
		{
			xnjsFiles[i] = new XnjsFileImpl();
			cnsFile = it.next();
			xnjsFiles[i].setPath(cnsFile.getPath());
			xnjsFiles[i].setSize(cnsFile.getFileSize());
			xnjsFiles[i].setDirectory(cnsFile.isDirectory());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cnsFile.lastAccessTime());
			xnjsFiles[i].setLastModified(cal);
			
			 
			{
				// Each octal bit pair maps to one character; for example, mode 0754 yields
				// "rwxr-xr--".
				short mode = cnsFile.getFileMode();
				String unixPermissions = "";
				unixPermissions += (mode & 0400) > 0 ? "r" : "-";
				unixPermissions += (mode & 0200) > 0 ? "w" : "-";
				unixPermissions += (mode & 0100) > 0 ? "x" : "-";
				unixPermissions += (mode & 0040) > 0 ? "r" : "-";
				unixPermissions += (mode & 0020) > 0 ? "w" : "-";
				unixPermissions += (mode & 0010) > 0 ? "x" : "-";
				unixPermissions += (mode & 0004) > 0 ? "r" : "-";
				unixPermissions += (mode & 0002) > 0 ? "w" : "-";
				unixPermissions += (mode & 0001) > 0 ? "x" : "-";
				
				
				xnjsFiles[i].setUNIXPermissions(unixPermissions);
				
				// Only the owner bits feed Permissions; with 0754, all three flags are true.
				Permissions permissions = new Permissions();
				permissions.setReadable((mode & 0400) > 0);
				permissions.setWritable((mode & 0200) > 0);
				permissions.setExecutable((mode & 0100) > 0);

				
				xnjsFiles[i].setPermissions(permissions);
			}
		}
		
		return xnjsFiles;
	}

	public void mkdir(String lfn) throws ExecutionException
	{
		if (! lfn.startsWith(storageRoot))
				lfn = storageRoot + lfn;

		// The catalogue root is never created; an empty path also lands here, since "" becomes
		// "/".
		if ("/".equals(lfn))
			return;
		logger.debug("mkdir " + lfn);

		sessionStart(lfcHost, lfcPort);

		try
		{
			// 0775 grants read, write and search to owner and group, and read and search to
			// others.
			lfcConnector.mkdir(lfn, 0775);
		} catch (IOException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (ReceiveException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} finally
		{
			sessionEnd();
		}
	}

	public void cp(String source, String target) throws ExecutionException
	{
		throw new ExecutionException("lfc copy not implemented");
	}

	
	public void rename(String source, String target) throws ExecutionException
	{
		// Both ends are normalised separately, so each may be given relative to the root.
		if (! source.startsWith(storageRoot))
			source = storageRoot + source;
		
		if (! target.startsWith(storageRoot))
			target = storageRoot + target;
		
		logger.debug("rename " + source + " " + target);
		
		sessionStart(lfcHost, lfcPort);

		try
		{
			lfcConnector.rename(source, target);
			
		} catch (IOException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (ReceiveException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} finally
		{
			sessionEnd();
		}
	}

	
	public void rmdir(String lfn) throws ExecutionException
	{
		if (! lfn.startsWith(storageRoot))
			lfn = storageRoot + lfn;
		// As in mkdir, a request on the root itself returns without contacting the catalogue.
		if ("/".equals(lfn))
			return;
		
		logger.debug("rmdir " + lfn);

		sessionStart(lfcHost, lfcPort);

		try
		{
			lfcConnector.deleteDir(lfn);
		} catch (IOException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (ReceiveException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} finally
		{
			sessionEnd();
		}
	}

	
	public void rm(String lfn) throws ExecutionException
	{
		if (! lfn.startsWith(storageRoot))
			lfn = storageRoot + lfn;
		
		logger.debug("rm " + lfn);

		sessionStart(lfcHost, lfcPort);

		// deleteFilesByName takes an array, so the single name is wrapped.
		String[] lfns = new String[1];
		lfns[0] = lfn;

		try
		{
			lfcConnector.deleteFilesByName(lfns, true);
		} catch (IOException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (ReceiveException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} catch (CNSStatusesException ex)
		{
			logger.error("", ex);
			throw new ExecutionException(ex);
		} finally
		{
			sessionEnd();
		}
	}

	public InputStream getInputStream(String lfn) throws ExecutionException {
		
		if (! lfn.startsWith(storageRoot))
			lfn = storageRoot + lfn;
		
		InputStream in = null;
		logger.debug("getInputStream " + lfn);

		sessionStart(lfcHost, lfcPort);

		Collection<CNSReplica> coll = null;

		try {
			// The session is closed before any replica is opened; SRM reads do not use this
			// catalogue connection.
			coll = lfcConnector.listReplicas(lfn, null);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new ExecutionException(ex);
		} catch (ReceiveException ex) {
			ex.printStackTrace();
			throw new ExecutionException(ex);
		} finally {
			sessionEnd();
		}

		Iterator<CNSReplica> it = coll.iterator();
		Exception lastException = null;

		while (it.hasNext()) {
			CNSReplica replica = it.next();

			if (replica.getSfn().startsWith("srm://")) {
				try {
					in=SRMStorageAdapter.getInputStream(client, replica.getSfn());
					break;
				} catch (ExecutionException e) {
					logger.error("fc get: get replica failed", e);
					in = null;
					lastException = e;
				}
			}
		}
		if(in == null)
		{
			if (lastException != null)
			{
				throw new ExecutionException("get lfc replica failed: get srm file failed", lastException);
			}
			throw new ExecutionException("get lfc replica failed: no srm replica available");
		}
		return in;
	}

	
	public void chmod(String file, Permissions perm) throws ExecutionException
	{
		throw new ExecutionException("lfc chmod not implemented");
	}

	
	public XnjsFile[] find(String base, FileFilter options, int offset, int limit) throws ExecutionException
	{
		throw new ExecutionException("lfc find not implemented");
	}

	
	public XnjsStorageInfo getAvailableDiskSpace(String path)
	{
		// All three figures are -1, and the catalogue is not queried.
		XnjsStorageInfo info = new XnjsStorageInfo();
		info.setFreeSpace(-1);
		info.setTotalSpace(-1);
		info.setUsableSpace(-1);
		return info;
	}

	
	public String getFileSeparator() throws ExecutionException
	{
		return "/";
	}

	
	public String getFileSystemIdentifier()
	{
		// The host name serves as the identifier, so adapters for the same host report the same
		// value.
		return lfcHost;
	}

	
	public OutputStream getOutputStream(String resource) throws ExecutionException
	{
		throw new ExecutionException("lfc put not supported");
	}

	
	public OutputStream getOutputStream(String resource, boolean append) throws ExecutionException
	{
		throw new ExecutionException("lfc put not supported");
	}

	
	public void chgrp(String file, String group, boolean recursive)
			throws ExecutionException {
		throw new ExecutionException("not implemented yet");
		
	}

	
	public void chmod2(String file, ChangePermissions[] changes,
			boolean recursive) throws ExecutionException {
		throw new ExecutionException("not implemented yet");
	}

	
	public String getStorageRoot() {
		return storageRoot;
	}

	
	public boolean isACLSupported(String path) throws ExecutionException {
		return false;
	}

	
	public void setStorageRoot(String root) {
		this.storageRoot = root;
	}

	
	public void setUmask(String umask) {
	}

	
	public void setfacl(String file, boolean recursive, ChangeACL[] acls,
			boolean inherit) throws ExecutionException {
		throw new ExecutionException("not implemented yet");
	}

	
	public XnjsFileWithACL getProperties(String path) throws ExecutionException {
		logger.debug("getProperties "+path);
		return new XnjsFileImpl();
	}

	
	public String getUmask() {
		return "77";
	}

}
