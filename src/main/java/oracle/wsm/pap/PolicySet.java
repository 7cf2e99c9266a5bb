package oracle.wsm.pap;

import java.util.Arrays;
import java.util.List;

import oracle.wsm.xml.namespace.QualifiedName;

/**
 * The names of the policies in force, in the order they are enforced.
 */
public class PolicySet {

	private final List<QualifiedName> policies;

	/**
	 * Creates a policy set from the given policy names.
	 */
	public PolicySet(QualifiedName... policies) {
		this.policies = Arrays.asList(policies);
	}

	public List<QualifiedName> getPolicies() { return policies; }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return "PolicySet " + policies; }

}
