package com.galvitix.electroserver.entities;

import com.galvitix.electroserver.utilities.FileTools;
import com.galvitix.electroserver.utilities.XmlHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Flash cross-domain policy settings, loaded from the PolicyFileSupport element of the properties
 * document. A missing element, or an Enabled value that is not "true", leaves the policy disabled
 * and the contents null.
 */
public class PolicyFile
{
	private boolean enabled = false;
	private String fileContents;

	public PolicyFile(Document propertiesDom) throws Exception, IOException
	{
		Node rootNode = XPathAPI.selectSingleNode(propertiesDom, "//PolicyFileSupport");
		if (rootNode == null)
		{
			// This is OK. Flash policy file support has been disabled.
			return;
		}
		String enabledString = XmlHelper.loadSingleNodeAsString(rootNode, "Enabled");
		// Boolean.valueOf is true only for "true", ignoring case; any other text, including null,
		// disables it.
		enabled = Boolean.valueOf(enabledString).booleanValue();

		if (!enabled)
		{
			// Flash policy file support has been disabled. Nothing to load.
			return;
		}
		Node fileNode = XPathAPI.selectSingleNode(rootNode, "PolicyFile");
		boolean autoGenerate = false;
		// When enabled, a PolicyFile child element is required; without one, this line throws a
		// NullPointerException.
		NamedNodeMap attributeMap = fileNode.getAttributes();
		Node generateNode = attributeMap.getNamedItem("AutoGenerate");
		if (generateNode != null)
		{
			String generateNodeValue = generateNode.getNodeValue();
			autoGenerate = Boolean.valueOf(generateNodeValue).booleanValue();
		}
		if (autoGenerate)
		{
			// If we are supposed to auto-generate the policy file, then build the XML
			// document in memory using as many ports as we are listening on.
			ListenAddress[] addresses = ListenAddress.getAllListenAddresses();

			// Put the ports into a treemap to sort them but also to eliminate
			// duplicates. Then put them into a comma deliminated string.
			Map map = new TreeMap();
			// The TreeMap sorts the ports and removes duplicates. For example, ports 9899, 80 and
			// 9899 become "80, 9899".
			for (int index = 0; index < addresses.length; index++)
			{
				Integer port = new Integer(addresses[index].getPort());
				map.put(port, port);
			}
			StringBuffer buff = new StringBuffer();
			for (Iterator itr = map.values().iterator(); itr.hasNext();)
			{
				Integer port = (Integer) itr.next();
				if (buff.length() != 0)
				{
					buff.append(", ");
				}
				buff.append(port);
			}
			String ports = buff.toString();

			buff.setLength(0);
			buff.append("<?xml version=\"1.0\"?>\n");
			buff.append("<!DOCTYPE cross-domain-policy SYSTEM \"http://www.macromedia.com/xml/dtds/cross-domain-policy.dtd\">\n");
			buff.append("<!-- ElectroServer Auto-Generated Policy Fille --><cross-domain-policy>\n");
			buff.append("<allow-access-from domain=\"*\" to-ports=\"");
			buff.append(ports);
			buff.append("\" />\n");
			buff.append("</cross-domain-policy>\n");
			fileContents = buff.toString();
		}
		else
		{
			String policyFilePath = XmlHelper.loadSingleNodeAsString(fileNode);

			// If we aren't supposed to auto-generate the file, then read in the
			// policy file from disk.
			byte[] fileContents = FileTools.readFile(policyFilePath);
			// The bytes are decoded with the platform default charset.
			this.fileContents = new String(fileContents);
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getFileContents()
	{
		return fileContents;
	}
}
