/*
 * Holds one XNJS engine and one proxy keystore per Kernel, created on the first get(kernel) and
 * cached as a kernel attribute. Construction loads the keystore, which requires a password, and
 * then starts XNJS from the configured file; if either step throws, no helper is cached.
 * Activities are created and started through the XNJS configuration's managers, and an in-memory
 * map from client DN to activity IDs answers checkAccess. Delegated proxies are kept in the
 * keystore under their delegation ID: a key entry is stored first and later replaced by the
 * verified proxy and client certificate chain. Every such change rewrites the keystore file.
 */
package eu.solvilia.emi.es.utils;

import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.wsrflite.security.util.AuthZAttributeStore;
import de.fzj.solvilia.xnjs.Configuration;
import de.fzj.solvilia.xnjs.XNJS;
import de.fzj.solvilia.xnjs.ems.Action;
import de.fzj.solvilia.xnjs.ems.ExecutionContext;
import de.fzj.solvilia.xnjs.ems.ExecutionException;

import eu.emi.es.x2010.x12.activity.SessionDirectoryDocument;
import eu.emi.es.x2010.x12.activity.StageInDirectoryDocument;
import eu.emi.es.x2010.x12.activity.StageOutDirectoryDocument;
import eu.emi.es.x2010.x12.adl.ActivityDescriptionDocument;
import eu.solvilia.emi.es.faults.InternalBaseFault;
import eu.solvilia.emi.es.faults.UnknownDelegationIDException;
import eu.solvilia.security.CertificateUtils;
import eu.solvilia.security.Client;
import eu.solvilia.security.SecurityTokens;
import eu.solvilia.security.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.bouncycastle.openssl.PEMWriter;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingActivityT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ExtensionT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ExtensionsT;

/**
 * Keeps a reference to the XNJS services
 *
 */
public class XNJSHelper {

	private static final Logger logger = Log.getLogger("solvilia.services",XNJSHelper.class);

	private static final String PROXY_KEYSTORE_FILE="proxy.keystore.file";
	private static final String PROXY_KEYSTORE_PASSWORD="proxy.keystore.password";
	private final static String PROXY_KEYSTORE_FILE_DEFAULT = "data/proxy_keystore.jks";
	/**
	 * In-memory JKS store for delegation entries; its monitor guards the methods that read or
	 * change entries and rewrite the file.
	 */
	private final KeyStore proxyKeystore;

	//client DN -> list of activityIDs
	private final HashMap<String, List<String>> activityList = new HashMap<String, List<String>>();

	/**
	 * Assigned once, by initXNJS during construction.
	 */
	private XNJS xnjs;

	private final Kernel kernel;

	/**
	 * Property naming the XNJS config file; the constructor throws IllegalStateException when it
	 * is unset.
	 */
	public static final String CONFIG_FILE="solvilia.emi-es.xnjs.configfile";

	public static final String GRIDFTP_BASEURL="solvilia.emi-es.gridftp.baseurl";

	private XNJSHelper(Kernel kernel) throws Exception{
		this.kernel=kernel;
		// The keystore is loaded before XNJS starts, so a missing password fails construction
		// before any engine is started.
		proxyKeystore=initializeProxyKeystore();
		String config=kernel.getProperty(CONFIG_FILE);
		if(config==null)throw new IllegalStateException("No XNJS config file is defined");
		initXNJS(config);
	}

	private synchronized KeyStore initializeProxyKeystore() throws Exception{
		String proxyKSFile = kernel.getProperty(PROXY_KEYSTORE_FILE,PROXY_KEYSTORE_FILE_DEFAULT);
		String proxyKSPassword = kernel.getProperty(PROXY_KEYSTORE_PASSWORD);
		if(proxyKSPassword==null)throw new IllegalStateException("No proxy keystore password is defined");
		KeyStore ks = KeyStore.getInstance ("JKS");
		// load(null, null) initializes an empty store, so the helper has a usable keystore even
		// when no file exists yet. A KeyStore that was never loaded throws KeyStoreException on
		// use.
		ks.load(null, null);
		File ksFile=new File(proxyKSFile);
		if(ksFile.exists())
			try(FileInputStream fis=new FileInputStream(proxyKSFile)){
				// An existing file is read with the same password. A wrong password makes load
				// throw, which aborts construction.
				ks.load (fis, proxyKSPassword.toCharArray());
			}
		return ks;
	}
	
