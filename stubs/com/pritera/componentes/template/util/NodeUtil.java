/* Stand-in for the maker's component library (not served by any registry). */
package com.pritera.componentes.template.util;

import com.pritera.componentes.template.config.ConfigException;

import org.w3c.dom.Node;

/**
 * acceso a los elementos hijos de un nodo DOM
 */
public class NodeUtil {

	public static Node getNodeByName(String name, Node parent) throws ConfigException {
		Node node = getNullNodeByName(name, parent);
		if (node == null) {
			throw new ConfigException(new StringBuffer("No existe el nodo: ").append(name).toString());
		}
		return node;
	}

	public static Node getNullNodeByName(String name, Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/* texto del elemento, null si no tiene */
	public static String getNodeValue(Node node) {
		return node.getFirstChild() == null ? null : node.getTextContent();
	}
}
