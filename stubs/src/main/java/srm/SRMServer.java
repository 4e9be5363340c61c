package srm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Stand-in for an SRM storage server: serves srm://host[:port]/path from the local directory
 * named by the system property srm.storage.dir, and refuses what it does not hold.
 */
public class SRMServer {

	public static final String STORAGE_DIR = "srm.storage.dir";

	public static InputStream get(String surl) throws IOException {
		URI uri = URI.create(surl);
		String dir = System.getProperty(STORAGE_DIR);
		if (!"srm".equals(uri.getScheme()) || dir == null)
			throw new IOException("SRM cannot serve " + surl);
		File root = new File(dir).getCanonicalFile();
		File file = new File(root, uri.getPath()).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
			throw new FileNotFoundException("SRM holds no file " + surl);
		return new FileInputStream(file);
	}
}
