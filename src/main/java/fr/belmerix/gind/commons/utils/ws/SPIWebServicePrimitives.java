package fr.belmerix.gind.commons.utils.ws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;

/**
 * Base of a service module: onInit registers each endpoint at the context's ADDRESS + "/" + name.
 */
public abstract class SPIWebServicePrimitives {

	private static final Logger LOG = Logger.getLogger(SPIWebServicePrimitives.class.getName());

	public static final String ADDRESS = "address";

	private final Bus bus = BusFactory.newInstance().createBus();
	private final List<EndpointImpl> endpoints = new ArrayList<>();
	private String address = null;

	public abstract void onInit(Map<String, Object> context);

	public void start(Map<String, Object> context) throws Exception {
		address = (String) context.get(ADDRESS);
		onInit(context);
	}

	public void registerWSImplementation(String name, Object implementation) {
		EndpointImpl endpoint = new EndpointImpl(bus, implementation);
		// As JAXB's default: a reference to a node that is not in the model comes out null.
		endpoint.setProperties(Map.of("set-jaxb-validation-event-handler", false));
		endpoint.publish(address + "/" + name);
		endpoints.add(endpoint);
		LOG.info("Web service published: " + address + "/" + name + "?wsdl");
	}

	public void stop() throws Exception {
		for (EndpointImpl endpoint : endpoints) {
			endpoint.stop();
		}
		bus.shutdown(true);
	}

}
