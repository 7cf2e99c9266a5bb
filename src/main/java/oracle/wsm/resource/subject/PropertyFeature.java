package oracle.wsm.resource.subject;

/**
 * One property attachment: a named value that overrides the agent's configuration.
 */
public class PropertyFeature {

	private final String name;

	private final String value;

	/**
	 * Creates a property attachment.
	 */
	public PropertyFeature(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }

	public String getValue() { return value; }

}
