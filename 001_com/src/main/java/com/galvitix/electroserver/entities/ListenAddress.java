/*
 * Represents one IP and port pair the server listens on and loads the full list from the parsed
 * properties document. getAllListenAddresses selects every Address node under
 * ChatServer/Addresses, builds an entry from each with fromXml, and caches the array in a static
 * field for later calls.
 */
package com.galvitix.electroserver.entities;

import com.galvitix.electroserver.utilities.PropertiesLoader;
import com.galvitix.electroserver.utilities.XmlHelper;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListenAddress {

    private static ListenAddress[] _addresses;
    private String _address;
    private int _port;

    public ListenAddress(String address, int port) {
        _address = address;
        _port = port;
    }


    public String getAddress() {
        return _address;
    }


    public int getPort() {
        return _port;
    }


    public static ListenAddress fromXml(Node document) throws Exception {
        String ip =
            XmlHelper.loadSingleNodeAsString(document, "IP");
        String portAsString =
            XmlHelper.loadSingleNodeAsString(document, "Port");

        // A non-numeric port throws NumberFormatException; "9875" becomes 9875.
        int port = Integer.parseInt(portAsString);

        return new ListenAddress(ip, port);
    }


    public static ListenAddress[] getAllListenAddresses() throws Exception {
        if (_addresses == null) {
            Document document =
                    PropertiesLoader.getInstance().getParsedProperties();
            NodeList listenAddressList =
                    XPathAPI.selectNodeList(document,
                    "//ChatServer/Addresses/Address");

            // Kept only once every address has been read
            ListenAddress[] addresses = new ListenAddress[listenAddressList.getLength()];

            for (int i = 0; i < listenAddressList.getLength(); i++) {
                Node tempNode = listenAddressList.item(i);
                addresses[i] = fromXml(tempNode);
            }
            // An exception from any entry leaves the cache null so the next call rereads the
            // document; zero matches cache an empty array, which is never reloaded.
            _addresses = addresses;
        }

        return _addresses;
    }
}
