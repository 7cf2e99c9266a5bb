package oracle.wsm.xml.namespace;

import javax.xml.namespace.QName;

/**
 * A name in a namespace, such as a policy name.
 */
public class QualifiedName extends QName {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a name from its namespace URI and local part.
	 */
	public QualifiedName(String namespaceURI, String localPart) {
		super(namespaceURI, localPart);
	}

}
