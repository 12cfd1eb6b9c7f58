/*
 * Implements the models governance web service by turning whole generic models into single-node,
 * single-edge and query calls on one shared core governance service. Publishing upserts every
 * node, then every edge, then one "isParentOf" edge per node that has a parent. Unpublishing
 * removes edges, then those parent edges, then nodes. Extraction builds a Cypher-style query from
 * a meta-model and returns the matching active nodes and relationships. Freezing sets node_status
 * to 'FREEZE' through one update query per node. The caller's collaboration and knowledge names
 * are copied into the core requests so that each call works inside that knowledge space.
 */
package fr.belmerix.gind.models.core.service;

import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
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
import fr.belmerix.gind.gov.core_gov.ObjectFactory;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishModelResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.gind.emac.gov.core_gov.RemoveEdgeFault;
import fr.gind.emac.gov.core_gov.RemoveNodeFault;
import fr.gind.emac.gov.core_gov.UpdateEdgeFault;
import fr.gind.emac.gov.models_gov.ExtractModelFault;
import fr.gind.emac.gov.models_gov.FreezeModelFault;
import fr.gind.emac.gov.models_gov.ModelsGov;
import fr.gind.emac.gov.models_gov.PublishModelFault;
import fr.gind.emac.gov.models_gov.UnpublishModelFault;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.namespace.QName;

@WebService(serviceName = "models_gov", portName = "models_govSOAP", targetNamespace = "http://www.emac.gind.fr/gov/models_gov/", wsdlLocation = "classpath:wsdl/models-gov.wsdl", endpointInterface = "fr.gind.emac.gov.models_gov.ModelsGov")
public class ModelsGovImpl implements ModelsGov {

	private static final Logger LOG = Logger.getLogger(ModelsGovImpl.class.getName());

	private ObjectFactory factory = new ObjectFactory();

	/**
	 * Core service that receives every node, edge and query call made here; the web service
	 * wrapper passes in the same instance it registers as "gov_core".
	 */
	private AbstractCoreGov coreGov = null;

	public ModelsGovImpl(AbstractCoreGov coreGov) {
		this.coreGov = coreGov;
	}

	/**
	 * Returns the ids the core reports for each upserted node, edge and parent edge. A node or
	 * edge whose update throws is logged and left out, so each list can be shorter than the input.
	 */
	@Override
	public GJaxbPublishModelResponse publishModel(GJaxbPublishModel parameters) throws PublishModelFault {
		GJaxbPublishModelResponse res = new GJaxbPublishModelResponse();

		try {

			res.setNodesId(new GJaxbPublishModelResponse.NodesId());
			List<GJaxbNode> nodes = parameters.getGenericModel().getNode();
			// One request object is reused for every node, and only its node changes between
			// calls, so the view and knowledge space are set once before the loop.
			GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
			updateNode.setViewName(parameters.getViewName());
			if (parameters.getSelectedKnowledgeSpace() != null) {
				updateNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				updateNode.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
				updateNode.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			}
			updateNode.setCreateIfNotExist(true);
			for (GJaxbNode node : nodes) {
				try {
					updateNode.setNode(node);
					GJaxbUpdateNodeResponse updateNodeResponse = coreGov.updateNode(updateNode);
					res.getNodesId().getId().add(updateNodeResponse.getId());
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Impossible to update node: " + node.getId() + " => " + e.getMessage(), e);
				}
			}

			res.setEdgesId(new GJaxbPublishModelResponse.EdgesId());
			List<GJaxbEdge> edges = parameters.getGenericModel().getEdge();

			for (GJaxbEdge edge : edges) {
				GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
				try {
					updateEdge.setEdge(edge);
					if (parameters.getSelectedKnowledgeSpace() != null) {
						updateEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						updateEdge.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
						updateEdge.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
					}
					// An edge with no source or target throws here and is caught below, so only
					// that edge is skipped and the loop goes on.
					updateEdge.setSourceNodeId(edge.getSource().getId());
					updateEdge.setTargetNodeId(edge.getTarget().getId());
					updateEdge.setViewName(parameters.getViewName());
					updateEdge.setCreateIfNotExist(true);
					GJaxbUpdateEdgeResponse updateEdgeResponse = coreGov.updateEdge(updateEdge);
					res.getEdgesId().getId().add(updateEdgeResponse.getId());
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Impossible to update edge: " + edge.getId() + " => " + e.getMessage(), e);
				}
			}
			// add parent child relationship
			res.setParentRelationshipsId(new GJaxbPublishModelResponse.ParentRelationshipsId());
			for (GJaxbNode node : nodes) {
				if (node.getParentNode() != null) {
					GJaxbEdge edge = new GJaxbEdge();
					edge.setSource(node.getParentNode());
					edge.setTarget(node);
					edge.setType(new QName("isParentOf"));
					GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
					try {
						updateEdge.setEdge(edge);
						if (parameters.getSelectedKnowledgeSpace() != null) {
							updateEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
							updateEdge.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
							updateEdge.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
						}
						updateEdge.setSourceNodeId(edge.getSource().getId());
						updateEdge.setTargetNodeId(edge.getTarget().getId());
						// This sets the id on the same edge object the request already holds. For
						// parent "p1" and child "c1" it gives "specModel_p1_c1", the id that
						// unpublishModel removes.
						edge.setId("specModel_" + edge.getSource().getId() + "_" + edge.getTarget().getId());
						updateEdge.setViewName(parameters.getViewName());
						updateEdge.setCreateIfNotExist(true);
						GJaxbUpdateEdgeResponse updateEdgeResponse = coreGov.updateEdge(updateEdge);
						res.getParentRelationshipsId().getId().add(updateEdgeResponse.getId());
					} catch (UpdateEdgeFault e) {
						LOG.warning("Impossible to add edge: " + edge);
					}
				}
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, e.getMessage(), e);
			// Reached for failures outside the per-item catches, such as a request with no generic
			// model; the caller then gets no partial result.
			throw new PublishModelFault(e.getMessage(), e);
		}

	}

