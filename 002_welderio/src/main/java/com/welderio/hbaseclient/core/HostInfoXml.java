/*
 * Keeps named cluster connection entries in an XML file whose root is a configuration element.
 * Each entry is a property element with a name attribute and child elements for the ZooKeeper host
 * and port, plus optional job tracker and name node hosts, extra properties and metastore
 * settings. The constructor creates the file with an empty root if it is missing. saveXml appends
 * one entry, readXml turns the entries into Connection objects, and deleteHostInfoFromXml removes
 * entries by name. Each of these public methods parses the file again into the shared doc field,
 * edits that tree, and writes it back through writeXmlFile, so changes made to the file between
 * calls are picked up.
 */
package com.welderio.hbaseclient.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostInfoXml {

	public static final String XMLCONFIGURATION = "configuration";
	public static final String XMLPROPERTY = "property";
	public static final String XMLZOOKEEPERHOST = "zookeeperhost";
	public static final String XMLZOOKEEPERPORT = "zookeeperport";
	public static final String XMLJOBTRACKER = "jobtrackerhost";
	public static final String XMLNAMENODE = "namenodehost";
	public static final String XMLMETASTOREDB = "dbbrand";
	public static final String XMLMETASTORECONNECTJDBCPATH = "metaStoreConnectJdbcPath";
	public static final String XMLMETASTORECONNECTURL = "metaStoreConnectURL";
	public static final String XMLMETASTORECONNECTDRIVER = "metaStoreConnectDriver";
	public static final String XMLMETASTORECONNECTUSERNAME = "metaStoreConnectUserName";
	public static final String XMLMETASTORECONNECTPASSWORD = "metaStoreConnectPassword";
	public static final String XMLMETASTOREUSEDATABASE = "metaStoreUseDataBaseName";
	public static final String XMLCONNECTIONNAME = "name";
	public static final String XMLCONNECTIONOTHER = "other";

	private DocumentBuilderFactory dbfac;
	private DocumentBuilder docBuilder;
	/**
	 * Holds the tree most recently parsed or created; createElement, writeXmlFile and searchNode
	 * all act on it, so each public method sets it before calling them.
	 */
	private Document doc;
	private File fileXml;

	public HostInfoXml() throws Exception {

		// A relative name like this resolves against the process working directory.
		this("connection.xml");

	}

	public HostInfoXml(String connectionFileName) throws Exception {

		fileXml = new File(connectionFileName);
		dbfac = DocumentBuilderFactory.newInstance();
		// the connection file never needs a DOCTYPE; refusing it blocks external entities
		dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		docBuilder = dbfac.newDocumentBuilder();

		// Must come after docBuilder is set, because it may build and write a new document.
		openXmlFile();
	}

	public void saveXml(String connectionName, String connectionHost,
			String connectionPort) throws Exception {

		// Null job tracker and name node hosts mean neither element is written, since both must be
		// non-null.
		saveXml(connectionName, connectionHost, connectionPort, null, null, null);

	}

	public void saveXml(String connectionName, String connectionHost,
			String connectionPort, String jobtrackerHost, String namenodeHost)
			throws Exception {

		saveXml(connectionName, connectionHost, connectionPort, jobtrackerHost,
				namenodeHost, null);

	}

	public void saveXml(String connectionName, String connectionHost,
			String connectionPort, String jobtrackerHost, String namenodeHost,
			Map<String, String> mapProperties) throws Exception {
		// Nulls for every metastore field leave all of those elements out of the entry.
		saveXml(connectionName, connectionHost, connectionPort, jobtrackerHost,
				namenodeHost, mapProperties, null, null, null, null, null,
				null, null);
	}

	public void saveXml(String connectionName, String connectionHost,
			String connectionPort, String jobtrackerHost, String namenodeHost,
			Map<String, String> mapProperties, String dbBrand,
			String metaConnectJdbcPath, String metaConnectURL,
			String metaConnectDriver, String metaConnectUserName,
			String metaConnectPassword, String metaUseDataBase)
			throws Exception {

		// A null or empty name is refused before the file is read, so nothing is written.
		if (connectionName == null || connectionName.equals(""))
			throw new RuntimeException("Please input Connection Name");
		doc = docBuilder.parse(fileXml);

		// Counts existing entries whose name attribute equals connectionName, which is passed in
		// as an XPath variable rather than pasted into the path. A count above zero ends in the
		// repeat exception with the file left as it was.
		int nodeSum = searchNode(
				"/" + XMLCONFIGURATION + "/" + XMLPROPERTY + "[@"
						+ XMLCONNECTIONNAME + "=$connectionName]", connectionName)
				.getLength();

		if (nodeSum == 0) {

			// The file is parsed again, so the new entry is added to a tree freshly read from
			// disk.
			doc = docBuilder.parse(fileXml);

			NodeList nodeLists = searchNode("/" + XMLCONFIGURATION);

			// The path matches only the document element, so item(0) is the configuration root.
			Node root = nodeLists.item(0);

			Element elementProperty = createElement(
					XMLPROPERTY, XMLCONNECTIONNAME,
					connectionName);
			root.appendChild(elementProperty);

			Element hostElement = createElement(XMLZOOKEEPERHOST,
					connectionHost);
			Element portElement = createElement(XMLZOOKEEPERPORT,
					connectionPort);

			// Host and port are always the first two children, and readXml reads them by position
			// as item(0) and item(1).
			elementProperty.appendChild(hostElement);
			elementProperty.appendChild(portElement);

			// Both hosts must be non-null; supplying only one writes neither.
			if (jobtrackerHost != null && namenodeHost != null) {
				Element jobtrackerElement = createElement(
						XMLJOBTRACKER, jobtrackerHost);
				Element namenodeElement = createElement(
						XMLNAMENODE, namenodeHost);
				elementProperty.appendChild(jobtrackerElement);
				elementProperty.appendChild(namenodeElement);
			}

			// An empty map adds no other element at all rather than an empty one.
			if (mapProperties != null && mapProperties.size() > 0) {

				Element otherElement = createElement(
						XMLCONNECTIONOTHER, mapProperties);
				elementProperty.appendChild(otherElement);

			}

			// Each metastore value from here on is appended only when non-null, always in this
			// fixed order after the other element.
			if (dbBrand != null) {
				Element dbBrandElement = createElement(XMLMETASTOREDB,
						dbBrand);
				elementProperty.appendChild(dbBrandElement);
			}

			if (metaConnectJdbcPath != null) {
				Element connectJDBCElement = createElement(
						XMLMETASTORECONNECTJDBCPATH, metaConnectJdbcPath);
				elementProperty.appendChild(connectJDBCElement);
			}

			if (metaConnectURL != null) {
				Element connectURLElement = createElement(XMLMETASTORECONNECTURL,
						metaConnectURL);
				elementProperty.appendChild(connectURLElement);
			}

			if (metaConnectDriver != null) {
				Element connectDriverElement = createElement(
						XMLMETASTORECONNECTDRIVER, metaConnectDriver);
				elementProperty.appendChild(connectDriverElement);
			}

			if (metaConnectUserName != null) {
				Element connectUserNameElement = createElement(
						XMLMETASTORECONNECTUSERNAME, metaConnectUserName);
				elementProperty.appendChild(connectUserNameElement);
			}

			if (metaConnectPassword != null) {
				Element connectPasswordElement = createElement(
						XMLMETASTORECONNECTPASSWORD, metaConnectPassword);
				elementProperty.appendChild(connectPasswordElement);
			}

			if (metaUseDataBase != null) {
				Element metaUseDataBaseElement = createElement(
						XMLMETASTOREUSEDATABASE, metaUseDataBase);
				elementProperty.appendChild(metaUseDataBaseElement);

			}

			// Nothing reaches disk until this call, so an exception in any earlier step leaves the
			// file unchanged.
			writeXmlFile();

		} else {

			throw new RuntimeException("Connection Name Repeat!");
		}

	}

	/**
	 * Returns one Connection per property element, in document order; a root with no entries gives
	 * an empty list.
	 */
	public List<Connection> readXml() throws Exception {

		doc = docBuilder.parse(fileXml);

		List<Connection> listConnections = new ArrayList<Connection>();

		NodeList nodeLists = searchNode("/" + XMLCONFIGURATION + "/" + XMLPROPERTY);

		for (int i = 0; i < nodeLists.getLength(); i++) {

			Node node = nodeLists.item(i);
			NodeList childNodes = node.getChildNodes();

			// getNamedItem returns null for an entry with no name attribute, and the chained call
			// then throws a NullPointerException.
			String connectionName = node.getAttributes()
					.getNamedItem(XMLCONNECTIONNAME).getNodeValue();
			// Positions match the order saveXml writes, so the file must have no text nodes before
			// these two elements.
			String hostName = childNodes.item(0).getTextContent();
			String port = childNodes.item(1).getTextContent();

			// A second lookup, keyed on the name; if two entries share a name, item(0) yields the
			// first entry's value.
			NodeList childjobNodeLists = searchNode("/" + XMLCONFIGURATION
					+ "/" + XMLPROPERTY + "[@" + XMLCONNECTIONNAME
					+ "=$connectionName]/" + XMLJOBTRACKER, connectionName);

			NodeList childnameNodeLists = searchNode("/" + XMLCONFIGURATION
					+ "/" + XMLPROPERTY + "[@" + XMLCONNECTIONNAME
					+ "=$connectionName]/" + XMLNAMENODE, connectionName);

			Connection conn = new Connection(hostName, port);

			// Both elements must be present; with only one, neither setter is called.
			if (childjobNodeLists.getLength() > 0
					&& childnameNodeLists.getLength() > 0) {
				String jobtracker = childjobNodeLists.item(0).getTextContent();
				String namenode = childnameNodeLists.item(0).getTextContent();
				conn.setJobTrackerHostPort(jobtracker);
				conn.setNameNodeHostPort(namenode);
			}

			conn.setName(connectionName);

			listConnections.add(conn);

		}

		return listConnections;

	}

	/**
	 * Removes every entry with that name, including duplicates, and rewrites the file even when
	 * nothing matched.
	 */
	public void deleteHostInfoFromXml(String connectionName) throws Exception {

		doc = docBuilder.parse(fileXml);

		NodeList rootNodeLists = searchNode("/" + XMLCONFIGURATION);

		Node root = rootNodeLists.item(0);

		NodeList nodeLists = searchNode("/" + XMLCONFIGURATION + "/"
				+ XMLPROPERTY + "[@" + XMLCONNECTIONNAME + "=$connectionName]",
				connectionName);

		for (int i = 0; i < nodeLists.getLength(); i++) {

			Node node = nodeLists.item(i);

			root.removeChild(node);
		}

		writeXmlFile();

	}

	private Element createElement(String key, String value) {
		Element element = doc.createElement(key);
		element.setTextContent(value);
		return element;
	}

	private Element createElement(String key, String attrKey, String attrValue) {
		Element element = doc.createElement(key);
		element.setAttribute(attrKey, attrValue);
		return element;
	}

	/**
	 * Turns each map entry into a child element named by its key with its value as text, in the
	 * map's iteration order; a key that is not a legal XML name makes doc.createElement throw a
	 * DOMException.
	 */
	private Element createElement(String key, Map<String, String> mapProperties) {
		Element element = doc.createElement(key);
		for (Iterator<Map.Entry<String, String>> it = mapProperties.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			Element child = doc.createElement(entry.getKey());
			child.setTextContent(entry.getValue());
			element.appendChild(child);
		}
		return element;
	}

	private void openXmlFile() throws Exception {

		// Only a missing file is created here; an existing file is not read, so doc stays null
		// until a public method parses it.
		if (!fileXml.exists()) {
			doc = docBuilder.newDocument();
			Element root = doc.createElement(XMLCONFIGURATION);
			doc.appendChild(root);
			writeXmlFile();
		}
	}

	/**
	 * Serialises the whole of doc over the file, replacing its previous contents.
	 */
	private void writeXmlFile() throws Exception {

		TransformerFactory transformerfactory = TransformerFactory.newInstance();
		Transformer transformer = transformerfactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(fileXml);
		transformer.transform(source, result);

	}

	/**
	 * For paths with no variables, where the resolver would return null.
	 */
	private NodeList searchNode(String path) throws XPathExpressionException {

		return searchNode(path, null);
	}

	/**
	 * Evaluates the path with the connection name bound to the
	 * $connectionName variable instead of pasting it into the expression.
	 */
	private NodeList searchNode(String path, final String connectionName)
			throws XPathExpressionException {

		XPath xpath = XPathFactory.newInstance().newXPath();
		// The resolver returns connectionName for any variable name, so the paths here use only
		// $connectionName.
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			@Override
			public Object resolveVariable(QName variableName) {
				return connectionName;
			}
		});
		XPathExpression expr = xpath.compile(path);

		return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	}
}
