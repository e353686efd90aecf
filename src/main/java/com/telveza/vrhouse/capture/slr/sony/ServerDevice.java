/*
 * Builds a camera record from its description. fetch downloads the XML over HTTP, parses it with
 * namespaces, and maps each service type to its action-list URL. The record never changes
 * afterwards, and SimpleRemoteApi looks URLs up through getServiceUrl. The only way to make a
 * record is fetch, which returns null instead of throwing.
 */
package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;

import com.telveza.vrhouse.capture.utils.SimpleHttpClient;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SLR camera as its device description tells it: a friendly name and the remote API's
 * services, each with its action-list URL. The description is the UPnP device description:
 * device/friendlyName, and inside device an av:X_ScalarWebAPI_DeviceInfo (namespace
 * urn:schemas-sony-com:av) whose av:X_ScalarWebAPI_ServiceList holds one
 * av:X_ScalarWebAPI_Service per service, with its av:X_ScalarWebAPI_ServiceType and
 * av:X_ScalarWebAPI_ActionList_URL. A service's calls go to its action-list URL + "/" + its type.
 */
public class ServerDevice {
    private static final String TAG = "ServerDevice";
    private static final String AV = "urn:schemas-sony-com:av";

    private final String mFriendlyName;
    private final Map<String, String> mServiceUrls;

    private ServerDevice(String friendlyName, Map<String, String> serviceUrls) {
        mFriendlyName = friendlyName;
        mServiceUrls = serviceUrls;
    }

    /**
     * Reads the description at location (an SSDP answer's LOCATION). Null when it cannot be had,
     * is not XML or names no service.
     */
    public static ServerDevice fetch(String location) {
        try {
            String xml = SimpleHttpClient.httpGet(location);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed so getElementsByTagNameNS can match elements by the av namespace; without it
            // those lookups would not match.
            factory.setNamespaceAware(true);
            org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // "*" matches friendlyName in any namespace. The first match is used, and a missing
            // name gives "" rather than null.
            NodeList names = doc.getElementsByTagNameNS("*", "friendlyName");
            String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : "";
            Map<String, String> urls = new HashMap<>();
            NodeList services = doc.getElementsByTagNameNS(AV, "X_ScalarWebAPI_Service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                // A service missing either child is stored with a null key or value, which HashMap
                // accepts; a repeated service type keeps the last URL.
                urls.put(child(service, "X_ScalarWebAPI_ServiceType"), child(service, "X_ScalarWebAPI_ActionList_URL"));
            }
            // An empty map means no service was found, so the caller gets null, just as for a
            // failed download.
            return urls.isEmpty() ? null : new ServerDevice(name, urls);
        } catch (Exception e) {
            Log.w(TAG, "no usable description at " + location + ": " + e);
            return null;
        }
    }

    /** The text of the service's av: child element of that name, or null. */
    private static String child(Element service, String name) {
        // Searches all descendants, not only direct children, and takes the first match.
        NodeList nodes = service.getElementsByTagNameNS(AV, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * The action-list URL of the named service, or null when the camera has no such service.
     */
    public String getServiceUrl(String service) {
        // Null for an unknown service name; SimpleRemoteApi.findActionListUrl turns that null into
        // an IOException.
        return mServiceUrls.get(service);
    }
}