	@Override
	public GJaxbUnpublishModelResponse unpublishModel(GJaxbUnpublishModel parameters) throws UnpublishModelFault {
		GJaxbUnpublishModelResponse res = new GJaxbUnpublishModelResponse();

		try {

			// Edges go first: removing a node removes its relationships with it.
			List<GJaxbEdge> edges = parameters.getGenericModel().getEdge();
			res.setEdgesId(new GJaxbUnpublishModelResponse.EdgesId());

			for (GJaxbEdge edge : edges) {
				GJaxbRemoveEdge removeEdge = new GJaxbRemoveEdge();
				removeEdge.setId(edge.getId());
				removeEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				removeEdge.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
				removeEdge.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
				removeEdge.setViewName(parameters.getViewName());
				try {
					GJaxbRemoveEdgeResponse removeEdgeResponse = coreGov.removeEdge(removeEdge);
					res.getEdgesId().getId().add(removeEdgeResponse.getEdge().getId());
				} catch (RemoveEdgeFault e) {
					LOG.warning("Impossible to remove node: " + edge);
				}
			}

			List<GJaxbNode> nodes = parameters.getGenericModel().getNode();
			// remove parent child relationship
			res.setParentRelationshipsId(new GJaxbUnpublishModelResponse.ParentRelationshipsId());
			// Rebuilds each parent edge the same way publishModel does, so only parent links still
			// present in the request model get removed.
			for (GJaxbNode node : nodes) {
				if (node.getParentNode() != null) {
					GJaxbEdge edge = new GJaxbEdge();
					edge.setSource(node.getParentNode());
					edge.setTarget(node);
					edge.setType(new QName("isParentOf"));
					// The id that publishModel gives; for parent "p1" and child "c1" it is
					// "specModel_p1_c1".
					edge.setId("specModel_" + edge.getSource().getId() + "_" + edge.getTarget().getId());
					GJaxbRemoveEdge removeEdge = new GJaxbRemoveEdge();
					removeEdge.setId(edge.getId());
					removeEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					removeEdge.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
					removeEdge.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
					removeEdge.setViewName(parameters.getViewName());
					try {
						GJaxbRemoveEdgeResponse removeEdgeResponse = coreGov.removeEdge(removeEdge);
						res.getParentRelationshipsId().getId().add(removeEdgeResponse.getEdge().getId());
					} catch (RemoveEdgeFault e) {
						LOG.warning("Impossible to remove edge: " + edge);
					}
				}
			}

			res.setNodesId(new GJaxbUnpublishModelResponse.NodesId());
			// Nodes are removed last. A RemoveNodeFault is ignored without logging, and that
			// node's id is left out of the result.
			for (GJaxbNode node : nodes) {
				GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
				removeNode.setId(node.getId());
				removeNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				removeNode.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
				removeNode.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
				removeNode.setViewName(parameters.getViewName());
				try {
					GJaxbRemoveNodeResponse removeNodeResponse = coreGov.removeNode(removeNode);
					res.getNodesId().getId().add(removeNodeResponse.getNode().getId());
				} catch (RemoveNodeFault fault) {
				}
			}

			return res;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new UnpublishModelFault(e.getMessage(), e);
		}
	}

