package oracle.wsm.resource.subject;

import oracle.wsm.pap.PolicySet;
import oracle.wsm.resource.ResourceIdentifier;

/**
 * A policy subject: the resource and the policies attached to it.
 */
public class PolicySubjectDefinition {

	private final ResourceIdentifier resource;

	private final PolicySet policySet;

	/**
	 * Creates the definition of a policy subject.
	 */
	public PolicySubjectDefinition(ResourceIdentifier resource, PolicySet policySet) {
		this.resource = resource;
		this.policySet = policySet;
	}

	public PolicySet getPolicySet() { return policySet; }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return "PolicySubjectDefinition [resource=" + resource + ", policySet=" + policySet + "]"; }

}
