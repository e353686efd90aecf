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
 * services, each with the URL its calls go to. The description is a small XML document:
 * a friendlyName element and one service element per service, with name and url attributes.
 */
public class ServerDevice {
    private static final String TAG = "ServerDevice";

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
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            NodeList names = doc.getElementsByTagName("friendlyName");
            String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : "";
            Map<String, String> urls = new HashMap<>();
            NodeList services = doc.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                urls.put(service.getAttribute("name"), service.getAttribute("url"));
            }
            return urls.isEmpty() ? null : new ServerDevice(name, urls);
        } catch (Exception e) {
            Log.w(TAG, "no usable description at " + location + ": " + e);
            return null;
        }
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * The URL of the named service's calls, or null when the camera has no such service.
     */
    public String getServiceUrl(String service) {
        return mServiceUrls.get(service);
    }
}
