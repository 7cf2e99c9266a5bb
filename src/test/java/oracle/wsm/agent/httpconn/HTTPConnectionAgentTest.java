/*
 * Runs the HTTP connection agent against Example's echo server, which is started once for the
 * class on a free port and stopped after all tests. Helpers build a proxy whose policies are basic
 * authentication then logging, with credentials in Properties plus optional property attachments,
 * and capture log records by adding a handler to a logger. The cases check how the resource
 * identifier prints, a full exchange over plain and data streams, a retry after enforcement fails,
 * refusal of a policy with no enforcer, security information over HTTPS but not HTTP, tracing of a
 * response call, and a refusing message enforcer that stops the request body from being sent.
 */
package oracle.wsm.agent.httpconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.wsm.agent.httpconn.HTTPConnectionAgent.HTTPConnectionProxy;
import oracle.wsm.enforcer.EnforcerFactory;
import oracle.wsm.enforcer.HTTPBasicAuthenticationEnforcer;
import oracle.wsm.enforcer.LogEnforcer;
import oracle.wsm.pap.PolicySet;
import oracle.wsm.pep.ClientEnforcementContext;
import oracle.wsm.pep.Enforcer;
import oracle.wsm.resource.subject.PolicySubjectDefinition;
import oracle.wsm.resource.subject.PropertyFeature;
import oracle.wsm.xml.namespace.QualifiedName;

public class HTTPConnectionAgentTest {

	private static HttpServer server;

	private static String url;

