package oracle.wsm.resource;

/**
 * The terms that identify a resource.
 */
public enum ResourceTerm {

	/** The platform the resource runs on. */
	PLATFORM,

	/** The application the resource belongs to. */
	APPLICATION,

	/** The URI of the resource. */
	URI

}
