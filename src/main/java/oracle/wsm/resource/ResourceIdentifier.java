package oracle.wsm.resource;

import java.util.EnumMap;
import java.util.Map;

/**
 * Identifies a resource by its type and terms.
 */
public class ResourceIdentifier {

	private final ResourceType type;

	private final Map<ResourceTerm,String> terms = new EnumMap<ResourceTerm,String>(ResourceTerm.class);

	/**
	 * Creates an identifier; the term values are kept as given.
	 */
	public ResourceIdentifier(ResourceType type, Map<ResourceTerm,String> terms) {
		this.type = type;
		this.terms.putAll(terms);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return "ResourceIdentifier [type=" + type + ", terms=" + terms + "]"; }

}
