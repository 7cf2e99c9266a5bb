package oracle.wsm.enforcer;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import oracle.wsm.pep.ClientEnforcementContext;
import oracle.wsm.pep.Enforcer;
import oracle.wsm.xml.namespace.QualifiedName;

/**
 * Logs the exchange and the content of its messages at INFO.
 */
public class LogEnforcer implements Enforcer {

	/** The name of the policy. */
	public static final QualifiedName POLICY = new QualifiedName(EnforcerFactory.NAMESPACE, "log");

	private static final Logger LOGGER = Logger.getLogger(LogEnforcer.class.getName());

	/* (non-Javadoc)
	 * @see oracle.wsm.pep.Enforcer#enforceTransport(oracle.wsm.pep.ClientEnforcementContext, boolean)
	 */
	public void enforceTransport(ClientEnforcementContext context, boolean request) {
		LOGGER.info((request ? "Request to " : "Response from ") + context.getApplicationURL());
	}

	/* (non-Javadoc)
	 * @see oracle.wsm.pep.Enforcer#enforceMessage(oracle.wsm.pep.ClientEnforcementContext, boolean, byte[])
	 */
	public void enforceMessage(ClientEnforcementContext context, boolean request, byte[] message) {
		LOGGER.info((request ? "Request message to " : "Response message from ") + context.getApplicationURL() + ": " + new String(message, StandardCharsets.UTF_8));
	}

}
