package de.fzj.solvilia.cisprovider.impl;

import de.fzj.solvilia.cisprovider.xmlbeans.GetGlueInfoRequestDocument;
import de.fzj.solvilia.cisprovider.xmlbeans.GetGlueInfoResponseDocument;
import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.wsrflite.xmlbeans.BaseFault;

import org.ogf.schemas.glue.x2009.x03.spec20R1.AdminDomainT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingServiceT;

/**
 * Stand-in for the container's information provider: a GLUE 2 admin domain with one computing
 * service, named by the property solvilia.cis.sitename.
 */
public class CISInfoProviderImpl {

	public static final String SITE_NAME = "solvilia.cis.sitename";

	private Kernel kernel;

	public void setKernel(Kernel kernel) {
		this.kernel = kernel;
	}

	public GetGlueInfoResponseDocument getGlueInfo(GetGlueInfoRequestDocument request) throws BaseFault {
		String site = kernel.getProperty(SITE_NAME);
		if (site == null)
			throw new BaseFault("No site name is configured (" + SITE_NAME + ")");
		GetGlueInfoResponseDocument response = GetGlueInfoResponseDocument.Factory.newInstance();
		AdminDomainT domain = response.addNewGetGlueInfoResponse().addNewDomains().addNewAdminDomain();
		domain.setID("urn:solvilia:" + site);
		domain.setName(site);
		ComputingServiceT service = domain.addNewComputingService();
		service.setID("urn:solvilia:" + site + ":ComputingService");
		service.setName(site);
		return response;
	}
}
