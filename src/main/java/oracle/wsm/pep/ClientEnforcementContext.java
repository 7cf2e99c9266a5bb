package oracle.wsm.pep;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.wsm.pap.PolicySet;
import oracle.wsm.resource.subject.PropertyFeature;
import oracle.wsm.xml.namespace.QualifiedName;

/**
 * The enforcement context of one client exchange: it runs the enforcers of the policy set on the transport and on the
 * request and response messages.
 */
public class ClientEnforcementContext {

	private final List<Enforcer> enforcers = new ArrayList<Enforcer>();

	private final Properties environment;

	private final URL applicationURL;

	private final PropertyFeature[] properties;

	/** Whether the transport of the response (index 0) and of the request (index 1) has been enforced. */
	private final boolean[] enforced = new boolean[2];

	/**
	 * Creates a context that enforces, in order, the enforcers that the map holds for the policies of the set.
	 * 
	 * @throws IllegalArgumentException if the map holds no enforcer for a policy of the set.
	 */
	public ClientEnforcementContext(Map<QualifiedName,Enforcer> enforcers, Properties environment, URL applicationURL, PolicySet policySet, PropertyFeature... properties) {
		for (QualifiedName policy : policySet.getPolicies()) {
			Enforcer enforcer = enforcers.get(policy);
			if (enforcer == null)
				throw new IllegalArgumentException("No enforcer for policy " + policy);
			this.enforcers.add(enforcer);
		}
		this.environment = environment;
		this.applicationURL = applicationURL;
		this.properties = properties;
	}

	public URL getApplicationURL() { return applicationURL; }

	/**
	 * Returns the value of the last property attachment of the given name, else the environment's.
	 */
	public String getProperty(String name) {
		for (int i = properties.length - 1; i >= 0; i--)
			if (properties[i].getName().equals(name))
				return properties[i].getValue();
		return environment.getProperty(name);
	}

	/**
	 * Enforces the policies on the transport of the request (<code>true</code>) or of the response, once for each.
	 */
	public void enforceTransport(boolean request) throws IOException {
		int direction = request ? 1 : 0;
		if (enforced[direction])
			return;
		for (Enforcer enforcer : enforcers)
			enforcer.enforceTransport(this, request);
		enforced[direction] = true;
	}

	/**
	 * Wraps a message stream of the connection so that its whole content is enforced when it is closed.
	 * 
	 * @param <T> <code>DataInputStream</code>, <code>InputStream</code>, <code>DataOutputStream</code> or
	 *            <code>OutputStream</code>.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Closeable> T wrapMessageStream(boolean request, T stream) throws IOException {
		if (stream instanceof DataInputStream)
			return (T) new DataInputStream(new MessageInputStream(request, (InputStream) stream));
		if (stream instanceof InputStream)
			return (T) new MessageInputStream(request, (InputStream) stream);
		if (stream instanceof DataOutputStream)
			return (T) new DataOutputStream(new MessageOutputStream(request, (OutputStream) stream));
		if (stream instanceof OutputStream)
			return (T) new MessageOutputStream(request, (OutputStream) stream);
		throw new IOException("Cannot wrap message stream " + stream);
	}

	private void enforceMessage(boolean request, byte[] message) throws IOException {
		for (Enforcer enforcer : enforcers)
			enforcer.enforceMessage(this, request, message);
	}

	/**
	 * Holds what is written; on close, the message is enforced, then written to the connection's stream.
	 */
	private class MessageOutputStream extends ByteArrayOutputStream {

		private final boolean request;

		private final OutputStream stream;

		MessageOutputStream(boolean request, OutputStream stream) {
			this.request = request;
			this.stream = stream;
		}

		/* (non-Javadoc)
		 * @see java.io.ByteArrayOutputStream#close()
		 */
		public void close() throws IOException {
			enforceMessage(request, toByteArray());
			stream.write(buf, 0, count);
			stream.close();
		}

	}

	/**
	 * Passes on and keeps what is read; on close, the connection's stream is closed and the message enforced.
	 */
	private class MessageInputStream extends InputStream {

		private final ByteArrayOutputStream message = new ByteArrayOutputStream();

		private final boolean request;

		private final InputStream stream;

		MessageInputStream(boolean request, InputStream stream) {
			this.request = request;
			this.stream = stream;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException {
			int b = stream.read();
			if (b >= 0)
				message.write(b);
			return b;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			int n = stream.read(b, off, len);
			if (n > 0)
				message.write(b, off, n);
			return n;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException { return stream.available(); }

		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		public void close() throws IOException {
			stream.close();
			enforceMessage(request, message.toByteArray());
		}

	}

}
