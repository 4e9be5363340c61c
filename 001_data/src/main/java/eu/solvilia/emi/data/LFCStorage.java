/*
 * Provides an LFC-backed storage resource. initialise reads the catalogue host and port from the
 * storage description's additional properties and saves the client's "Proxy" extra attribute. The
 * getters fall back to container properties when a value is still unset. The adapter and adapter
 * factory built here receive the host, port and saved proxy, so later adapters can authenticate
 * with the stored proxy.
 */
package eu.solvilia.emi.data;

import de.fzj.solvilia.uas.impl.sms.SMSBaseImpl;
import de.fzj.solvilia.uas.impl.sms.StorageDescription;
import de.fzj.solvilia.uas.xnjs.StorageAdapterFactory;
import de.fzj.solvilia.wsrflite.persistence.Persist;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LFCStorage extends SMSBaseImpl {
	Logger logger = LoggerFactory.getLogger(LFCStorage.class);
	

	/**
	 * These keys are looked up both in the storage description's additional properties and in the
	 * container's raw properties.
	 */
	public static final String LFC_HOST = "lfc.host";
	public static final String LFC_PORT = "lfc.port";
	
	@Persist
	private String lfcHost;
	@Persist
	private String lfcPort;

	// proxy taken from the client's extra attributes at initialisation
	@Persist
	private String savedProxy;

	/**
	 * A root of "/" makes every path absolute within the catalogue namespace.
	 */
	protected String getStorageRoot() {
		return "/";
	}

	@Override	
	public void initialise(String uuid, Map<String, Object> initParameters)
			throws Exception {
		super.initialise(uuid, initParameters);

		// initParameters must hold a StorageDescription under INIT_STORAGE_DESCRIPTION; if it is
		// absent, the next line throws NullPointerException.
		StorageDescription description = (StorageDescription)initParameters.get(SMSBaseImpl.INIT_STORAGE_DESCRIPTION);
		
		lfcHost = description.getAdditionalProperties().get(LFC_HOST);
		lfcPort = description.getAdditionalProperties().get(LFC_PORT);

		
		// The proxy is saved only when present; otherwise savedProxy stays null and adapters
		// depend on the client attribute at session time.
		if (getClient().getExtraAttributes().containsKey("Proxy")) {
			savedProxy = (String) getClient().getExtraAttributes().get("Proxy");
		}
		
		logger.info("Connecting to LFC at " + lfcHost + ":" + lfcPort);
	}

	
	/**
	 * savedProxy picks the constructor; a null value gives an adapter with no fallback proxy.
	 */
	public IStorageAdapter getStorageAdapter() {
		if (savedProxy == null) {
			return new LFCStorageAdapter(getClient(), getLFCHost(), getLFCPort());
		} else {
			return new LFCStorageAdapter(getClient(), getLFCHost(), getLFCPort(),
					savedProxy);
		}
	}

	protected StorageAdapterFactory getStorageAdapterFactory() 
	{
		return new LFCStorageAdapterFactory(getLFCHost(), getLFCPort(), savedProxy);
	}

	

	public String getLFCHost() {
		// The default is cached in the field, so only the first call with no configured host reads
		// the container properties.
		if (lfcHost==null){
			lfcHost = kernel.getContainerProperties().getRawProperties().getProperty(LFC_HOST, "localhost");
			logger.debug("Using default LFC host " + lfcHost);
		}
		return lfcHost;
	}

	public int getLFCPort() {
		if (lfcPort==null){
			lfcPort = kernel.getContainerProperties().getRawProperties().getProperty(LFC_PORT, "5010");
			logger.debug("Using default LFC port " + lfcPort);
		}
		// The string is parsed on every call; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(lfcPort);
	}

	
	public String getSavedProxy() {
		return savedProxy;
	}
}
