/*
 * Reads the port (models.port, default 9080) and the graph folder (models.graph, default
 * data/graph) from system properties, starts the models web service with them, and registers a
 * hook that stops it when the JVM exits.
 */
package fr.belmerix.gind.models.core;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the service on 127.0.0.1; ending the process stops it.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put(SPIWebServicePrimitives.ADDRESS, "http://127.0.0.1:" + System.getProperty("models.port", "9080"));
		context.put(CoreGovEmbeddedImpl.GRAPH_DIRECTORY, System.getProperty("models.graph", "data/graph"));
		ModelsGovWebService service = new ModelsGovWebService();
		service.start(context);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.stop();
			} catch (Exception e) {
				// A Runnable may not throw checked exceptions, so a failure of stop is wrapped.
				throw new UncheckedException(e);
			}
		}));
	}

}
