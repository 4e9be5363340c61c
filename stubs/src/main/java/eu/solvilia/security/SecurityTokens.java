package eu.solvilia.security;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the container's security tokens of a request: the user's and the consignor's certificates.
 */
public class SecurityTokens {

	private X509Certificate userCertificate;

	private X509Certificate consignorCertificate;

	public X509Certificate getUserCertificate() {
		return userCertificate;
	}

	public void setUserCertificate(X509Certificate userCertificate) {
		this.userCertificate = userCertificate;
	}

	public X509Certificate getConsignorCertificate() {
		return consignorCertificate;
	}

	public void setConsignorCertificate(X509Certificate consignorCertificate) {
		this.consignorCertificate = consignorCertificate;
	}
}
