package oracle.wsm.agent.httpconn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;

import oracle.wsm.agent.Agent;
import oracle.wsm.enforcer.EnforcerFactory;
import oracle.wsm.pap.PolicySet;
import oracle.wsm.pep.ClientEnforcementContext;
import oracle.wsm.pep.Enforcer;
import oracle.wsm.pep.IHTTPClientRequestContext;
import oracle.wsm.resource.ResourceIdentifier;
import oracle.wsm.resource.ResourceTerm;
import oracle.wsm.resource.ResourceType;
import oracle.wsm.resource.subject.PolicySubjectDefinition;
import oracle.wsm.resource.subject.PropertyFeature;
import oracle.wsm.util.logging.DebugLogger;
import oracle.wsm.util.logging.DebugLogger.CallLogger;
import oracle.wsm.util.logging.LoggerFactory;
import oracle.wsm.xml.namespace.QualifiedName;

/**
 * This class represents the WSM Standalone Agent for stand-alone HTTP client applications. It is a specialization of
 * the basic WSM Client Agent class that works with <em>J2ME Connections Framework</em> based HTTP connections.
 * <p>
 * The application obtains an <code>HTTPEnforcementContext</code> through {@link #createEnforcementContext(URL, PropertyFeature...)}
 * and uses it to wrap its <code>HttpConnection</code> in an <code>HTTPConnectionProxy</code>. The proxy enforces the
 * transport policies around the response related calls and wraps the input and output streams so that their content
 * is processed by the agent.
 */
public class HTTPConnectionAgent extends Agent {

	/** Log proxy entry/exit points into Agent. */
	private static final DebugLogger LOGGER = LoggerFactory.getDebugLogger(HTTPConnectionAgent.class);

	/** Log proxy entry/exit points into HTTP connections. */
	private static final DebugLogger CONNECTION_LOGGER = LoggerFactory.getDebugLogger(HTTPConnectionProxy.class);

	/** Log proxy entry/exit points into HTTP enforcement context. */
	private static final DebugLogger CONTEXT_LOGGER = LoggerFactory.getDebugLogger(HTTPEnforcementContext.class);

	/**
	 * Builds a STANDALONE_REST_CLIENT identifier from platform, application and URI. The values
	 * are stored exactly as given.
	 */
	public static ResourceIdentifier createResourceIdentifier(String platform, String application, String uri) {
		// A capacity of 5 holds the three terms without resizing: it rounds up to 8 buckets, and
		// at a load factor of 0.75 the resize threshold is 6.
		Map<ResourceTerm,String> terms = new HashMap<ResourceTerm,String>(5);
		terms.put(ResourceTerm.PLATFORM, platform);
		terms.put(ResourceTerm.APPLICATION, application);
		terms.put(ResourceTerm.URI, uri);
		return new ResourceIdentifier(ResourceType.STANDALONE_REST_CLIENT, terms);
	}

	/**
	 * This class represents a connection to an HTTP server that is secured by the WSM Standalone Agent for HTTP
	 * clients. It delegates to the wrapped HttpConnection, enforcing the transport policies around the response
	 * related calls and wrapping the input and output streams through its enforcement context.
	 */
	public class HTTPConnectionProxy implements HttpsConnection {

		private final HTTPEnforcementContext context;

		/**
		 * Public so the owning context can set request headers on the wrapped connection directly,
		 * bypassing the proxy's own methods.
		 */
		public final HttpConnection connection;

