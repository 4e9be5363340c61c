package eu.solvilia.security;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the container's certificate helpers: checks a chain's validity dates and that each
 * certificate is signed by the next one (the last by itself when it is self-signed).
 * The stand-in has no revocation lists, so checkRevocation is not honoured.
 */
public class CertificateUtils {

	public static void verifyCertificate(X509Certificate[] chain, boolean checkValidity, boolean checkRevocation)
			throws CertificateException {
		try {
			for (int i = 0; i < chain.length; i++) {
				if (checkValidity) chain[i].checkValidity();
				if (i + 1 < chain.length) chain[i].verify(chain[i + 1].getPublicKey());
				else if (chain[i].getIssuerX500Principal().equals(chain[i].getSubjectX500Principal()))
					chain[i].verify(chain[i].getPublicKey());
			}
		} catch (CertificateException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertificateException("Certificate chain verification failed: " + e.getMessage(), e);
		}
	}
}