	/**
	 * If the constructor throws, nothing is cached, so the next call tries again.
	 */
	public static synchronized XNJSHelper get(Kernel kernel) throws Exception{
		XNJSHelper xnjsHelper=(XNJSHelper)kernel.getAttribute(XNJSHelper.class);
		if(xnjsHelper==null){
			xnjsHelper=new XNJSHelper(kernel);
			kernel.setAttribute(XNJSHelper.class, xnjsHelper);
		}
		return xnjsHelper;
	}

	private void initXNJS(String path) throws Exception{
		xnjs=new XNJS(path);
		xnjs.getConfig().registerComponent(kernel);
		xnjs.start();
	}

	public Configuration getConfiguration(){
		return xnjs.getConfig();
	}
	
	public Action createActivity(ActivityDescriptionDocument.ActivityDescription description, Client client) throws ExecutionException{
		ActivityDescriptionDocument add = ActivityDescriptionDocument.Factory.newInstance();
		add.setActivityDescription(description);
		Action a = getConfiguration().makeAction(add);
		// The action is added to the EMS manager on behalf of the client, and the same Action
		// object is returned.
		getConfiguration().getEMSManager().add(a,client);
		return a;
	}
	
	/**
	 * get a list of session directory URLs for the given activity
	 * @param a
	 * @return array of URLs
	 */
	public String[] getSessionDirURLs(Action a){
		return new String[] {
				getGridFTPSessionDirURL(a)
		};
	}
	
	public String getGridFTPSessionDirURL(Action a){
		String gridFTPBaseURL = kernel.getProperty(GRIDFTP_BASEURL,"gsiftp://localhost:2811");
		String uspace = a.getExecutionContext().getWorkingDirectory();
		return gridFTPBaseURL + uspace;
	}
	
	/**
	 * associate the given client with the activity ID
	 * @param client
	 * @param id
	 */
	public void registerActivity(Client client, String id) {
		// The map lock covers the lookup and the insert, so a DN's list is created once. The same
		// ID registered twice is stored twice.
		synchronized (activityList) {
			List<String> ids = activityList.get(client.getDistinguishedName());
			if (ids == null) {
				ids = new ArrayList<String>();
				activityList.put(client.getDistinguishedName(), ids);
			}
			synchronized (ids) {
				ids.add(id);
			}
		}
	}
	
	/**
	 * check if the given client can access the activity ID
	 * @param client
	 * @param activityID
	 * @return true if the activity is registered for the client
	 */
	public boolean checkAccess(Client client, String activityID) {
		synchronized (activityList) {
			List<String> ids = activityList.get(client.getDistinguishedName());
			// A DN seen for the first time is given an empty list as a side effect, and the check
			// then returns false.
			if (ids == null) {
				ids = new ArrayList<String>();
				activityList.put(client.getDistinguishedName(), ids);
			}
			synchronized (ids) {
				return ids.contains(activityID);
			}
		}
	}

	public boolean hasDelegationId(String delegation_id) {
		try {
			// A KeyStoreException is logged and treated as "not present".
			return proxyKeystore.containsAlias(delegation_id);
		} catch (KeyStoreException e) {
			logger.warn("Unable to check proxy keystore for alias " + delegation_id, e);
			return false;
		}
	}

	public void addProxyCertificate(String delegation_id, PrivateKey _privKey, X509Certificate proxy)throws InternalBaseFault {
		synchronized(proxyKeystore){
			try {
				// Replaces any entry under this ID with the key and a one-certificate chain. The
				// keystore password also protects the key.
				proxyKeystore.setKeyEntry(delegation_id, _privKey, kernel.getProperty(PROXY_KEYSTORE_PASSWORD).toCharArray(), 
						new X509Certificate[]{proxy});
				writeProxyKeystore();
			} catch(Exception e){
				// Any failure, including a failed file write after the in-memory entry was set,
				// becomes an InternalBaseFault.
				throw InternalBaseFault.createFault("Unable to associated proxy with existing key entry", 
						0, e.getMessage());
			}
		}
	}


