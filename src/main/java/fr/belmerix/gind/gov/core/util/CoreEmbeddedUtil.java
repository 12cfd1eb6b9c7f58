package fr.belmerix.gind.gov.core.util;

public class CoreEmbeddedUtil {

	/**
	 * The id under which the core keeps a node or an edge of a collaboration and knowledge space.
	 */
	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		return collaborationName + "/" + knowledgeSpaceName + "/" + id;
	}

}