	@BeforeClass
	public static void startServer() throws IOException {
		server = Example.startServer();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * The password is always "secret"; an empty username is used to make authentication fail.
	 */
	private static Properties credentials(String username) {
		Properties properties = new Properties();
		properties.setProperty("username", username);
		properties.setProperty("password", "secret");
		return properties;
	}

	/**
	 * Each call creates its own agent, context and connection, so no enforcement state carries
	 * over between proxies.
	 */
	private static HTTPConnectionProxy proxy(String url, Properties properties, PropertyFeature... features) throws IOException {
		PolicySet policySet = new PolicySet(HTTPBasicAuthenticationEnforcer.POLICY, LogEnforcer.POLICY);
		HTTPConnectionAgent agent = new HTTPConnectionAgent(new PolicySubjectDefinition(
				HTTPConnectionAgent.createResourceIdentifier("Java SE", "Test", url), policySet), properties);
		return agent.createEnforcementContext(new URL(url), features).createProxy((HttpConnection) Connector.open(url));
	}

	/** Collects the records of a logger at the given level. */
	private static List<LogRecord> record(Logger logger, Level level) {
		// A synchronized list is used because publish can be called from threads other than the
		// test's.
		final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
		logger.setLevel(level);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) { records.add(record); }
			public void flush() {}
			public void close() {}
		});
		return records;
	}

	@Test
	public void resourceIdentifierShowsTypeAndTermsAsGiven() {
		// EnumMap keeps declaration order (PLATFORM, APPLICATION, URI), and " App " keeps its
		// spaces.
		assertEquals("ResourceIdentifier [type=STANDALONE_REST_CLIENT, terms={PLATFORM=Java SE, APPLICATION= App , URI=http://h/p}]",
				HTTPConnectionAgent.createResourceIdentifier("Java SE", " App ", "http://h/p").toString());
	}

	private void securedExchange(boolean data) throws IOException {
		List<LogRecord> logged = record(Logger.getLogger(LogEnforcer.class.getName()), Level.INFO);
		// getProperty searches the attachments from the last one, so "bob" wins over "carol" and
		// over the environment's "alice", while the password still comes from the environment; the
		// header therefore encodes "bob:secret".
		HTTPConnectionProxy connection = proxy(url, credentials("alice"), new PropertyFeature("username", "carol"), new PropertyFeature("username", "bob"));
		connection.setRequestMethod(HttpConnection.POST);
		// wrapMessageStream tests for DataOutputStream before OutputStream, so each kind of stream
		// gets its own wrapping.
		OutputStream out = data ? connection.openDataOutputStream() : connection.openOutputStream();
		out.write("ping".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, connection.getResponseCode());
		assertEquals("text/plain", connection.getHeaderField("Content-Type"));
		InputStream in = data ? connection.openDataInputStream() : connection.openInputStream();
		String body = new String(Example.read(in), StandardCharsets.UTF_8);
		in.close();
		connection.close();
		String expected = "Authorization: Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)) + "\nping";
		assertEquals(expected, body);
		List<String> messages = new ArrayList<String>();
		for (LogRecord record : logged)
			messages.add(record.getMessage());
		// Only LogEnforcer logs at INFO: one record for each transport direction and one for each
		// message, which gives 4, and transport is enforced at most once per direction.
		assertEquals(4, messages.size());
		assertTrue(messages.contains("Request message to " + url + ": ping"));
		assertTrue(messages.contains("Response message from " + url + ": " + expected));
	}

	@Test
	public void securedExchangeThroughPlainStreams() throws IOException {
		securedExchange(false);
	}

	@Test
	public void securedExchangeThroughDataStreams() throws IOException {
		securedExchange(true);
	}

	@Test
	public void missingUsernameFailsResponseCallsUntilConfigured() throws IOException {
		// An empty username makes the authentication enforcer throw an IOException on the request
		// transport.
		Properties properties = credentials("");
		HTTPConnectionProxy connection = proxy(url, properties);
		try {
			connection.getResponseCode();
			fail("no username was configured");
		} catch (IOException expected) {
		}
		assertNull(connection.getType());
		assertEquals(-1, connection.getLength());
		// A failed enforcement is not counted as done: it runs again on the next call.
		properties.setProperty("username", "alice");
		assertEquals(200, connection.getResponseCode());
		connection.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void policyWithoutEnforcerIsRefused() throws IOException {
		// LogEnforcer is found, but "unknown" is not among the built-in enforcers, so building the
		// context throws.
		PolicySet policySet = new PolicySet(LogEnforcer.POLICY, new QualifiedName(EnforcerFactory.NAMESPACE, "unknown"));
		new HTTPConnectionAgent(new PolicySubjectDefinition(
				HTTPConnectionAgent.createResourceIdentifier("Java SE", "Test", url), policySet), new Properties()).createEnforcementContext(new URL(url));
	}

	@Test
	public void securityInfoShowsServerCertificateOnHttpsOnly() throws Exception {
		// The same keystore serves as both key and trust material, so the client trusts the
		// server's own certificate.
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/server.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// This changes the default socket factory for every HttpsURLConnection in the JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", Example.ECHO);
		https.start();
		try {
			String secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
			HTTPConnectionProxy connection = proxy(secure, credentials("alice"));
			assertTrue(connection.getSecurityInfo().getServerCertificate().getSubject().contains("CN=127.0.0.1"));
			connection.close();
		} finally {
			https.stop(0);
		}
		try {
			// The test expects a plain HTTP proxy to throw UnsupportedOperationException rather
			// than return null.
			proxy(url, credentials("alice")).getSecurityInfo();
			fail("a plain HTTP connection has no security information");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void responseCallIsTraced() throws IOException {
		Logger logger = Logger.getLogger(HTTPConnectionProxy.class.getName());
		List<LogRecord> records = record(logger, Level.FINEST);
		try {
			HTTPConnectionProxy connection = proxy(url, credentials("alice"));
			connection.getResponseCode();
			connection.close();
		} finally {
			// A null level makes the logger inherit its parent's level again.
			logger.setLevel(null);
		}
		List<String> messages = new ArrayList<String>();
		for (LogRecord record : records)
			messages.add(record.getMessage().split(" ")[0]);
		assertEquals("[ENTRY, Calling, Called, RETURN]", messages.toString());
		// The Called record's parameters are target, method, result and microseconds, so index 2
		// holds the response code.
		assertEquals(Integer.valueOf(200), records.get(2).getParameters()[2]);
	}

	@Test
	public void enforcerFailureOnRequestMessageComesOutOfCloseAndNothingIsSent() throws IOException {
		final QualifiedName policy = new QualifiedName(EnforcerFactory.NAMESPACE, "refuse");
		Enforcer refuse = new Enforcer() {
			public void enforceTransport(ClientEnforcementContext context, boolean request) {}
			public void enforceMessage(ClientEnforcementContext context, boolean request, byte[] message) throws IOException {
				throw new IOException("refused " + new String(message, StandardCharsets.UTF_8));
			}
		};
		ClientEnforcementContext context = new ClientEnforcementContext(Collections.singletonMap(policy, refuse), new Properties(), new URL(url), new PolicySet(policy));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The result is a DataOutputStream around a MessageOutputStream, which keeps the written
		// bytes instead of passing them on.
		DataOutputStream out = context.wrapMessageStream(true, new DataOutputStream(sent));
		out.writeBytes("secret");
		try {
			// The close reaches MessageOutputStream.close, which enforces the message before
			// writing to the stream, so the exception comes out of close.
			out.close();
			fail("the enforcer refused the message");
		} catch (IOException e) {
			assertEquals("refused secret", e.getMessage());
		}
		// The enforcer threw before the write, so no byte reached the underlying stream.
		assertEquals(0, sent.size());
	}

}
