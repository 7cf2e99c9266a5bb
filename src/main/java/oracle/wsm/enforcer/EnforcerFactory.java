package oracle.wsm.enforcer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.wsm.pep.Enforcer;
import oracle.wsm.xml.namespace.QualifiedName;

/**
 * The built-in enforcers, each under the name of its policy.
 */
public final class EnforcerFactory {

	/** The namespace of the built-in policies. */
	public static final String NAMESPACE = "urn:oracle.wsm:policy";

	/** The built-in enforcers by policy name. */
	public static final Map<QualifiedName,Enforcer> ENFORCERS;

	static {
		Map<QualifiedName,Enforcer> enforcers = new HashMap<QualifiedName,Enforcer>();
		enforcers.put(HTTPBasicAuthenticationEnforcer.POLICY, new HTTPBasicAuthenticationEnforcer());
		enforcers.put(LogEnforcer.POLICY, new LogEnforcer());
		ENFORCERS = Collections.unmodifiableMap(enforcers);
	}

	private EnforcerFactory() {
	}

}