	/**
	 * Builds a Cypher-style query that matches nodes with node_status 'ACTIF' whose type is one of
	 * the meta-model's node types. Non-blank collaboration and knowledge names become labels, and
	 * blank or null ones add none. For collaboration "c", no knowledge space, and node types A and
	 * B without namespace and with no edge types, it gives: match (n:`c` { node_status : 'ACTIF' }
	 * ) where n.type = 'A' OR n.type = 'B' return distinct n. The meta-model needs at least one
	 * node type, or the text ends in a bare "where".
	 */
	public static String createExtractionRuleFromMetaModel(GJaxbEffectiveMetaModel metaModel, String collaborationName, String knowledgeSpaceName) {
		String res = "";

		String collaborationTags = "";
		if (collaborationName != null && collaborationName.trim().length() > 0) {
			collaborationTags = collaborationTags + ":`" + escapeLabel(collaborationName) + "`";
		}
		if (knowledgeSpaceName != null && knowledgeSpaceName.trim().length() > 0) {
			collaborationTags = collaborationTags + ":`" + escapeLabel(knowledgeSpaceName) + "`";
		}
		res = res + "match (n" + collaborationTags + " { node_status : 'ACTIF' } ) where ";

		// Each clause is prefixed by the separator, which is empty for the first clause, so no
		// leading OR appears.
		String or = "";
		for (fr.belmerix.gind.modeler.metamodel.GJaxbNode node : metaModel.getNode()) {
			res = res + or + "n.type = '" + escapeStringLiteral(node.getType().toString().trim()) + "'";
			or = " OR ";
		}
		or = "";
		// With edge types, an optional match adds relationships of a listed type between two
		// active nodes of listed types. Rows for n without such a relationship are still returned,
		// with r null.
		if (!metaModel.getEdge().isEmpty()) {
			res = res + " optional match (n1" + collaborationTags + " { node_status : 'ACTIF' })-[r]-(n2" + collaborationTags + " { node_status : 'ACTIF' }) where (";
			for (fr.belmerix.gind.modeler.metamodel.GJaxbEdge edge : metaModel.getEdge()) {
				res = res + or + "r.type = '" + escapeStringLiteral(edge.getType().toString().trim()) + "'";
				or = " OR ";
			}
			res = res + ") AND (";
			or = "";
			for (fr.belmerix.gind.modeler.metamodel.GJaxbNode node : metaModel.getNode()) {
				res = res + or + "n1.type = '" + escapeStringLiteral(node.getType().toString().trim()) + "'";
				or = " OR ";
			}
			res = res + ") AND (";
			or = "";
			for (fr.belmerix.gind.modeler.metamodel.GJaxbNode node : metaModel.getNode()) {
				res = res + or + "n2.type = '" + escapeStringLiteral(node.getType().toString().trim()) + "'";
				or = " OR ";
			}
			res = res + ") return distinct n, r";
		} else {
			res = res + " return distinct n";
		}

		LOG.finest("extract rule: \n" + res);
		return res;
	}

	/**
	 * Doubles backticks so that a name cannot close its backtick-quoted label early; a`b becomes
	 * `a``b` once wrapped.
	 */
	private static String escapeLabel(String name) {
		return name.replace("`", "``");
	}