	public X509Certificate getProxyCertificate(String delegation_id) throws UnknownDelegationIDException{
		synchronized(proxyKeystore){
			try {
				// Returns the first certificate of the entry's chain, or null when the alias is
				// unknown.
				return (X509Certificate)proxyKeystore.getCertificate(delegation_id);
			} catch (KeyStoreException e) {
				throw UnknownDelegationIDException.createFault("Keystore not initialized.");
			}
		}
	}
	public ComputingActivityT getActivityInfo(String id, QName[] attributeNames) throws ExecutionException{
		Action a=getConfiguration().getInternalManager().getAction(id);
		// An ID unknown to the internal manager gives null rather than an exception.
		if(a==null)return null;
		ComputingActivityT activityInfo = ComputingActivityT.Factory.newInstance();
		activityInfo.setID(id);
		activityInfo.setName(a.getJobName());
		ExecutionContext ec = a.getExecutionContext();
		activityInfo.setStdOut(ec.getStdout());
		activityInfo.setStdErr(ec.getStderr());
		// The exit code is set only once the execution context has one.
		if(ec.getExitCode()!=null){
			activityInfo.setExitCode(a.getExecutionContext().getExitCode());
		}
		ExtensionsT extensions = activityInfo.addNewExtensions();
		ExtensionT ext1 = extensions.addNewExtension();
		XmlCursor c1 = ext1.newCursor();
		// c1 is moved one token into the new extension element, so each copyXmlContents below
		// inserts there. Session, stage-in and stage-out directories all get the same GridFTP URL.
		c1.toNextToken();
		SessionDirectoryDocument sdd = SessionDirectoryDocument.Factory.newInstance();
		sdd.setSessionDirectory(getGridFTPSessionDirURL(a));
		XmlCursor c2 = sdd.newCursor();
		c2.copyXmlContents(c1);
		c2.dispose();

		StageInDirectoryDocument sidd = StageInDirectoryDocument.Factory.newInstance();
		sidd.setStageInDirectory(getGridFTPSessionDirURL(a));
		c2 = sidd.newCursor();
		c2.copyXmlContents(c1);
		c2.dispose();

		StageOutDirectoryDocument sodd = StageOutDirectoryDocument.Factory.newInstance();
		sodd.setStageOutDirectory(getGridFTPSessionDirURL(a));
		c2 = sodd.newCursor();
		c2.copyXmlContents(c1);
		c2.dispose();

		// The local ID is set after the three directory elements have been copied into the
		// extension.
		ext1.setLocalID("urn:ext-1");
		return activityInfo;
	}


	public void startActivity(String id, Client client) throws ExecutionException{
		Action a = getConfiguration().getInternalManager().getAction(id);
		// The internal manager is checked first, so an unknown ID raises IllegalArgumentException
		// before anything is passed to the EMS manager.
		if(a!=null){
			getConfiguration().getEMSManager().run(id, client);
		}
		else throw new IllegalArgumentException("No such activity: "+id);
	}

