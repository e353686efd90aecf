/*
 * Static checks for whether a camera is reachable. The USB check matches attached devices against
 * vendor ids read from the device_filter XML resource. The Wi-Fi check requires a connected Wi-Fi
 * network whose DHCP server address equals the camera's access-point address. No state is kept
 * between calls, so every method can be called at any time with a Context.
 */
package insta360.arashivision.com.sdk.support.camera;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import insta360.arashivision.com.sdk.R;
import insta360.arashivision.com.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class One2CameraDetector {
	public static final String CAMERA_SERVICE_WIFI_AP_IP = "192.168.42.1";
	public static final String CAMERA_SERVICE_WIFI_P2P_IP = "192.168.43.1";

	private static Logger sLogger = Logger.getLogger(One2CameraDetector.class);
	private static final int DEVICE_XML_RES_ID = R.xml.device_filter;

	private static final String XML_NODE_USB_DEVICE = "usb-device";
	private static final String XML_ATTR_VENDOR_ID = "vendor-id";

	/**
	 * Returns true once any attached USB device's vendor id appears in the XML list; product ids
	 * are not compared. The int from getVendorId is boxed, so contains compares Integer values. An
	 * empty list, which is also what a parse failure yields, makes this return false.
	 */
	public static boolean isConnectCameraWithAdapter(final Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		List<Integer> supportedUsbDeviceIdsList = getSupportedUsbDeviceIdsFromXml(context);
		sLogger.d("supportedUsbDeviceIdsList " + supportedUsbDeviceIdsList);
		for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
			if (supportedUsbDeviceIdsList.contains(entry.getValue().getVendorId())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Returns false when there is no active network, when it is not Wi-Fi, or when it is not
     * connected; only then is DHCP information read.
     */
    public static boolean isConnectCameraWithWifiAP(final Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		boolean ret = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
		if (ret) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			sLogger.d("current ipAddress: " + intToIp(dhcpInfo.ipAddress) + ", serverAddress: " + intToIp(dhcpInfo.serverAddress));
			// An ipAddress of 0 means no address has been assigned yet. The server address is
			// compared as a dotted string with the fixed constant, not with the property-based
			// getWifiAPIp value.
			ret = dhcpInfo.ipAddress != 0 && intToIp(dhcpInfo.serverAddress).equals(CAMERA_SERVICE_WIFI_AP_IP);
		}
		return ret;
	}
    
    public static boolean isConnectCameraWithWifiP2p(final Context context) {
		return false;
	}

	/**
	 * Walks the parser event by event until END_DOCUMENT, calling next after every event. It keeps
	 * the vendor-id of each usb-device start tag, and duplicates are kept. try-with-resources
	 * closes the parser on both paths.
	 */
	private static List<Integer> getSupportedUsbDeviceIdsFromXml(Context context) {
		try (XmlResourceParser resourceParser = context.getResources().getXml(DEVICE_XML_RES_ID)) {
			List<Integer> retList = new ArrayList<Integer>();
			while (resourceParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if ((resourceParser.getEventType() == XmlResourceParser.START_TAG)) {
					String tagName = resourceParser.getName();
					if (XML_NODE_USB_DEVICE.equals(tagName)) {
						// A missing or unparsable attribute yields the default -1, and such
						// entries are skipped.
						int vendorId = resourceParser.getAttributeIntValue(null, XML_ATTR_VENDOR_ID, -1);
						if (vendorId != -1) {
							retList.add(vendorId);
						}				          
				    }
				}

				resourceParser.next();
			}
			return retList;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Integer>();
		}
	}

	/**
	 * A vrhouse.one2.ip system property overrides the default access-point address.
	 */
	public static String getWifiAPIp() {
		return System.getProperty("vrhouse.one2.ip", CAMERA_SERVICE_WIFI_AP_IP);
	}

	public static String getWifiP2pIp() {
		return "";
	}

	private static String intToIp(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);
	}
}
