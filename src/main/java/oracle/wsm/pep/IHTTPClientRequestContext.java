package oracle.wsm.pep;

import java.io.IOException;

/**
 * An enforcement context through which enforcers set the headers of an HTTP request.
 */
public interface IHTTPClientRequestContext {

	/**
	 * Sets a header of the request; it must be called before the connection is connected.
	 */
	void setTransportHeader(String name, String value) throws IOException;

}
