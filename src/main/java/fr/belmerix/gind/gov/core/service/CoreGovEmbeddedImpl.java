/*
 * Stores governance nodes and edges in an embedded Neo4j graph and answers the core_gov operations
 * on it. The constructor opens the database, and each operation runs in a transaction of its own.
 * Every operation first finds its graph entry by model id, which is the collaboration, knowledge
 * space and client id joined by slashes, through one shared Cypher lookup. Updates create missing
 * entries only when asked to, removals return the entry as it was, and query turns the rows of any
 * Cypher query into a generic model.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.util.CoreEmbeddedUtil;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.gind.emac.gov.core_gov.RemoveEdgeFault;
import fr.gind.emac.gov.core_gov.RemoveNodeFault;
import fr.gind.emac.gov.core_gov.UpdateEdgeFault;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * The core governance service on an embedded Neo4j graph in the folder named by GRAPH_DIRECTORY.
 */
public class CoreGovEmbeddedImpl extends AbstractCoreGov {

	private static final Logger LOG = Logger.getLogger(CoreGovEmbeddedImpl.class.getName());

	public static final String GRAPH_DIRECTORY = "graphDirectory";

	/**
	 * These are the lookups for find: each binds the model id as $id and returns its matches in
	 * column n, a node for NODE and a relationship of any type for EDGE.
	 */
	private static final String NODE = "match (n { modelNodeId: $id }) return n";
	private static final String EDGE = "match ()-[n { modelEdgeId: $id }]->() return n";

	private DatabaseManagementService managementService = null;
	private GraphDatabaseService db = null;

	public CoreGovEmbeddedImpl(Map<String, Object> context) {
		// String.valueOf turns a missing context value into the folder name "null" rather than
		// failing.
		Path directory = Path.of(String.valueOf(context.get(GRAPH_DIRECTORY)));
		managementService = new DatabaseManagementServiceBuilder(directory).build();
		db = managementService.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
		LOG.info("Graph opened in " + directory.toAbsolutePath());
	}

	public void shutdown() {
		managementService.shutdown();
	}

