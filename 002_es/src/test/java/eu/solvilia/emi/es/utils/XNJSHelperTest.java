/*
 * Tests the execution-service helper and the resource info provider on kernels built from
 * temporary settings files. The tests cover startup, activity creation and lookup, access checks
 * and proxy delegation. Certificates are made on the fly with Bouncy Castle. The caller is faked
 * either by security tokens in the thread-local attribute store or by a certificate chain behind a
 * proxied servlet request. Both are per thread, so clearRequest resets them after each test.
 */
package eu.solvilia.emi.es.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.wsrflite.security.util.AuthZAttributeStore;
import de.fzj.solvilia.xnjs.ems.Action;

import eu.emi.es.x2010.x12.adl.ActivityDescriptionDocument;
import eu.solvilia.emi.es.faults.InternalBaseFault;
import eu.solvilia.emi.es.info.ResourceInfoProvider;
import eu.solvilia.security.Client;
import eu.solvilia.security.SecurityTokens;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingActivityT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingServiceT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ServiceT;

public class XNJSHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long DAY = 86400000L;

	/**
	 * PROXY is the key pair of every proxy and of the self-signed CN=Proxy and CN=Other
	 * certificates; USER's private key signs the proxies that should chain to the user.
	 */
	private static final KeyPair USER = keyPair(), PROXY = keyPair();

	private static final X509Certificate USER_CERT = cert("CN=User", USER, "CN=User", USER.getPrivate(), DAY);

	private Kernel kernel(String settings) throws Exception {
		File xnjs = new File(tmp.getRoot(), "xnjs.properties");
		// The XNJS config only sets the filespace. The extra settings are appended last, and
		// Properties.load keeps the last value of a key, so they can override the keystore file
		// given here.
		Files.write(xnjs.toPath(), ("XNJS.filespace=" + tmp.getRoot() + "/fs").getBytes());
		File file = tmp.newFile();
		Files.write(file.toPath(), ("proxy.keystore.file=" + tmp.getRoot() + "/ks.jks\nproxy.keystore.password=secret"
				+ "\nsolvilia.emi-es.xnjs.configfile=" + xnjs + "\n" + settings).getBytes());
		return new Kernel(file.getPath());
	}

	private XNJSHelper start(String settings) throws Exception {
		Kernel kernel = kernel(settings);
		new EmiEsStartup(kernel).run();
		return XNJSHelper.get(kernel);
	}

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Validity runs from two days ago to start + 2 days + validFor, that is validFor from now: DAY
	 * gives a certificate valid until tomorrow, -DAY one that expired yesterday.
	 */
	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer, long validFor) {
		try {
			Date start = new Date(System.currentTimeMillis() - 2 * DAY);
			return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
					BigInteger.valueOf(System.nanoTime()), start, new Date(start.getTime() + 2 * DAY + validFor),
					new X500Name(subject), subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the current thread's request in XFireServletController to a proxy whose getAttribute
	 * returns the given chain for any name, while every other method returns null. With no
	 * arguments the chain is empty.
	 */
	private static void tls(X509Certificate... chain) throws Exception {
		Field requests = XFireServletController.class.getDeclaredField("requests");
		requests.setAccessible(true);
		((ThreadLocal<Object>) requests.get(null)).set(java.lang.reflect.Proxy.newProxyInstance(XNJSHelperTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? chain : null));
	}

	private static SecurityTokens tokens(X509Certificate user, X509Certificate consignor) {
		SecurityTokens tokens = new SecurityTokens();
		tokens.setUserCertificate(user);
		tokens.setConsignorCertificate(consignor);
		AuthZAttributeStore.setTokens(tokens);
		return tokens;
	}

	@After
	public void clearRequest() throws Exception {
		AuthZAttributeStore.setTokens(null);
		tls();
	}

	/**
	 * The name job and output out.txt are what activityInfoDescribesActivity reads back.
	 */
	private Action activity(XNJSHelper helper) throws Exception {
		ActivityDescriptionDocument.ActivityDescription ad = ActivityDescriptionDocument.Factory.parse(
				"<ActivityDescription xmlns='http://www.eu-emi.eu/es/2010/12/adl'><ActivityIdentification><Name>job</Name>"
				+ "</ActivityIdentification><Application><Output>out.txt</Output></Application></ActivityDescription>").getActivityDescription();
		return helper.createActivity(ad, new Client("CN=User"));
	}

	@Test
	public void startupMakesOneHelperPerKernelAndNeedsXNJSConfig() throws Exception {
		Kernel kernel = kernel("");
		new EmiEsStartup(kernel).run();
		XNJSHelper helper = XNJSHelper.get(kernel);
		// A second startup on the same kernel must keep the existing helper.
		new EmiEsStartup(kernel).run();
		assertSame(helper, XNJSHelper.get(kernel));
		assertTrue(new File(tmp.getRoot(), "fs").isDirectory());
		File noConfig = tmp.newFile();
		// An empty settings file first fails for the missing keystore password. After the loop
		// writes keystore settings, the second round fails for the missing XNJS config. The
		// message checked is that of the RuntimeException's cause.
		for (String message : new String[] { "No proxy keystore password is defined", "No XNJS config file is defined" }) {
			try {
				new EmiEsStartup(new Kernel(noConfig.getPath())).run();
				fail();
			} catch (RuntimeException e) {
				assertEquals(message, e.getCause().getMessage());
			}
			Files.write(noConfig.toPath(), ("proxy.keystore.password=secret\nproxy.keystore.file=" + tmp.getRoot() + "/ks.jks").getBytes());
		}
	}

	@Test
	public void createActivityQueuesActionFromDescription() throws Exception {
		XNJSHelper helper = start("");
		Action a = activity(helper);
		assertSame(a, helper.getConfiguration().getInternalManager().getAction(a.getUUID()));
		assertEquals("job", a.getJobName());
		// A created activity sits in the manager as QUEUED until startActivity is called.
		assertEquals(Action.QUEUED, a.getStatus());
		assertTrue(new File(a.getExecutionContext().getWorkingDirectory()).isDirectory());
	}

	@Test
	public void startActivityRunsKnownActivityOnly() throws Exception {
		XNJSHelper helper = start("");
		Action a = activity(helper);
		helper.startActivity(a.getUUID(), new Client("CN=User"));
		assertEquals(Action.RUNNING, a.getStatus());
		try {
			helper.startActivity("unknown", new Client("CN=User"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void activityInfoDescribesActivity() throws Exception {
		XNJSHelper helper = start("");
		Action a = activity(helper);
		ComputingActivityT info = helper.getActivityInfo(a.getUUID(), null);
		assertEquals("job", info.getName());
		assertEquals("out.txt", info.getStdOut());
		assertFalse(info.isSetExitCode());
		String dir = "gsiftp://localhost:2811" + a.getExecutionContext().getWorkingDirectory();
		String ext = info.getExtensions().getExtensionArray(0).xmlText();
		for (String e : new String[] { "SessionDirectory", "StageInDirectory", "StageOutDirectory" })
			assertTrue(ext, ext.matches("(?s).*" + e + "[^>]*>" + dir + "<.*"));
		assertEquals("urn:ext-1", info.getExtensions().getExtensionArray(0).getLocalID());
		// The exit code is absent until the execution context has one, and an unknown id gives
		// null rather than an error.
		a.getExecutionContext().setExitCode(3);
		assertEquals(3, helper.getActivityInfo(a.getUUID(), null).getExitCode());
		assertNull(helper.getActivityInfo("unknown", null));
	}

	@Test
	public void sessionDirURLsUseConfiguredGridFTPBase() throws Exception {
		XNJSHelper helper = start("solvilia.emi-es.gridftp.baseurl=gsiftp://ftp.example.org:2811");
		Action a = activity(helper);
		String[] urls = helper.getSessionDirURLs(a);
		assertEquals("gsiftp://ftp.example.org:2811" + a.getExecutionContext().getWorkingDirectory(), urls[0]);
	}

	@Test
	public void checkAccessOnlyForRegisteredClient() throws Exception {
		XNJSHelper helper = start("");
		helper.registerActivity(new Client("CN=A"), "id1");
		assertTrue(helper.checkAccess(new Client("CN=A"), "id1"));
		assertFalse(helper.checkAccess(new Client("CN=B"), "id1"));
	}

	@Test
	public void delegationCompletesAndSurvivesRestart() throws Exception {
		// A bare file name puts the keystore in the working directory, so the restarted helper
		// reads the same file.
		String bareName = "proxy.keystore.file=test_keystore.jks";
		XNJSHelper helper = start(bareName);
		// A call with a private key opens delegation d1 with a self-signed certificate. After the
		// upload, d1 yields the proxy for CN=User signed with the user key.
		helper.addProxyCertificate("d1", PROXY.getPrivate(), cert("CN=Proxy", PROXY, "CN=Proxy", PROXY.getPrivate(), DAY));
		assertTrue(helper.hasDelegationId("d1"));
		tokens(USER_CERT, null);
		X509Certificate proxy = cert("CN=User,CN=proxy", PROXY, "CN=User", USER.getPrivate(), DAY);
		helper.addProxyCertificate("d1", proxy.getEncoded());
		assertEquals(proxy, helper.getProxyCertificate("d1"));
		String pem = helper.getPEMEncodedProxyCert("d1");
		// Two markers split the text into three parts, so the PEM holds exactly two certificates
		// plus the private key.
		assertEquals(2, pem.split("BEGIN CERTIFICATE").length - 1);
		assertTrue(pem.contains("PRIVATE KEY"));
		XNJSHelper restarted = start(bareName);
		// The file is deleted before the lookup, so the restarted helper must already hold d1.
		assertTrue(new File("test_keystore.jks").delete());
		assertEquals(proxy, restarted.getProxyCertificate("d1"));
		assertFalse(restarted.hasDelegationId("d2"));
	}

	@Test
	public void uploadedProxyMustBeValidAndSignedByCaller() throws Exception {
		XNJSHelper helper = start("");
		helper.addProxyCertificate("d1", PROXY.getPrivate(), cert("CN=Proxy", PROXY, "CN=Proxy", PROXY.getPrivate(), DAY));
		// Three uploads that must be rejected: a proxy signed with the proxy key instead of the
		// user key, a user-signed proxy that expired a day ago, and two bytes that are no
		// certificate.
		byte[][] bad = { cert("CN=User,CN=proxy", PROXY, "CN=User", PROXY.getPrivate(), DAY).getEncoded(),
				cert("CN=User,CN=proxy", PROXY, "CN=User", USER.getPrivate(), -DAY).getEncoded(), { 1, 2 } };
		tokens(USER_CERT, null);
		for (byte[] proxy : bad) {
			try {
				helper.addProxyCertificate("d1", proxy);
				fail();
			} catch (InternalBaseFault expected) {
			}
		}
		// With no tokens and an empty TLS chain there is no caller certificate.
		tokens(null, null);
		tls();
		try {
			helper.addProxyCertificate("d1", bad[0]);
			fail();
		} catch (InternalBaseFault e) {
			assertTrue(e.getMessage().contains("No client certificate"));
		}
	}

	@Test
	public void clientCertFromTokensElseConsignorElseTLS() throws Exception {
		XNJSHelper helper = start("");
		X509Certificate other = cert("CN=Other", PROXY, "CN=Other", PROXY.getPrivate(), DAY);
		// The user certificate wins over the consignor, and the consignor is used when no user
		// certificate is set.
		tokens(USER_CERT, other);
		assertEquals(USER_CERT, helper.getClientCertFromRequest());
		tokens(null, other);
		assertEquals(other, helper.getClientCertFromRequest());
		tokens(null, null);
		X509Certificate proxy = cert("CN=User,CN=proxy", PROXY, "CN=User", USER.getPrivate(), DAY);
		// Only with neither token is the TLS chain read. The chain proxy, USER_CERT gives the
		// proxy, while the chain CN=Other, USER_CERT makes it throw CertificateException.
		tls(proxy, USER_CERT);
		assertEquals(proxy, helper.getClientCertFromRequest());
		tls(other, USER_CERT);
		try {
			helper.getClientCertFromRequest();
			fail();
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void computingServiceFromInformationProvider() throws Exception {
		// The service ID comes from the site name, and the endpoint URL and WSDL come from the
		// base URL plus /ResourceInfoService. Without a site name the call fails with a generic
		// message.
		Kernel kernel = kernel("solvilia.cis.sitename=site\nsolvilia.wsrflite.baseurl=https://h:8080/s");
		ComputingServiceT cs = ResourceInfoProvider.get(kernel).getComputingService();
		assertEquals("urn:solvilia:site:ComputingService", cs.getID());
		assertEquals("emi-eu.solvilia.es.info", cs.getType());
		assertEquals("https://h:8080/s/ResourceInfoService", cs.getComputingEndpointArray(0).getURL());
		assertEquals("https://h:8080/s/ResourceInfoService?wsdl", cs.getComputingEndpointArray(0).getWSDLArray(0));
		try {
			ResourceInfoProvider.get(kernel("")).getComputingService();
			fail();
		} catch (Exception e) {
			assertEquals("Error in getting resource info", e.getMessage());
		}
	}

	@Test
	public void activityManagerServiceWhenDeployed() throws Exception {
		ServiceT s = ResourceInfoProvider.get(kernel("solvilia.wsrflite.services=ActivityManagementService")).getActivityManagerService();
		assertEquals("urn:solvilia:ActivityManagementService", s.getEndpointArray(0).getID());
		assertEquals("https://localhost:8080/services/ActivityManagementService", s.getEndpointArray(0).getURL());
		assertNull(ResourceInfoProvider.get(kernel("")).getActivityManagerService());
	}
}
