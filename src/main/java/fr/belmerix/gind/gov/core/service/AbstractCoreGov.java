package fr.belmerix.gind.gov.core.service;

import fr.gind.emac.gov.core_gov.CoreGov;

import javax.jws.WebService;

/**
 * The core governance service, published with the core_gov contract.
 */
@WebService(serviceName = "core_gov", portName = "core_govSOAP", targetNamespace = "http://www.emac.gind.fr/gov/core_gov/", wsdlLocation = "classpath:wsdl/core-gov.wsdl", endpointInterface = "fr.gind.emac.gov.core_gov.CoreGov")
public abstract class AbstractCoreGov implements CoreGov {

}
