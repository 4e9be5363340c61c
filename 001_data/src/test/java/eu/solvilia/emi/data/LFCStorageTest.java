/*
 * Tests the LFC-backed storage against a catalogue kept as a local folder tree and an SRM store
 * kept as another folder, both named by system properties. A catalogue directory plays an LFC
 * directory and a catalogue file plays an LFC file, one replica URL per line, with its POSIX
 * permissions as the mode. Each test builds an LFCStorage from a settings file, an optional
 * description host and a client, then drives its storage adapter and checks the catalogue on disk.
 */
package eu.solvilia.emi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fzj.solvilia.uas.impl.sms.SMSBaseImpl;
import de.fzj.solvilia.uas.impl.sms.StorageDescription;
import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.xnjs.ems.ExecutionException;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;
import de.fzj.solvilia.xnjs.io.XnjsFile;

import eu.solvilia.security.Client;

import fr.maatg.glite.dm.CNSConnector;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import srm.SRMServer;

public class LFCStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path catalogue;

	private String proxy;

	@Before
	public void setUp() throws Exception {
		catalogue = tmp.newFolder("catalogue").toPath();
		File srm = tmp.newFolder("srm");
		System.setProperty(CNSConnector.CATALOGUE_DIR, catalogue.toString());
		System.setProperty(SRMServer.STORAGE_DIR, srm.getPath());
		Files.write(new File(srm, "f.txt").toPath(), "content".getBytes());
		// The path is relative to the working directory, so example/proxy.pem must be there; its
		// text becomes the client's Proxy attribute.
		proxy = new String(Files.readAllBytes(Paths.get("example/proxy.pem")));
	}

	/**
	 * The settings text becomes the kernel's properties file, and a non-null host goes into the
	 * storage description under LFC_HOST. Both are set before initialise, which reads them.
	 */
	private LFCStorage storage(String settings, String host, Client client) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), settings.getBytes());
		LFCStorage storage = new LFCStorage();
		storage.setKernel(new Kernel(file.getPath()));
		storage.setClient(client);
		StorageDescription description = new StorageDescription();
		if (host != null) description.getAdditionalProperties().put(LFCStorage.LFC_HOST, host);
		Map<String, Object> init = new HashMap<String, Object>();
		init.put(SMSBaseImpl.INIT_STORAGE_DESCRIPTION, description);
		storage.initialise("id", init);
		return storage;
	}

	private Client client() {
		Client client = new Client("CN=User");
		client.getExtraAttributes().put("Proxy", proxy);
		return client;
	}

	private IStorageAdapter adapter() throws Exception {
		return storage("", "lfc.example.org", client()).getStorageAdapter();
	}

	/**
	 * With no lines the entry is a directory, otherwise a file holding one replica URL per line.
	 * The permission string, e.g. rwxr-xr-x, is applied as POSIX permissions, so these tests need
	 * a POSIX file system.
	 */
	private Path entry(String name, String permissions, String... lines) throws Exception {
		Path p = catalogue.resolve(name);
		if (lines.length == 0) Files.createDirectories(p);
		else Files.write(p, String.join("\n", lines).getBytes());
		Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(permissions));
		return p;
	}

	@Test
	public void initialiseTakesLFCFromDescriptionElseContainer() throws Exception {
		// With no description host, host and port come from the container settings; with one, the
		// description host wins and the port falls back to 5010. The saved proxy is the client's
		// Proxy attribute, or null when the client has none.
		LFCStorage fromContainer = storage("lfc.host=cat.example.org\nlfc.port=5011", null, client());
		assertEquals("cat.example.org", fromContainer.getLFCHost());
		assertEquals(5011, fromContainer.getLFCPort());
		assertEquals(proxy, fromContainer.getSavedProxy());
		LFCStorage fromDescription = storage("lfc.host=cat.example.org", "desc.example.org", new Client("CN=U"));
		assertEquals(5010, fromDescription.getLFCPort());
		assertEquals(null, fromDescription.getSavedProxy());
		assertEquals("desc.example.org", fromDescription.getStorageAdapter().getFileSystemIdentifier());
	}

	@Test
	public void lsListsEntries() throws Exception {
		entry("dir", "rwxr-xr-x");
		entry("dir/file", "r--r-----", "srm://h/f.txt");
		entry("dir/sub", "rwxr-x---");
		XnjsFile[] files = adapter().ls("dir", 0, 10, false);
		assertEquals(2, files.length);
		assertEquals("/dir/file", files[0].getPath());
		assertEquals(13, files[0].getSize());
		assertFalse(files[0].isDirectory());
		assertEquals("r--r-----", files[0].getUNIXPermissions());
		assertFalse(files[0].getPermissions().isWritable());
		assertTrue(files[1].isDirectory());
		assertEquals("rwxr-x---", files[1].getUNIXPermissions());
		assertTrue(files[1].getPermissions().isExecutable());
	}

	@Test
	public void mkdirMakesDirectoryWithMode775() throws Exception {
		adapter().mkdir("new");
		assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(catalogue.resolve("new"))));
	}

	@Test
	public void renameMovesEntry() throws Exception {
		entry("a", "rw-r--r--", "srm://h/f.txt");
		adapter().rename("/a", "b");
		assertEquals(Collections.singletonList("srm://h/f.txt"), Files.readAllLines(catalogue.resolve("b")));
	}

	@Test
	public void rmdirRemovesEmptyDirectory() throws Exception {
		entry("d", "rwxr-xr-x");
		adapter().rmdir("/d");
		assertFalse(Files.exists(catalogue.resolve("d")));
	}

	@Test
	public void rmRemovesFile() throws Exception {
		entry("f", "rw-r--r--", "srm://h/f.txt");
		adapter().rm("/f");
		assertFalse(Files.exists(catalogue.resolve("f")));
	}

	@Test
	public void getInputStreamReadsFirstReadableSrmReplica() throws Exception {
		entry("f", "rw-r--r--", "gsiftp://h/f.txt", "srm://h/missing", "srm://h:8446/f.txt", "srm://h/missing");
		try (InputStream in = adapter().getInputStream("/f")) {
			assertArrayEquals("content".getBytes(), in.readAllBytes());
		}
	}

	@Test
	public void getInputStreamFailsWithoutReadableReplica() throws Exception {
		entry("bad", "rw-r--r--", "srm://h/missing");
		entry("none", "rw-r--r--", "gsiftp://h/f.txt");
		for (String lfn : new String[] { "/bad", "/none" }) {
			try {
				adapter().getInputStream(lfn);
				fail(lfn);
			} catch (ExecutionException e) {
				assertTrue(e.getMessage().startsWith("get lfc replica failed"));
			}
		}
	}

	@Test
	public void catalogueOperationsFailOnMissingOrNonEmptyEntries() throws Exception {
		entry("full", "rwxr-xr-x");
		entry("full/f", "rw-r--r--", "srm://h/f.txt");
		IStorageAdapter adapter = adapter();
		// Removing the root must not throw here, and the final assertion shows full/f is still
		// there afterwards.
		adapter.rmdir("/");
		// Each case must throw ExecutionException: listing, removing or renaming a missing entry,
		// making a directory under a missing parent, and removing the non-empty directory full.
		for (String op : new String[] { "ls", "rm", "rmdir", "rename", "mkdir", "full" }) {
			try {
				switch (op) {
				case "ls": adapter.ls("/missing"); break;
				case "rm": adapter.rm("/missing"); break;
				case "rmdir": adapter.rmdir("/missing"); break;
				case "rename": adapter.rename("/missing", "/other"); break;
				case "mkdir": adapter.mkdir("/missing/sub"); break;
				default: adapter.rmdir("/full");
				}
				fail(op);
			} catch (ExecutionException expected) {
			}
		}
		assertTrue(Files.exists(catalogue.resolve("full/f")));
	}

	@Test
	public void credentialsFromClientElseSavedProxyOnly() throws Exception {
		entry("x", "rwxr-xr-x");
		Client plain = new Client("CN=U");
		// An adapter given a saved proxy works for a client that has no Proxy attribute.
		assertEquals(1, new LFCStorageAdapter(plain, "h", 5010, proxy).ls("/").length);
		File local = new File("/tmp/x509up_u1000");
		// The test is skipped when the file already exists, so such a file is never overwritten or
		// deleted. Even holding a valid proxy, the file is not used when no saved proxy is given.
		Assume.assumeTrue(local.createNewFile());
		try {
			Files.write(local.toPath(), proxy.getBytes());
			new LFCStorageAdapter(plain, "h", 5010).ls("/");
			fail();
		} catch (ExecutionException expected) {
		} finally {
			local.delete();
		}
	}

	@Test
	public void factoryMakesAdapterWithSavedProxy() throws Exception {
		entry("x", "rwxr-xr-x");
		LFCStorage resource = storage("", null, client());
		IStorageAdapter adapter = new LFCStorageAdapterFactory("lfc.example.org", 5010).createStorageAdapter(resource);
		assertEquals("lfc.example.org", adapter.getFileSystemIdentifier());
		assertEquals("/x", adapter.ls("/")[0].getPath());
		// With the client swapped for one without a proxy, the resource's own factory still lists,
		// using the proxy saved at initialise.
		resource.setClient(new Client("CN=U"));
		assertEquals(1, resource.getStorageAdapterFactory().createStorageAdapter(resource).ls("/").length);
	}
}
