package com.telveza.vrhouse.capture.slr.sony;

import android.util.Log;
import android.util.Xml;

import com.telveza.vrhouse.capture.utils.SimpleHttpClient;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera found over SSDP, as its device description tells it: the friendly name and the remote
 * API services, each with the ActionList URL its JSON-RPC endpoint hangs under.
 */
public class ServerDevice {
    private static final String TAG = "ServerDevice";

    /**
     * One remote API service: its type ("camera", "avContent", ...) and ActionList URL.
     */
    public static class ApiService {
        private final String mName;
        private final String mActionListUrl;

        public ApiService(String name, String actionListUrl) {
            mName = name;
            mActionListUrl = actionListUrl;
        }

        public String getName() {
            return mName;
        }

        public String getActionListUrl() {
            return mActionListUrl;
        }
    }

    private String mFriendlyName;
    private final List<ApiService> mApiServices = new ArrayList<>();

    private ServerDevice() {
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * The service of that type, or null if the camera offers none.
     */
    public ApiService getApiService(String serviceName) {
        for (ApiService service : mApiServices) {
            if (service.getName().equals(serviceName)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Downloads the device description at ddUrl and reads it. Returns null when it cannot be
     * fetched or read, or when it lists no remote API service.
     */
    public static ServerDevice fetch(String ddUrl) {
        try {
            ServerDevice device = parse(SimpleHttpClient.httpGet(ddUrl));
            if (device.mApiServices.isEmpty()) {
                Log.w(TAG, "fetch: no remote API service in " + ddUrl);
                return null;
            }
            return device;
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "fetch: " + ddUrl + ": " + e.getMessage());
            return null;
        }
    }

    private static ServerDevice parse(String xml) throws XmlPullParserException, IOException {
        ServerDevice device = new ServerDevice();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        String serviceType = null;
        String actionListUrl = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "friendlyName":
                        device.mFriendlyName = parser.nextText().trim();
                        break;
                    case "X_ScalarWebAPI_ServiceType":
                        serviceType = parser.nextText().trim();
                        break;
                    case "X_ScalarWebAPI_ActionList_URL":
                        actionListUrl = parser.nextText().trim();
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && "X_ScalarWebAPI_Service".equals(parser.getName())) {
                if (serviceType != null && actionListUrl != null) {
                    device.mApiServices.add(new ApiService(serviceType, actionListUrl));
                }
                serviceType = null;
                actionListUrl = null;
            }
        }
        return device;
    }
}
