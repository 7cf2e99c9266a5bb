/*
 * Starts a local HTTP server that answers with the Authorization header and body it received, then
 * sends one POST through an HTTPConnectionAgent whose policies are basic authentication followed
 * by logging, and prints the response code, content type and body. The agent builds an enforcement
 * context for the URL, and that context wraps the HttpConnection opened by Connector.open in a
 * proxy, so every call below goes through the enforcers. The request body is written and closed
 * before any response call, and the server is stopped in the finally block even when the exchange
 * fails.
 */
package oracle.wsm.agent.httpconn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import oracle.wsm.agent.httpconn.HTTPConnectionAgent.HTTPConnectionProxy;
import oracle.wsm.enforcer.HTTPBasicAuthenticationEnforcer;
import oracle.wsm.enforcer.LogEnforcer;
import oracle.wsm.pap.PolicySet;
import oracle.wsm.resource.subject.PolicySubjectDefinition;

/**
 * Secures one POST to a local server with the HTTP basic authentication and log policies, and prints the response.
 */
public class Example {

	/** Answers, as text/plain, the Authorization header and the body of the request. */
	static final HttpHandler ECHO = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			// A missing header is printed as "null", because getFirst returns null and string
			// concatenation turns it into that text.
			byte[] body = ("Authorization: " + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
					+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// The exact byte count is passed as the length; it is never zero here because of the
			// "Authorization: " prefix, and zero would make the server use chunked encoding.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}
	};

	/** Reads a stream to its end. */
	static byte[] read(InputStream stream) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read(byte[]) blocks until at least one byte or the end, so the loop ends only at -1.
		for (int n; (n = stream.read(buffer)) > 0;)
			content.write(buffer, 0, n);
		return content.toByteArray();
	}

	/** Starts a server on 127.0.0.1, at a free port, that answers with {@link #ECHO}. */
	static HttpServer startServer() throws IOException {
		// Port 0 lets the system choose a free port; backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ECHO);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = startServer();
		try {
			// The "/" context matches every path by prefix, so "/echo" reaches ECHO.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			// The order is the enforcement order, so the header is set before the exchange is
			// logged.
			PolicySet policySet = new PolicySet(HTTPBasicAuthenticationEnforcer.POLICY, LogEnforcer.POLICY);
			Properties properties = new Properties();
			properties.setProperty("username", "alice");
			properties.setProperty("password", "secret");
			HTTPConnectionAgent agent = new HTTPConnectionAgent(new PolicySubjectDefinition(
					HTTPConnectionAgent.createResourceIdentifier("Java SE", "Example", url), policySet), properties);
			HTTPConnectionProxy connection = agent.createEnforcementContext(new URL(url)).createProxy((HttpConnection) Connector.open(url));
			connection.setRequestMethod(HttpConnection.POST);
			OutputStream out = connection.openOutputStream();
			// With no arguments the body is empty.
			out.write(String.join(" ", args).getBytes(StandardCharsets.UTF_8));
			out.close();
			System.out.println("Response code: " + connection.getResponseCode());
			System.out.println("Content type: " + connection.getType());
			InputStream in = connection.openInputStream();
			System.out.println(new String(read(in), StandardCharsets.UTF_8));
			in.close();
			connection.close();
		} finally {
			server.stop(0);
		}
	}

}
