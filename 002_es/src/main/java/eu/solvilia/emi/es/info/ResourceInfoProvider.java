/*
 * Builds GLUE records for this site, one instance per Kernel, created by get and kept as a kernel
 * attribute. getComputingService asks the CIS info provider for its GLUE document, takes the first
 * computing service of the first admin domain and points that service's first endpoint (adding one
 * if there is none) at the ResourceInfoService address. getActivityManagerService builds a
 * ServiceT from scratch for the ActivityManagementService deployed in the XFire kernel. Both
 * results are given the type "emi-eu.solvilia.es.info".
 */
package eu.solvilia.emi.es.info;

import de.fzj.solvilia.cisprovider.impl.CISInfoProviderImpl;
import de.fzj.solvilia.cisprovider.xmlbeans.GetGlueInfoRequestDocument;
import de.fzj.solvilia.cisprovider.xmlbeans.GetGlueInfoResponseDocument;
import de.fzj.solvilia.wsrflite.Kernel;
import de.fzj.solvilia.wsrflite.utils.WSServerUtilities;
import de.fzj.solvilia.wsrflite.xfire.XFireKernel;
import de.fzj.solvilia.wsrflite.xmlbeans.BaseFault;

import org.codehaus.xfire.service.Service;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingEndpointT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ComputingServiceT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.EndpointHealthStateT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.EndpointT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.QualityLevelT;
import org.ogf.schemas.glue.x2009.x03.spec20R1.ServiceT;

/**
 * Builds GLUE descriptions of this site's computing service and of the activity management
 * service, both tagged with the type "emi-eu.solvilia.es.info".
 */
public class ResourceInfoProvider {

	private final Kernel kernel;
	
	private ResourceInfoProvider(Kernel kernel) {
		this.kernel=kernel;
	}
	
	/**
	 * The lock is on the class, so two concurrent first calls cannot both find the attribute empty
	 * and each create an instance. The kernel attribute keyed by this class holds the one instance
	 * for that kernel.
	 */
	public static synchronized ResourceInfoProvider get(Kernel kernel){
		ResourceInfoProvider ip=(ResourceInfoProvider)kernel.getAttribute(ResourceInfoProvider.class);
		if(ip==null){
			ip=new ResourceInfoProvider(kernel);
			kernel.setAttribute(ResourceInfoProvider.class,ip);
		}
		return ip;
	}

	public ComputingServiceT getComputingService()throws Exception{
		CISInfoProviderImpl cip = new CISInfoProviderImpl();
		cip.setKernel(kernel);
		GetGlueInfoRequestDocument req=GetGlueInfoRequestDocument.Factory.newInstance();
		ComputingServiceT csT=null;
		try{
			GetGlueInfoResponseDocument res = cip.getGlueInfo(req);
			// Only the first admin domain and its first computing service are described; any other
			// domains or services in the response are ignored.
			csT=res.getGetGlueInfoResponse().getDomains().getAdminDomainArray(0).getComputingServiceArray(0);
			csT.setType("emi-eu.solvilia.es.info");

			ComputingEndpointT et=null;
			// An existing first endpoint has its URL replaced. A new endpoint is added only when
			// the service has none.
			if(csT.getComputingEndpointArray().length>0){
				et=csT.getComputingEndpointArray(0);
			}
			else{
				et=csT.addNewComputingEndpoint();
			}
			String name = "ResourceInfoService";
			String url = WSServerUtilities.makeAddress(name, kernel);
			et.setURL(url);
			et.addWSDL(url+"?wsdl");
		}
		catch(BaseFault e){
			// Only a BaseFault from getGlueInfo is wrapped here; any other exception propagates
			// unchanged.
			throw new Exception("Error in getting resource info",e);
		}
		return csT;
	}
	
	public ServiceT getActivityManagerService()throws Exception{
		Service s = XFireKernel.get(kernel).getService("ActivityManagementService");
		ServiceT sT=null;
		// A missing ActivityManagementService gives a null result rather than an exception.
		if (s==null) return null;
		try{
			String serviceName=s.getSimpleName();

			// The service and its endpoint share one ID, "urn:solvilia:" plus the simple name.
			String id="urn:solvilia:"+serviceName;
			sT=ServiceT.Factory.newInstance();
			sT.setID(id);
			sT.setName(serviceName);
			sT.setQualityLevel(QualityLevelT.PRODUCTION);
			sT.setType("emi-eu.solvilia.es.info");
			EndpointT eprT=sT.addNewEndpoint();
			eprT.setID(id);
			String url=WSServerUtilities.makeAddress(serviceName, kernel);
			eprT.setURL(url);
			eprT.setHealthState(EndpointHealthStateT.OK);
			eprT.setName(serviceName);
			eprT.addWSDL(url+"?wsdl");

		}catch(Exception e){
			// Any exception while building the record is rethrown wrapped under this one message.
			throw new Exception("Error in getting service info",e);
		}
		return sT;
	}	
}
