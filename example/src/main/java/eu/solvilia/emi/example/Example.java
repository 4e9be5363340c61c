/*
 * Copies the catalogue and SRM folder settings into system properties before anything else runs.
 * It then sets up LFCStorage as the container would. The client carries a proxy read from
 * example.proxy.file, and a storage description takes the LFC host and port from the settings. Any
 * exception prints its message and ends the program with status 1.
 */
package eu.solvilia.emi.example;

import de.fzj.solvilia.uas.impl.sms.SMSBaseImpl;
import de.fzj.solvilia.uas.impl.sms.StorageDescription;
import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.xnjs.io.XnjsFile;

import eu.solvilia.emi.data.LFCStorage;
import eu.solvilia.emi.es.info.ResourceInfoProvider;
import eu.solvilia.emi.es.utils.EmiEsStartup;
import eu.solvilia.security.Client;

import fr.maatg.glite.dm.CNSConnector;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import srm.SRMServer;

/**
 * Does the container's part for both plug-in parts: builds the kernel from the settings file,
 * runs the startup hook, prints the resource info, and lists a catalogue directory through LFCStorage.
 * Arguments: [settings file [catalogue directory]]
 */
public class Example {

	public static void main(String[] args) {
		// Without arguments, settings come from conf/container.properties and the root / is
		// listed.
		String settings = args.length > 0 ? args[0] : "conf/container.properties";
		String dir = args.length > 1 ? args[1] : "/";
		try {
			Kernel kernel = new Kernel(settings);
			// Missing settings become empty strings, since System.setProperty throws on a null
			// value.
			System.setProperty(CNSConnector.CATALOGUE_DIR, kernel.getProperty(CNSConnector.CATALOGUE_DIR, ""));
			System.setProperty(SRMServer.STORAGE_DIR, kernel.getProperty(SRMServer.STORAGE_DIR, ""));
			new EmiEsStartup(kernel).run();
			ResourceInfoProvider info = ResourceInfoProvider.get(kernel);
			System.out.println(info.getComputingService());
			System.out.println(info.getActivityManagerService());

			Client client = new Client("CN=Example User");
			// With no example.proxy.file setting, the empty path cannot be read as a file, so the
			// program exits with an error.
			client.getExtraAttributes().put("Proxy", new String(Files.readAllBytes(Paths.get(kernel.getProperty("example.proxy.file", "")))));
			StorageDescription description = new StorageDescription();
			// A setting that is absent is stored as null in the description.
			description.getAdditionalProperties().put(LFCStorage.LFC_HOST, kernel.getProperty(LFCStorage.LFC_HOST));
			description.getAdditionalProperties().put(LFCStorage.LFC_PORT, kernel.getProperty(LFCStorage.LFC_PORT));
			Map<String, Object> initParameters = new HashMap<String, Object>();
			initParameters.put(SMSBaseImpl.INIT_STORAGE_DESCRIPTION, description);
			LFCStorage storage = new LFCStorage();
			storage.setKernel(kernel);
			storage.setClient(client);
			storage.initialise(UUID.randomUUID().toString(), initParameters);
			System.out.println("Listing of " + dir + ":");
			// Each line prints d or -, then the permissions, size and path.
			for (XnjsFile f : storage.getStorageAdapter().ls(dir))
				System.out.println((f.isDirectory() ? "d" : "-") + f.getUNIXPermissions() + " " + f.getSize() + " " + f.getPath());
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}
}
