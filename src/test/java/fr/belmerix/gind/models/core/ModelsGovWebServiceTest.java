/*
 * Starts one ModelsGovWebService on a free local port with a fresh temporary graph, then drives it
 * over raw HTTP: GETs fetch WSDLs and POSTs carry hand-written SOAP envelopes. Responses are
 * checked as text, with double quotes turned into single ones so expectations can be written
 * inline. The server and graph are shared by all tests, so each test publishes into a
 * collaboration of its own name, which keeps its scoped ids apart from the others.
 */
package fr.belmerix.gind.models.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbNode;
import fr.belmerix.gind.models.core.service.ModelsGovImpl;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operations of both services over SOAP, each test in a space of its own.
 */
public class ModelsGovWebServiceTest {

	/** p1 with its child c1, n2, an edge p1 -> n2 and one whose source is not in the model. */
	private static final String MODEL = "<genericModel><node id='p1' type='Process'/><node id='c1' type='Task' parentNode='p1'/><node id='n2' type='Process'/>"
			+ "<edge id='e_p1' type='flow' source='p1' target='n2'/><edge id='e_zz' type='flow' source='zz' target='n2'/></genericModel>";
	/**
	 * This meta model allows the Process and Task node types and flow edges, so extracting with it
	 * returns all the active content of MODEL.
	 */
	private static final String META_MODEL = "<node type='Process'/><node type='Task'/><edge type='flow'/>";

	private static ModelsGovWebService service = new ModelsGovWebService();
	private static String address;

	@BeforeClass
	public static void start() throws Exception {
		address = startOn(service);
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
	}

