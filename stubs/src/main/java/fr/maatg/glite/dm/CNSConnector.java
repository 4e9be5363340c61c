package fr.maatg.glite.dm;

import fr.maatg.glite.dm.connection.ReceiveException;
import fr.maatg.glite.dm.ns.CNSConnection;
import fr.maatg.glite.dm.ns.CNSFileReaddir;
import fr.maatg.glite.dm.ns.CNSReplica;
import fr.maatg.glite.dm.ns.CNSStatusesException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.ietf.jgss.GSSCredential;

/**
 * Stand-in for the LFC catalogue server and its client. The catalogue is kept in the local
 * directory named by the system property lfc.catalogue.dir: a catalogue directory is a directory
 * there, a catalogue file is a file holding its replicas' storage URLs, one a line.
 */
public class CNSConnector {

	public static final String CATALOGUE_DIR = "lfc.catalogue.dir";

	private final Path root;

	private CNSConnector(Path root) {
		this.root = root;
	}

	/**
	 * Unlike the real client, which talks to the LFC server at host:port with that credential,
	 * this stub reads a local directory; vo and credential are ignored, host and port only fill
	 * the error text.
	 */
	public static CNSConnector getInstance(String host, int port, String vo, GSSCredential credential)
			throws IOException {
		String dir = System.getProperty(CATALOGUE_DIR);
		if (dir == null || !new File(dir).isDirectory())
			throw new IOException("Cannot connect to LFC " + host + ":" + port + ": no catalogue directory " + dir);
		return new CNSConnector(new File(dir).toPath());
	}

	/**
	 * Holds nothing open, while the real client opens a new link to the server.
	 */
	public CNSConnection getNewConnection() throws ReceiveException, IOException {
		return new CNSConnection();
	}

	private Path entry(String lfn) throws ReceiveException {
		Path p = root.resolve(lfn.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(root) || !Files.exists(p))
			throw new ReceiveException(lfn + ": No such file or directory");
		return p;
	}

	private Path newEntry(String lfn) throws ReceiveException {
		Path p = entry(new File(lfn).getParent()).resolve(new File(lfn).getName());
		if (Files.exists(p))
			throw new ReceiveException(lfn + ": File exists");
		return p;
	}

	public Collection<CNSFileReaddir> list(String lfn, boolean longList) throws IOException, ReceiveException {
		Path dir = entry(lfn);
		if (!Files.isDirectory(dir))
			throw new ReceiveException(lfn + ": Not a directory");
		List<CNSFileReaddir> result = new ArrayList<CNSFileReaddir>();
		try (Stream<Path> children = Files.list(dir)) {
			for (Path p : (Iterable<Path>) children.sorted()::iterator) {
				BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
				short mode = 0;
				for (PosixFilePermission perm : Files.getPosixFilePermissions(p))
					mode |= 0400 >> perm.ordinal();
				String path = (lfn.endsWith("/") ? lfn : lfn + "/") + p.getFileName();
				result.add(new CNSFileReaddir(path, attrs.isDirectory() ? 0 : attrs.size(), attrs.isDirectory(),
						attrs.lastAccessTime().toMillis(), mode));
			}
		}
		return result;
	}

	public void mkdir(String lfn, int mode) throws IOException, ReceiveException {
		Path dir = newEntry(lfn);
		Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
		for (PosixFilePermission perm : PosixFilePermission.values())
			if ((mode & (0400 >> perm.ordinal())) != 0) perms.add(perm);
		Files.createDirectory(dir);
		Files.setPosixFilePermissions(dir, perms);
	}

	public void rename(String oldLfn, String newLfn) throws IOException, ReceiveException {
		Path source = entry(oldLfn);
		Files.move(source, newEntry(newLfn));
	}

	public void deleteDir(String lfn) throws IOException, ReceiveException {
		Path dir = entry(lfn);
		if (!Files.isDirectory(dir))
			throw new ReceiveException(lfn + ": Not a directory");
		try (Stream<Path> children = Files.list(dir)) {
			if (children.findAny().isPresent())
				throw new ReceiveException(lfn + ": Directory not empty");
		}
		Files.delete(dir);
	}

	public void deleteFilesByName(String[] lfns, boolean force)
			throws IOException, ReceiveException, CNSStatusesException {
		List<String> failed = new ArrayList<String>();
		for (String lfn : lfns) {
			try {
				Path file = entry(lfn);
				if (Files.isDirectory(file))
					throw new ReceiveException(lfn + ": Is a directory");
				Files.delete(file);
			} catch (ReceiveException e) {
				failed.add(e.getMessage());
			}
		}
		if (!failed.isEmpty())
			throw new CNSStatusesException(String.join("; ", failed));
	}

	/**
	 * The guid is ignored here and replicas are found by lfn alone; the real client can look them
	 * up by either.
	 */
	public Collection<CNSReplica> listReplicas(String lfn, String guid) throws IOException, ReceiveException {
		Path file = entry(lfn);
		if (Files.isDirectory(file))
			throw new ReceiveException(lfn + ": Is a directory");
		List<CNSReplica> replicas = new ArrayList<CNSReplica>();
		for (String line : Files.readAllLines(file))
			if (!line.trim().isEmpty()) replicas.add(new CNSReplica(line.trim()));
		return replicas;
	}
}