	private void writeProxyKeystore() throws IOException,
	NoSuchAlgorithmException, CertificateException, KeyStoreException {
		FileOutputStream fos = null;
		try{
			// The path is made absolute so that getParentFile is not null for a bare file name,
			// and a missing parent directory is created.
			File pksFile=new File(kernel.getProperty(PROXY_KEYSTORE_FILE,PROXY_KEYSTORE_FILE_DEFAULT)).getAbsoluteFile();
			if(!pksFile.exists() && ! pksFile.getParentFile().exists()){
				pksFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(pksFile);
			// The whole store is written to the file each time, replacing the file's previous
			// contents.
			proxyKeystore.store (fos, kernel.getProperty(PROXY_KEYSTORE_PASSWORD).toCharArray());
		}
		finally{
			if(fos!=null)fos.close();
		}
	}

	/**
	 * Takes the private key stored earlier under this delegation ID, parses the given bytes with a
	 * CertificateFactory and finds the caller's certificate. It checks the proxy's validity dates,
	 * verifies its signature with the caller's public key and then replaces the entry with the
	 * chain [proxy, client certificate] before writing the file.
	 */
	public void addProxyCertificate(String delegation_id, byte[] base64EncodedCertificate) throws InternalBaseFault{
		try{
			synchronized (proxyKeystore){
				Key privateKey = proxyKeystore.getKey(delegation_id, kernel.getProperty(PROXY_KEYSTORE_PASSWORD).toCharArray());
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				ByteArrayInputStream bis = new ByteArrayInputStream( base64EncodedCertificate );
				X509Certificate cert = (X509Certificate)cf.generateCertificate(bis);
				X509Certificate client_cert = getClientCertFromRequest();
				if (client_cert == null) {
					// A missing caller certificate is raised as a CertificateException, so it
					// reaches the same fault as an unreadable proxy certificate.
					throw new CertificateException("No client certificate available to verify the proxy certificate.");
				}
				logger.info("Client issuer DN: " + client_cert.getSubjectDN() );
				logger.info("Check proxy certificate validity...");
				// Expired or not-yet-valid certificates throw subclasses of CertificateException
				// and are handled by that catch below.
				cert.checkValidity();
				logger.info("Check proxy certificate with client public key... "); 
				cert.verify(client_cert.getPublicKey());
				logger.info("Proxy certificate verified... ");
				logger.info("Adding certificate chain to id " + delegation_id);
				if(logger.isDebugEnabled()){
					logger.debug(cert.toString());
					logger.debug(client_cert.toString());
				}
				proxyKeystore.setKeyEntry (delegation_id, 
						privateKey,
						kernel.getProperty(PROXY_KEYSTORE_PASSWORD).toCharArray(), 
						new Certificate[] {cert, client_cert});
				writeProxyKeystore();
			}
		}catch (UnrecoverableKeyException e) {
			throw InternalBaseFault.createFault("Unable to recover private key for proxy id " + delegation_id, 
					1, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw InternalBaseFault.createFault("Unable to recover private key for proxy id " + delegation_id, 
					2, e.getMessage());
		} catch (CertificateException e) {
			throw InternalBaseFault.createFault("Unable to interpret proxy certificate for delegation id " + delegation_id, 
					4, e.getMessage());
		} catch (KeyStoreException e) {
			throw InternalBaseFault.createFault("Problems with proxy keystore. delegation id " + delegation_id, 
					0, e.getMessage());
		} catch (InvalidKeyException e) {
			throw InternalBaseFault.createFault("Proxy certificate verification failed.", 
					0, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw InternalBaseFault.createFault("No default security provider available.", 
					0, e.getMessage());
		} catch (SignatureException e) {
			throw InternalBaseFault.createFault("Signature error. Unable to verify proxy certificate.", 
					0, e.getMessage());
		} catch (IOException e) {
			throw InternalBaseFault.createFault("IO error. Unable to store proxy certificate.",
					0, e.getMessage());
		}
	}

	/**
	 * Returns the user certificate from the request's security tokens, or else the consignor
	 * certificate. Failing both, it returns the first certificate of the servlet request's TLS
	 * chain after CertificateUtils checks that chain, and null when there is no chain.
	 */
	public X509Certificate getClientCertFromRequest() throws CertificateException {
		X509Certificate client_cert = null;
		SecurityTokens tokens = AuthZAttributeStore.getTokens();
		if(tokens!=null){
			client_cert = tokens.getUserCertificate();
			if(client_cert==null){
				client_cert=tokens.getConsignorCertificate();
			}
		}
		if(client_cert == null) 
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate[] certs = (X509Certificate[]) 
			XFireServletController.getRequest().getAttribute("javax.servlet.request.X509Certificate");

			if (certs!=null && certs.length>0) {
				CertificateUtils.verifyCertificate(certs, true, false);
				CertPath cert_path =  factory.generateCertPath(Arrays.asList(certs));
				// The servlet container puts the client's own certificate first in this array, so
				// index 0 is the client certificate.
				client_cert = (X509Certificate)cert_path.getCertificates().get(0);
			}
		}
		return client_cert;
	}

	/**
	 * Get PEM encoded proxy certificate chain
	 */
	public String getPEMEncodedProxyCert(String delegationID) throws Exception
	{
		StringWriter sb=new StringWriter();
		PEMWriter pw=new PEMWriter(sb);
		String proxyKSPassword = kernel.getProperty(PROXY_KEYSTORE_PASSWORD);
		// The chain is read as [proxy, client certificate], as stored by the byte-array
		// addProxyCertificate. The PEM text holds the proxy, then the private key, then the client
		// certificate.
		Certificate[] chain = proxyKeystore.getCertificateChain(delegationID);
		pw.writeObject(chain[0]);
		pw.writeObject(proxyKeystore.getKey(delegationID, proxyKSPassword.toCharArray()));
		pw.writeObject(chain[1]);
		pw.flush();
		return sb.toString();
	}
}