	private static String startOn(ModelsGovWebService service) throws Exception {
		Map<String, Object> context = new HashMap<>();
		// Port 0 lets the system pick a free port; the socket closes at the end of the try so the
		// service can bind that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			context.put(SPIWebServicePrimitives.ADDRESS, "http://127.0.0.1:" + socket.getLocalPort());
		}
		// Each start gets an empty graph folder, so a second service in the same run does not open
		// the first one's database.
		context.put(CoreGovEmbeddedImpl.GRAPH_DIRECTORY, Files.createTempDirectory("graph").toString());
		service.start(context);
		return (String) context.get(SPIWebServicePrimitives.ADDRESS);
	}

	private static String call(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.getOutputStream().write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + body + "</s:Body></s:Envelope>").getBytes());
		}
		// Error responses such as SOAP faults are read from the error stream, so they come back as
		// text rather than as an IOException.
		return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes()).replace('"', '\'');
	}

	private static String models(String operation, String collaboration, String content) throws Exception {
		return call(address + "/gov_models", "<m:" + operation + " xmlns:m='http://www.emac.gind.fr/gov/models_gov/'>" + content
				+ "<selectedKnowledgeSpace><collaborationName>" + collaboration + "</collaborationName><knowledgeName>ks</knowledgeName></selectedKnowledgeSpace></m:" + operation + ">");
	}

	private static String core(String operation, String content) throws Exception {
		// Core calls send no selectedKnowledgeSpace element, so their ids stay apart from the
		// models' collaborations.
		return call(address + "/gov_core", "<m:" + operation + " xmlns:m='http://www.emac.gind.fr/gov/core_gov/'>" + content + "</m:" + operation + ">");
	}

	private static String extract(String collaboration, String metaModel) throws Exception {
		return models("extractModel", collaboration, "<effectiveMetaModel name='mm'>" + metaModel + "</effectiveMetaModel>");
	}

	private static void has(String response, String expected) {
		assertTrue(response, response.contains(expected));
	}

	@Test
	public void startServesBothContractsAndStopClosesThem() throws Exception {
		has(call(address + "/gov_models?wsdl", null), "name='models_gov'");
		has(call(address + "/gov_core?wsdl", null), "name='core_gov'");
		ModelsGovWebService other = new ModelsGovWebService();
		String otherAddress = startOn(other);
		other.stop();
		// A stopped service no longer listens on its port, so the connection fails.
		assertThrows(ConnectException.class, () -> call(otherAddress + "/gov_models?wsdl", null));
	}

	@Test
	public void publishStoresNodesEdgesAndOneParentRelationship() throws Exception {
		// e_zz is left out because its source zz is not in the model, and c1's parent p1 yields
		// the one parent relationship.
		has(models("publishModel", "publish", MODEL), "<nodesId><id>p1</id><id>c1</id><id>n2</id></nodesId><edgesId><id>e_p1</id></edgesId><parentRelationshipsId><id>specModel_p1_c1</id>");
	}

	@Test
	public void extractReturnsActiveNodesAndEdgesOfTheMetaModelTypes() throws Exception {
		models("publishModel", "extract", MODEL);
		has(extract("extract", META_MODEL), " name='extract-model-from-mm' fromMetaModel='mm'><node id='p1' type='Process'/><node id='c1' type='Task' parentNode='p1'/>"
				+ "<node id='n2' type='Process'/><edge id='e_p1' type='flow' source='p1' target='n2'/></genericModel><parentRelationshipsId><id>p1</id></parentRelationshipsId>");
		// without edge types no edge comes back; c1's parent is not in the model extracted, so it has none
		has(extract("extract", "<node type='Task'/>"), "'><node id='c1' type='Task'/></genericModel><parentRelationshipsId/>");
		// An empty meta model matches nothing, so the generic model comes back empty.
		has(extract("extract", ""), "fromMetaModel='mm'/></ns2:extractModelResponse>");
	}

	@Test
	public void freezeHidesTheGivenNodesOrTheWholeSpace() throws Exception {
		models("publishModel", "freeze", MODEL);
		// Freezing the two listed nodes leaves only p1 to extract, and freezing with an empty
		// model then counts all 3 nodes of the space.
		has(models("freezeModel", "freeze", "<genericModel><node id='c1'/><node id='n2'/></genericModel>"), "<count>2</count>");
		has(extract("freeze", META_MODEL), "'><node id='p1' type='Process'/></genericModel>");
		has(models("freezeModel", "freeze", "<genericModel/>"), "<count>3</count>");
	}

	@Test
	public void unpublishRemovesTheModelAndPassesOverUnknownNodes() throws Exception {
		models("publishModel", "unpublish", MODEL);
		// The extra node named unknown is not in the graph and is skipped without a fault.
		has(models("unpublishModel", "unpublish", MODEL.replace("</genericModel>", "<node id='unknown'/></genericModel>")),
				"<nodesId><id>p1</id><id>c1</id><id>n2</id></nodesId><edgesId><id>e_p1</id></edgesId><parentRelationshipsId><id>specModel_p1_c1</id>");
		// After unpublishing, nothing is left in the space to extract.
		has(extract("unpublish", META_MODEL), "'/><parentRelationshipsId/>");
	}

	@Test
	public void extractionRuleEscapesLabelsAndQuotes() {
		GJaxbEffectiveMetaModel metaModel = new GJaxbEffectiveMetaModel();
		metaModel.getNode().add(new GJaxbNode());
		metaModel.getNode().get(0).setType(QName.valueOf("{ns}B'\\"));
		metaModel.getEdge().add(new GJaxbEdge());
		metaModel.getEdge().get(0).setType(new QName("r"));
		String type = "type = '{ns}B\\'\\\\'";
		// In the expected rule, the backtick in the label is doubled, and the quote and the
		// backslash in the type each get a backslash before them.
		assertEquals("match (n:`c``d` { node_status : 'ACTIF' } ) where n." + type + " optional match (n1:`c``d` { node_status : 'ACTIF' })-[r]-(n2:`c``d` { node_status : 'ACTIF' }) where (r.type = 'r') AND (n1."
				+ type + ") AND (n2." + type + ") return distinct n, r", ModelsGovImpl.createExtractionRuleFromMetaModel(metaModel, "c`d", " "));
	}

	@Test
	public void coreAnswersOnItsOwnAndFaultsOnUnknownIds() throws Exception {
		has(core("updateNode", "<node id='a' type='T'/><createIfNotExist>true</createIfNotExist>"), "<id>a</id>");
		core("updateNode", "<node id='b' type='T'/><createIfNotExist>true</createIfNotExist>");
		String edge = "<edge id='ab' type='isParentOf'/><sourceNodeId>a</sourceNodeId><targetNodeId>%s</targetNodeId><createIfNotExist>true</createIfNotExist>";
		has(core("updateEdge", String.format(edge, "b")), "<id>ab</id>");
		// The query returns only the relationship, yet the response holds both its ends, and b
		// gets parent a through the isParentOf type.
		has(core("query", "<query>match ()-[r]-&gt;() where r.id = 'ab' return r</query>"),
				"<genericModel><node id='a' type='T'/><node id='b' type='T' parentNode='a'/><edge id='ab' type='isParentOf' source='a' target='b'/></genericModel>");
		// An edge whose target was never created faults.
		has(core("updateEdge", String.format(edge, "unknown")), "<ns2:fault");
		has(core("removeEdge", "<id>ab</id>"), "<edge id='ab' type='isParentOf'/>");
		// The second removal of the same id faults, since the first one already deleted it.
		has(core("removeEdge", "<id>ab</id>"), "<ns2:fault");
		has(core("removeNode", "<id>a</id>"), "<node id='a' type='T'/>");
		has(core("removeNode", "<id>a</id>"), "<ns2:fault");
	}
}
