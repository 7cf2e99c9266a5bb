package oracle.wsm.pep;

import java.io.IOException;

/**
 * The enforcement of one policy.
 */
public interface Enforcer {

	/**
	 * Enforces the policy on the transport of the request (<code>true</code>) or of the response.
	 */
	void enforceTransport(ClientEnforcementContext context, boolean request) throws IOException;

	/**
	 * Enforces the policy on the whole content of the request (<code>true</code>) or response message.
	 */
	void enforceMessage(ClientEnforcementContext context, boolean request, byte[] message) throws IOException;

}
