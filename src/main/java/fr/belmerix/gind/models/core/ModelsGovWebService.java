/*
 * Starts an embedded core governance service from the init context and registers it under
 * "gov_core". A models service built on that same core instance is registered under "gov_models",
 * and stop shuts the core down before the inherited stop runs.
 */
package fr.belmerix.gind.models.core;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.belmerix.gind.models.core.service.ModelsGovImpl;

import java.util.Map;
import java.util.logging.Logger;

public class ModelsGovWebService extends SPIWebServicePrimitives {

	private static final Logger LOG = Logger.getLogger(ModelsGovWebService.class.getName());

	private CoreGovEmbeddedImpl coreGov = null;
	private ModelsGovImpl modelsGov = null;

	public void onInit(Map<String, Object> context) {
		try {
			coreGov = new CoreGovEmbeddedImpl(context);
			modelsGov = new ModelsGovImpl(coreGov);
			registerWSImplementation("gov_core",coreGov);
			registerWSImplementation("gov_models",modelsGov);

		} catch (Exception e) {
			// onInit declares no checked exception, so any failure while building or registering
			// is rethrown unchecked.
			throw new UncheckedException(e);
		}
	}

	@Override
	public void stop() throws Exception {
		coreGov.shutdown();
		super.stop();
	}

}