	@Override
	public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) {
		GJaxbUpdateNodeResponse res = new GJaxbUpdateNodeResponse();
		GJaxbNode node = parameters.getNode();
		// The id is scoped by the space, so the same client id in two collaborations gives two
		// graph nodes, e.g. c/ks/a and d/ks/a.
		String modelNodeId = modelId(node.getId(), parameters.getSelectedKnowledgeSpace());
		try (Transaction tx = db.beginTx()) {
			Node n = find(tx, NODE, modelNodeId);
			// A new node gets labels from the space names, keeps both the client id and the scoped
			// id, and starts ACTIF; an existing node keeps its labels and status.
			if (n == null && parameters.isCreateIfNotExist()) {
				n = tx.createNode(labels(parameters.getSelectedKnowledgeSpace()));
				n.setProperty("id", node.getId());
				n.setProperty("modelNodeId", modelNodeId);
				n.setProperty("node_status", "ACTIF");
			}
			if (node.getType() != null) {
				// The type is stored as QName text such as {ns}Process, which type() parses back.
				n.setProperty("type", node.getType().toString());
			}
			// Without this commit, closing the transaction at the end of the try rolls the changes
			// back.
			tx.commit();
		}
		res.setId(node.getId());
		return res;
	}

	@Override
	public GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws UpdateEdgeFault {
		GJaxbUpdateEdgeResponse res = new GJaxbUpdateEdgeResponse();
		GJaxbEdge edge = parameters.getEdge();
		GJaxbSelectedKnowledgeSpace space = parameters.getSelectedKnowledgeSpace();
		try (Transaction tx = db.beginTx()) {
			Node source = find(tx, NODE, modelId(parameters.getSourceNodeId(), space));
			Node target = find(tx, NODE, modelId(parameters.getTargetNodeId(), space));
			// Throwing here skips the commit, so nothing from this call is written.
			if (source == null || target == null) {
				throw new UpdateEdgeFault("Unknown source or target of edge: " + edge.getId(), edge.getId());
			}
			String modelEdgeId = modelId(edge.getId(), space);
			Relationship r = find(tx, EDGE, modelEdgeId);
			// A new relationship always has the Neo4j type edge, with the model type in its type
			// property; an edge found by id keeps its ends even if other ones are given.
			if (r == null && parameters.isCreateIfNotExist()) {
				r = source.createRelationshipTo(target, RelationshipType.withName("edge"));
				r.setProperty("id", edge.getId());
				r.setProperty("modelEdgeId", modelEdgeId);
			}
			if (edge.getType() != null) {
				r.setProperty("type", edge.getType().toString());
			}
			tx.commit();
		}
		res.setId(edge.getId());
		return res;
	}

	@Override
	public GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws RemoveNodeFault {
		GJaxbRemoveNodeResponse res = new GJaxbRemoveNodeResponse();
		try (Transaction tx = db.beginTx()) {
			Node n = find(tx, NODE, modelId(parameters.getId(), parameters.getSelectedKnowledgeSpace()));
			if (n == null) {
				throw new RemoveNodeFault("Unknown node: " + parameters.getId(), parameters.getId());
			}
			// The response is built before the delete, since a deleted node's properties can no
			// longer be read.
			res.setNode(toNode(n));
			// Neo4j refuses to commit the deletion of a node that still has relationships, so all
			// of them, in both directions, go first.
			n.getRelationships().forEach(Relationship::delete);
			n.delete();
			tx.commit();
		}
		return res;
	}

	@Override
	public GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws RemoveEdgeFault {
		GJaxbRemoveEdgeResponse res = new GJaxbRemoveEdgeResponse();
		try (Transaction tx = db.beginTx()) {
			Relationship r = find(tx, EDGE, modelId(parameters.getId(), parameters.getSelectedKnowledgeSpace()));
			if (r == null) {
				throw new RemoveEdgeFault("Unknown edge: " + parameters.getId(), parameters.getId());
			}
			res.setEdge(toEdge(r));
			r.delete();
			tx.commit();
		}
		return res;
	}

	/**
	 * Runs the query and commits; returns each node and relationship of the result once, with the
	 * ends of the relationships, and the parent of each node that is in the model too.
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) {
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		GJaxbGenericModel model = new GJaxbGenericModel();
		Map<Node, GJaxbNode> nodes = new LinkedHashMap<>();
		Set<Relationship> relationships = new LinkedHashSet<>();
		try (Transaction tx = db.beginTx()) {
			// Any Cypher text runs as sent, and the commit below also keeps any writes it makes;
			// row values that are neither nodes nor relationships are ignored.
			Result result = tx.execute(parameters.getQuery());
			while (result.hasNext()) {
				for (Object value : result.next().values()) {
					if (value instanceof Node) {
						// Keying by graph node keeps each node once, in order of first appearance,
						// and lets edges and parents point to the same GJaxbNode.
						nodes.computeIfAbsent((Node) value, CoreGovEmbeddedImpl::toNode);
					} else if (value instanceof Relationship) {
						relationships.add((Relationship) value);
					}
				}
			}
			// The ends of returned relationships join the model even if the query did not return
			// them; returning only r of a-[r]->b yields nodes a and b.
			for (Relationship r : relationships) {
				nodes.computeIfAbsent(r.getStartNode(), CoreGovEmbeddedImpl::toNode);
				nodes.computeIfAbsent(r.getEndNode(), CoreGovEmbeddedImpl::toNode);
			}
			// Parents come from every incoming relationship in the graph, not only the returned
			// ones, but count only if the parent is in the model too; with several, the last one
			// seen wins.
			nodes.forEach((n, node) -> n.getRelationships(Direction.INCOMING).forEach(r -> {
				if ("isParentOf".equals(r.getProperty("type", null)) && nodes.containsKey(r.getStartNode())) {
					node.setParentNode(nodes.get(r.getStartNode()));
				}
			}));
			for (Relationship r : relationships) {
				GJaxbEdge edge = toEdge(r);
				edge.setSource(nodes.get(r.getStartNode()));
				edge.setTarget(nodes.get(r.getEndNode()));
				model.getEdge().add(edge);
			}
			// toNode and toEdge read properties, so they must run before the transaction closes.
			tx.commit();
		}
		model.getNode().addAll(nodes.values());
		res.setSingle(new GJaxbQueryResponse.Single());
		res.getSingle().setGenericModel(model);
		return res;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Transaction tx, String query, String id) {
		Iterator<Object> found = tx.execute(query, Map.of("id", id)).columnAs("n");
		return found.hasNext() ? (T) found.next() : null;
	}

	private static String modelId(String id, GJaxbSelectedKnowledgeSpace space) {
		if (space == null) {
			// With no space, both names are null and string concatenation gives ids like
			// null/null/a.
			return CoreEmbeddedUtil.createIdUsingCollaboration(id, null, null);
		}
		return CoreEmbeddedUtil.createIdUsingCollaboration(id, space.getCollaborationName(), space.getKnowledgeName());
	}

	private static Label[] labels(GJaxbSelectedKnowledgeSpace space) {
		if (space == null) {
			return new Label[0];
		}
		// Null or blank names give no label, so a space c with a blank knowledge name labels the
		// node c only.
		return Stream.of(space.getCollaborationName(), space.getKnowledgeName()).filter(name -> name != null && name.trim().length() > 0).map(Label::label).toArray(Label[]::new);
	}

	private static GJaxbNode toNode(Node n) {
		GJaxbNode node = new GJaxbNode();
		node.setId((String) n.getProperty("id", null));
		node.setType(type(n));
		return node;
	}

	private static GJaxbEdge toEdge(Relationship r) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId((String) r.getProperty("id", null));
		edge.setType(type(r));
		return edge;
	}

	private static QName type(Entity entity) {
		Object type = entity.getProperty("type", null);
		return type == null ? null : QName.valueOf(type.toString());
	}

}
