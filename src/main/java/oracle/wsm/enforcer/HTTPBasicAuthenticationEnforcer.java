package oracle.wsm.enforcer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.wsm.pep.ClientEnforcementContext;
import oracle.wsm.pep.Enforcer;
import oracle.wsm.pep.IHTTPClientRequestContext;
import oracle.wsm.xml.namespace.QualifiedName;

/**
 * Enforces HTTP basic authentication: it sets the <code>Authorization</code> header of the request from the
 * <code>username</code> and <code>password</code> properties.
 */
public class HTTPBasicAuthenticationEnforcer implements Enforcer {

	/** The name of the policy. */
	public static final QualifiedName POLICY = new QualifiedName(EnforcerFactory.NAMESPACE, "http-basic-auth-client");

	/* (non-Javadoc)
	 * @see oracle.wsm.pep.Enforcer#enforceTransport(oracle.wsm.pep.ClientEnforcementContext, boolean)
	 */
	public void enforceTransport(ClientEnforcementContext context, boolean request) throws IOException {
		if (!request)
			return;
		String username = context.getProperty("username");
		if (username == null || username.isEmpty())
			throw new IOException("No username for HTTP basic authentication to " + context.getApplicationURL());
		String password = context.getProperty("password");
		String credentials = username + ":" + (password == null ? "" : password);
		((IHTTPClientRequestContext) context).setTransportHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	/* (non-Javadoc)
	 * @see oracle.wsm.pep.Enforcer#enforceMessage(oracle.wsm.pep.ClientEnforcementContext, boolean, byte[])
	 */
	public void enforceMessage(ClientEnforcementContext context, boolean request, byte[] message) {
	}

}
