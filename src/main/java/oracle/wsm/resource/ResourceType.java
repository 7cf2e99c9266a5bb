package oracle.wsm.resource;

/**
 * The kinds of resource that policies are attached to.
 */
public enum ResourceType {

	/** A stand-alone REST (HTTP) client application. */
	STANDALONE_REST_CLIENT

}