		/**
		 * Creates a secured HTTP connection.
		 * 
		 * @param context The application's enforcement context. Cannot be <code>null</code>.
		 * 
		 * @param connection The HTTPConnection object. Cannot be <code>null</code>.
		 */
		private HTTPConnectionProxy(HTTPEnforcementContext context, HttpConnection connection) {
			// Private, so proxies are created only through createProxy, which also records the
			// proxy in its context.
			super();
			this.context = context;
			this.connection = connection;
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.Connection#close()
		 */
		public void close() throws IOException { 
			// Delegates with no policy enforcement, as do the URL getters and request setters.
			connection.close();
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getDate()
		 */
		public long getDate() throws IOException {
			CONNECTION_LOGGER.entering("getDate");
			// Boxed so the call and exit logs see null when the call failed. On the normal path it
			// is always set before the return unboxes it.
			Long value = null;
			try {
				// Every response accessor follows this pattern. enforceTransport(true) runs before
				// delegating, and enforceTransport(false) runs only after the call has returned.
				// An IOException from the call skips the second step and goes to the caller after
				// being logged.
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						// start and finish bracket the delegated call, and finish sits in a
						// finally, so the call is logged even when it throws, with a null result.
						logger.start(connection, "getDate");
						value = Long.valueOf(connection.getDate());
					} finally {
						logger.finish(value, connection, "getDate");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response content date");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				// Runs on every path, logging null when either enforcement step or the call threw.
				CONNECTION_LOGGER.exiting("getDate", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getEncoding()
		 */
		public String getEncoding() {
			CONNECTION_LOGGER.entering("getEncoding");
			String value = null;
			try {
				// The interface declares no IOException for getEncoding. Any IOException from the
				// call or from either enforcement step is therefore logged and turned into a null
				// result.
				try {
					context.enforceTransport(true);
					String encoding = null;
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getEncoding");
						encoding = connection.getEncoding();
					} finally {
						logger.finish(encoding, connection, "getEncoding");
					}
					// value is set only after the closing enforcement succeeds. If that step
					// fails, null is returned even though the encoding was already read.
					context.enforceTransport(false);
					value = encoding;
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response content encoding");
				}
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getEncoding", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getExpiration()
		 */
		public long getExpiration() throws IOException {
			CONNECTION_LOGGER.entering("getExpiration");
			Long value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getExpiration");
						value = Long.valueOf(connection.getExpiration());
					} finally {
						logger.finish(value, connection, "getExpiration");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response content expiration");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getExpiration", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getFile()
		 */
		public String getFile() { return connection.getFile(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHeaderField(int)
		 */
		public String getHeaderField(int n) throws IOException {
			CONNECTION_LOGGER.entering("getHeaderField", Integer.valueOf(n));
			String value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getHeaderField", Integer.valueOf(n));
						value = connection.getHeaderField(n);
					} finally {
						logger.finish(value, connection, "getHeaderField");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response header");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getHeaderField", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHeaderField(java.lang.String)
		 */
		public String getHeaderField(String name) throws IOException {
			CONNECTION_LOGGER.entering("getHeaderField", name);
			String value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getHeaderField", name);
						value = connection.getHeaderField(name);
					} finally {
						logger.finish(value, connection, "getHeaderField");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response header");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getHeaderField", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHeaderFieldDate(java.lang.String, long)
		 */
		public long getHeaderFieldDate(String name, long value) throws IOException {
			CONNECTION_LOGGER.entering("getHeaderFieldDate", name, Long.valueOf(value));
			Long result = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getHeaderFieldDate", name, Long.valueOf(value));
						result = Long.valueOf(connection.getHeaderFieldDate(name, value));
					} finally {
						logger.finish(result, connection, "getHeaderFieldDate");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response header");
					throw e;
				}
				context.enforceTransport(false);
				return result;
			} finally {
				CONNECTION_LOGGER.exiting("getHeaderFieldDate", result);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHeaderFieldInt(java.lang.String, int)
		 */
		public int getHeaderFieldInt(String name, int value) throws IOException {
			CONNECTION_LOGGER.entering("getHeaderFieldInt", name, Integer.valueOf(value));
			Integer result = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getHeaderFieldInt", name, Integer.valueOf(value));
						result = Integer.valueOf(connection.getHeaderFieldInt(name, value));
					} finally {
						logger.finish(result, connection, "getHeaderFieldInt");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response header");
					throw e;
				}
				context.enforceTransport(false);
				return result;
			} finally {
				CONNECTION_LOGGER.exiting("getHeaderFieldInt", result);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHeaderFieldKey(int)
		 */
		public String getHeaderFieldKey(int n) throws IOException {
			CONNECTION_LOGGER.entering("getHeaderFieldKey", Integer.valueOf(n));
			String key = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getHeaderFieldKey", Integer.valueOf(n));
						key = connection.getHeaderFieldKey(n);
					} finally {
						logger.finish(key, connection, "getHeaderFieldKey");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response header name");
					throw e;
				}
				context.enforceTransport(false);
				return key;
			} finally {
				CONNECTION_LOGGER.exiting("getHeaderFieldKey", key);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getHost()
		 */
		public String getHost() { return connection.getHost(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getLastModified()
		 */
		public long getLastModified() throws IOException {
			CONNECTION_LOGGER.entering("getLastModified");
			Long value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getLastModified");
						value = Long.valueOf(connection.getLastModified());
					} finally {
						logger.finish(value, connection, "getLastModified");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get content modification date");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getLastModified", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getLength()
		 */
		public long getLength() {
			CONNECTION_LOGGER.entering("getLength");
			long value = -1;
			// getLength cannot throw IOException either. Any failure from enforcement or the call
			// yields -1, which is indistinguishable from an unknown length reported by the
			// connection.
			try {
				context.enforceTransport(true);
				long length = -1;
				CallLogger logger = CONNECTION_LOGGER.getCallLogger();
				try {
					logger.start(connection, "getLength");
					length = connection.getLength();
				} finally {
					// length stays -1 here when the delegated call threw, so the call log records
					// -1 rather than null.
					logger.finish(Long.valueOf(length), connection, "getLength");
				}
				context.enforceTransport(false);
				// Set only after both enforcement steps complete. If enforceTransport(false)
				// fails, -1 is returned even though the length was read.
				value = length;
			} catch (IOException e) {
				CONNECTION_LOGGER.fine(e, "Failed to get response content length");
			}
			finally {
				CONNECTION_LOGGER.exiting("getLength", Long.valueOf(value));
			}
			return value;
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getPort()
		 */
		public int getPort() { return connection.getPort(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getProtocol()
		 */
		public String getProtocol() { return connection.getProtocol(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getQuery()
		 */
		public String getQuery() { return connection.getQuery(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getRef()
		 */
		public String getRef() { return connection.getRef(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getRequestMethod()
		 */
		public String getRequestMethod() { return connection.getRequestMethod(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getRequestProperty(java.lang.String)
		 */
		public String getRequestProperty(String name) { return connection.getRequestProperty(name); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getResponseCode()
		 */
		public int getResponseCode() throws IOException {
			CONNECTION_LOGGER.entering("getResponseCode");
			Integer value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getResponseCode");
						value = Integer.valueOf(connection.getResponseCode());
					} finally {
						logger.finish(value, connection, "getResponseCode");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response code");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getResponseCode", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getResponseMessage()
		 */
		public String getResponseMessage() throws IOException {
			CONNECTION_LOGGER.entering("getResponseMessage");
			String value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getResponseMessage");
						value = connection.getResponseMessage();
					} finally {
						logger.finish(value, connection, "getResponseMessage");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response message");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getResponseMessage", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpsConnection#getSecurityInfo()
		 */
		public SecurityInfo getSecurityInfo() throws IOException {
			CONNECTION_LOGGER.entering("getSecurityInfo");
			SecurityInfo value = null;
			try {
				// The proxy always implements HttpsConnection, but the wrapped connection may be
				// plain HTTP. That case fails with an unchecked exception before any policy is
				// enforced.
				if (!(connection instanceof HttpsConnection))
					throw new UnsupportedOperationException(connection + " does not implement the HttpsConnection interface.");
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getSecurityInfo");
						value = ((HttpsConnection)connection).getSecurityInfo();
					} finally {
						logger.finish(value, connection, "getSecurityInfo");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get security information");
					throw e;
				}
				context.enforceTransport(false);
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getSecurityInfo", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getType()
		 */
		public String getType() {
			CONNECTION_LOGGER.entering("getType");
			String value = null;
			try {
				// As in getEncoding: getType cannot throw IOException, so any failure from
				// enforcement or the call yields null. A failure in the closing step also discards
				// the type already read.
				try {
					context.enforceTransport(true);
					String type = null;
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "getType");
						type = connection.getType();
					} finally {
						logger.finish(type, connection, "getType");
					}
					context.enforceTransport(false);
					value = type;
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to get response content type");
				}
				return value;
			} finally {
				CONNECTION_LOGGER.exiting("getType", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#getURL()
		 */
		public String getURL() { return connection.getURL(); }


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#openDataInputStream()
		 */
		public DataInputStream openDataInputStream() throws IOException {
			CONNECTION_LOGGER.entering("openDataInputStream");
			DataInputStream value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "openDataInputStream");
						value = connection.openDataInputStream();
					} finally {
						logger.finish(value, connection, "openDataInputStream");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to open data input stream");
					throw e;
				}
				context.enforceTransport(false);
				try {
					// false is passed for response streams and true for request streams. The
					// caller only ever receives the wrapped stream, never the raw one.
					value = context.wrapMessageStream(false, value);
					return value;
				} catch (IOException e) {
					// If wrapping fails, the raw stream is closed so it is not left open with no
					// owner. A close failure is only logged; the wrapping exception is the one the
					// caller sees.
					try {
						value.close();
					} catch (IOException e1) {
						CONNECTION_LOGGER.fine(e1, "Unable to close data input stream");
					}
					throw e;
				}
			} finally {
				CONNECTION_LOGGER.exiting("openDataInputStream", value);
			}
		}

		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#openDataOutputStream()
		 */
		public DataOutputStream openDataOutputStream() throws IOException {
			CONNECTION_LOGGER.entering("openDataOutputStream");
			DataOutputStream value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "openDataOutputStream");
						value = connection.openDataOutputStream();
					} finally {
						logger.finish(value, connection, "openDataOutputStream");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to open data output stream");
					throw e;
				}
				try {
					// Request streams are wrapped with true immediately after opening, and the
					// caller receives only the wrapped stream.
					value = context.wrapMessageStream(true, value);
					return value;
				} catch (IOException e) {
					// Same cleanup as the input side: close the unwrapped stream, log a close
					// failure, rethrow the wrapping exception.
					try {
						value.close();
					} catch (IOException e1) {
						CONNECTION_LOGGER.fine(e1, "Unable to close data output stream");
					}
					throw e;
				}
			} finally {
				CONNECTION_LOGGER.exiting("openDataOutputStream", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#openInputStream()
		 */
		public InputStream openInputStream() throws IOException {
			CONNECTION_LOGGER.entering("openInputStream");
			InputStream value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "openInputStream");
						value = connection.openInputStream();
					} finally {
						logger.finish(value, connection, "openInputStream");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to open input stream");
					throw e;
				}
				context.enforceTransport(false);
				try {
					// Plain input stream, same handling as openDataInputStream: the response
					// direction (false) is wrapped only after both enforcement steps pass.
					value = context.wrapMessageStream(false, value);
					return value;
				} catch (IOException e) {
					try {
						value.close();
					} catch (IOException e1) {
						CONNECTION_LOGGER.fine(e1, "Unable to close input stream");
					}
					throw e;
				}
			} finally {
				CONNECTION_LOGGER.exiting("openInputStream", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#openOutputStream()
		 */
		public OutputStream openOutputStream() throws IOException {
			CONNECTION_LOGGER.entering("openOutputStream");
			OutputStream value = null;
			try {
				context.enforceTransport(true);
				try {
					CallLogger logger = CONNECTION_LOGGER.getCallLogger();
					try {
						logger.start(connection, "openOutputStream");
						value = connection.openOutputStream();
					} finally {
						logger.finish(value, connection, "openOutputStream");
					}
				} catch (IOException e) {
					CONNECTION_LOGGER.fine(e, "Failed to open output stream");
					throw e;
				}
				try {
					// Same handling as openDataOutputStream, for the plain output stream.
					value = context.wrapMessageStream(true, value);
					return value;
				} catch (IOException e) {
					try {
						value.close();
					} catch (IOException cause) {
						CONNECTION_LOGGER.fine(cause, "Unable to close output stream");
					}
					throw e;
				}
			} finally {
				CONNECTION_LOGGER.exiting("openOutputStream", value);
			}
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#setRequestMethod(java.lang.String)
		 */
		public void setRequestMethod(String method) throws IOException {
			// Request setup is passed through unchanged, with no enforcement or logging.
			connection.setRequestMethod(method);
		}


		/* (non-Javadoc)
		 * @see javax.microedition.io.HttpConnection#setRequestProperty(java.lang.String, java.lang.String)
		 */
		public void setRequestProperty(String key, String value) throws IOException { connection.setRequestProperty(key, value); }

	}


	/**
	 * This class represents an HTTP and HTTPS specialized enforcement context to be used by an WSM Standalone Agent for
	 * HTTP connections. Different than other implementations of this interface, as it will only be obtained from the
	 * Agent internals it only supports methods that are used internally in the interactions with HTTP streams.
	 */
	public class HTTPEnforcementContext extends ClientEnforcementContext implements IHTTPClientRequestContext {

		/**
		 * Stays null until createProxy is called. It is the only route setTransportHeader has to
		 * the underlying connection.
		 */
		private HTTPConnectionProxy proxy = null;

		/**
		 * Creates a (protocol specific) enforcement context based on the system elements given.
		 * 
		 * @param enforcers The pre-created <em>selected</em> enforcers.
		 * 
		 * @param environment External environment information that may be used by specific enforcers. 
		 * 
		 * @param applicationURL The application URL associated with this context.
		 * 
		 * @param policySet The policy set used by this context.
		 * 
		 * @param properties Property attachments for the current context.
		 */
		private HTTPEnforcementContext(Map<QualifiedName,Enforcer> enforcers, Properties environment, URL applicationURL, PolicySet policySet, PropertyFeature ... properties) {
			// Private, so contexts are created only through createEnforcementContext. That method
			// supplies the agent's enforcers, environment and runtime policy set.
			super(enforcers, environment, applicationURL, policySet, properties);
		}


		/**
		 * Creates a proxy for the given connection and associates it with this context.
		 * 
		 * @param <T> Specific type of HttpConnection this proxy will represent.
		 * 
		 * @param connection An HttpConnection to be secured by this context.
		 * 
		 * @return A proxy representing of the connection.
		 */
		public <T extends HttpConnection> HTTPConnectionProxy createProxy(T connection) {
			// The connection is logged on entry, and the resulting proxy on exit in the finally
			// block.
			CONTEXT_LOGGER.entering("createProxy", connection);
			try {
				// The context keeps only the latest proxy. setTransportHeader writes request
				// headers straight to that proxy's wrapped connection, so createProxy must run
				// before any transport header is set; otherwise the field is still null and the
				// call throws a NullPointerException. Calling createProxy again sends later
				// headers to the newer connection.
				proxy = new HTTPConnectionProxy(this, connection);
				return proxy;
			} finally {
				CONTEXT_LOGGER.exiting("createProxy", proxy);
			}
		}


		/* (non-Javadoc)
		 * @see oracle.wsm.pep.IHTTPClientRequestContext#setTransportHeader(java.lang.String, java.lang.String)
		 */
		public void setTransportHeader(String name, String value) throws IOException { proxy.connection.setRequestProperty(name, value); }

	}

	/**
	 * Creates an agent for the given policy subject.
	 * 
	 * @param definition The policy subject definition of this agent.
	 * 
	 * @param properties The agent configuration properties.
	 */
	public HTTPConnectionAgent(PolicySubjectDefinition definition, Properties properties) {
		super(definition, properties);
		// Entry is logged only after the superclass constructor completes. A failure there leaves
		// no entering record.
		LOGGER.entering("<init>", definition, properties);
		LOGGER.exiting("<init>", this);
	}


	/**
	 * Creates an <code>HTTPEnforcementContext</code> for the given URL using the agent's enforcers, environment and
	 * runtime policy set.
	 * 
	 * @param url The URL associated with the HTTP connection.
	 * 
	 * @param properties Property attachments for the new context.
	 * 
	 * @return The new enforcement context.
	 */
	public HTTPEnforcementContext createEnforcementContext(URL url, PropertyFeature ... properties) {
		LOGGER.entering("createEnforcementContext", url, properties);
		// Every context from this agent shares EnforcerFactory.ENFORCERS and the agent's
		// environment and runtime policy set. Only the URL and the property attachments differ
		// between calls.
		HTTPEnforcementContext context = new HTTPEnforcementContext(EnforcerFactory.ENFORCERS, environment, url, runtimePolicySet, properties);
		// exiting hands back the context it logs, so logging and returning happen in one step.
		return LOGGER.exiting("createEnforcementContext", context);
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return "HTTPConnectionAgent [super=" + super.toString() + "]"; }

}