	/**
	 * Backslashes are escaped before quotes, because the other order would double the backslash
	 * just added in front of a quote. a'b becomes a\'b and a\b becomes a\\b.
	 */
	private static String escapeStringLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public GJaxbExtractModelResponse extractModel(GJaxbExtractModel parameters) throws ExtractModelFault {
		GJaxbEffectiveMetaModel metaModel = parameters.getEffectiveMetaModel();
		GJaxbExtractModelResponse res = new GJaxbExtractModelResponse();
		GJaxbQuery query = new GJaxbQuery();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();
			res.setGenericModel(model);
			model.setInstanceId("extract-model-" + UUID.randomUUID().toString());

			if (metaModel != null) {
				model.setFromMetaModel(metaModel.getName());
				if (metaModel.getName() != null) {
					// Only the local part is used, so a meta-model named {ns}Process gives
					// extract-model-from-Process.
					model.setName("extract-model-from-" + metaModel.getName().getLocalPart());
				} else {
					model.setName(model.getInstanceId());
				}
			}
			String collaborationName = null;
			String knowledgeSpaceName = null;
			if (parameters.getSelectedKnowledgeSpace() != null) {
				collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
				knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
			}

			if (parameters.getEffectiveMetaModel() != null && !parameters.getEffectiveMetaModel().getNode().isEmpty()) {
				query.setQuery(createExtractionRuleFromMetaModel(parameters.getEffectiveMetaModel(), collaborationName, knowledgeSpaceName));
				if (metaModel != null) {
					query.setViewName(parameters.getViewName());
				}

				query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

				System.out.println("\n\n*********************** Extraction request:" + query.getQuery());
				GJaxbQueryResponse qresponse = coreGov.query(query);

				GJaxbGenericModel gResp = null;
				// With no single result in the response, the model stays empty but the call still
				// succeeds.
				if (qresponse.getSingle() != null) {
					gResp = qresponse.getSingle().getGenericModel();
				}
				if (gResp != null) {
					model.getNode().addAll(gResp.getNode());
					model.getEdge().addAll(gResp.getEdge());
				}
				// compute info parent/children relationship
				res.setParentRelationshipsId(new GJaxbExtractModelResponse.ParentRelationshipsId());
				// Adds the parent node id once per child, so a parent with two extracted children
				// is listed twice; these entries are node ids, not edge ids.
				for (GJaxbNode gnode : model.getNode()) {
					if (gnode.getParentNode() != null) {
						res.getParentRelationshipsId().getId().add(gnode.getParentNode().getId());
					}
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, "Impossible to realize this query: " + query.getQuery());
			throw new ExtractModelFault(e.getMessage(), e);
		}
	}

	@Override
	public GJaxbFreezeModelResponse freezeModel(GJaxbFreezeModel parameters) throws FreezeModelFault {
		GJaxbFreezeModelResponse res = new GJaxbFreezeModelResponse();
		GJaxbQuery query = new GJaxbQuery();
		try {
			String collaborationName = null;
			String knowledgeSpaceName = null;
			if (parameters.getSelectedKnowledgeSpace() != null) {
				collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
				knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
			}
			GJaxbGenericModel model = parameters.getGenericModel();

			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

			// With no nodes given, the nodes to freeze are read from the core. The read covers all
			// nodes when either name is null, else only nodes carrying both labels.
			if (model == null || model.getNode().isEmpty()) {

				query.setQuery("match (n) return n");
				if (collaborationName != null && knowledgeSpaceName != null) {
					query.setQuery("match (n:`" + escapeLabel(collaborationName) + "`:`" + escapeLabel(knowledgeSpaceName) + "`) return n");
				}
				System.out.println("\n\n*********************** Extraction request:" + query.getQuery() + "\n\n");
				GJaxbQueryResponse qresponse = coreGov.query(query);

				if (qresponse.getSingle() != null) {
					model = qresponse.getSingle().getGenericModel();
				}
			}
			res.setCount(0);
			if (model != null) {
				for (GJaxbNode node : model.getNode()) {
					// One update query per node, matched on the id that CoreEmbeddedUtil builds
					// from the node id and the two names; the query object keeps the knowledge
					// space set above.
					query.setQuery("match (n { modelNodeId: '" + escapeStringLiteral(CoreEmbeddedUtil.createIdUsingCollaboration(node.getId(), collaborationName, knowledgeSpaceName))
							+ "'} ) set n.node_status = 'FREEZE' return n");
					System.out.println("\n\n*********************** freeze request:" + query.getQuery() + "\n\n");
					coreGov.query(query);
				}
				// The count is the number of nodes queried, whether or not each query matched a
				// stored node, and it is set only after all of them return.
				res.setCount(model.getNode().size());
			}
			return res;
		} catch (Exception e) {
			// The first failing query stops the remaining ones, so nodes before it stay frozen and
			// no count is returned.
			LOG.log(Level.SEVERE, "Impossible to realize this query: " + query.getQuery());
			throw new FreezeModelFault(e.getMessage(), e);
		}
	}

}
