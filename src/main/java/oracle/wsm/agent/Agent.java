package oracle.wsm.agent;

import java.util.Properties;

import oracle.wsm.pap.PolicySet;
import oracle.wsm.resource.subject.PolicySubjectDefinition;

/**
 * The basic WSM Client Agent: it holds a policy subject and the configuration it is enforced with.
 */
public class Agent {

	/** The agent configuration; it may hold credentials. */
	protected final Properties environment;

	/** The policies in force for this agent. */
	protected final PolicySet runtimePolicySet;

	private final PolicySubjectDefinition definition;

	/**
	 * Creates an agent for the given policy subject.
	 */
	public Agent(PolicySubjectDefinition definition, Properties properties) {
		this.definition = definition;
		this.environment = properties;
		this.runtimePolicySet = definition.getPolicySet();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return "Agent [definition=" + definition + "]"; }

}
