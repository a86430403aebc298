package com.sylavex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.logging.Logger;

/**
 * Recognises supported card readers by USB vendor and product id. The isVariant methods tell
 * UsbCardClient which interface and endpoints to use.
 */
public final class UsbDeviceFilter {

	private static String USB_PERMISSION_ACTION = "com.sylavex.mpos.USB_PERMISSION";
	
	private final static int VENDOR_ID_1 = 7531; 
	private final static int PRODUCT_ID_1 = 260;
	private final static int VENDOR_ID_2 = 1840; 
	private final static int PRODUCT_ID_2 = 56506;
	private final static int VENDOR_ID_3 = 1504; 
	private final static int PRODUCT_ID_3 = 4608;
	private final static int VENDOR_ID_4 = 10355; 
	private final static int PRODUCT_ID_4 = 12337;
	private final static int VENDOR_ID_5 = 4660; 
	private final static int PRODUCT_ID_5 = 257;
	private final static int VENDOR_ID_6 = 12216; 
	private final static int PRODUCT_ID_6 = 8549;
	
	/**
	 * Returns the first match in the device map's iteration order, or null. logger is used without
	 * a null check, so it must not be null.
	 */
	public static final UsbDevice findSupportedDevice(UsbManager usbManager, Logger logger) {
		UsbDevice result = null;
        if(usbManager != null) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
         	
         	if(!deviceList.isEmpty())
         	{
         	   Iterator<Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
         	   while(deviceIterator.hasNext()){
         	        Entry<String, UsbDevice> entry = deviceIterator.next();
         	        UsbDevice connectedDevice = (UsbDevice)entry.getValue();
         			logger.info("Found connected device: key=" + entry.getKey());
         			logger.info("Found connected device: name=" + connectedDevice.getDeviceName() + ", vendorId=" + connectedDevice.getVendorId() + ", productId=" + connectedDevice.getProductId());
         			// Vendor and product ids are checked separately, so any listed vendor with any
         			// listed product is accepted, for example VENDOR_ID_3 with PRODUCT_ID_6.
         			if((connectedDevice.getVendorId() == VENDOR_ID_1) || (connectedDevice.getVendorId() == VENDOR_ID_2) || (connectedDevice.getVendorId() == VENDOR_ID_3) 
         					|| (connectedDevice.getVendorId() == VENDOR_ID_4) || (connectedDevice.getVendorId() == VENDOR_ID_5) || (connectedDevice.getVendorId() == VENDOR_ID_6))
         			{
                 		logger.info("Recognized vendor");
         				if((connectedDevice.getProductId() == PRODUCT_ID_1) || (connectedDevice.getProductId() == PRODUCT_ID_2) || (connectedDevice.getProductId() == PRODUCT_ID_3) 
         					|| (connectedDevice.getProductId() == PRODUCT_ID_4)  || (connectedDevice.getProductId() == PRODUCT_ID_6) || (connectedDevice.getProductId() == PRODUCT_ID_5)) 
         				{
                     		logger.info("Recognized product " + connectedDevice.getProductId() + " " + connectedDevice.getVendorId());
         					result = connectedDevice;
          					break;
         				} else {
                     		logger.info("Unknown ProductId");
         				}
         			} else {
             			logger.info("Unknown VendorId");
         			}
         	   }
         	} else {
     			logger.info("No USB device connected");
         	}
        } else {
			logger.info("USB manager is null");
        }
        return result;
	  }
	
	  /**
	   * Return TRUE if the given device matches the first vendor ids and the second product id.
	   * 
	   * @param device is a specific connected USB device
	   * */
	  public static boolean isVariantOne(UsbDevice device) {
		  return (((device.getVendorId() == VENDOR_ID_1) || (device.getVendorId() == VENDOR_ID_2)) && (device.getProductId() == PRODUCT_ID_2));
	  }

	  /**
	   * Return TRUE if the given device matches the first vendor ids and the first product id.
	   * 
	   * @param device is a specific connected USB device
	   * */
	  public static boolean isVariantTwo(UsbDevice device) {
		  return (((device.getVendorId() == VENDOR_ID_1) || (device.getVendorId() == VENDOR_ID_2)) && (device.getProductId() == PRODUCT_ID_1));
	  }
	  
	  /**
	   * Return TRUE if the given device matches the third or fourth vendor and product ids.
	   * 
	   * @param device is a specific connected USB device
	   * */
	  public static boolean isVariantThree(UsbDevice device) {
		  // Vendor and product are not paired here, so VENDOR_ID_3 with PRODUCT_ID_4 also matches.
		  return ((device.getVendorId() == VENDOR_ID_3 || device.getVendorId() == VENDOR_ID_4) && 
				  (device.getProductId() == PRODUCT_ID_3 || device.getProductId() == PRODUCT_ID_4));
	  }
	  
	  /**
	   * Return TRUE if the given device matches the sixth vendor and product ids.
	   * 
	   * @param device is a specific connected USB device
	   * */
	  public static boolean isVariantFour(UsbDevice device) {
		  return ( device.getVendorId() == VENDOR_ID_6 && device.getProductId() == PRODUCT_ID_6);
	  }
	  
	  
	  /**
	   * Return TRUE if the given device matches the fifth vendor and product ids.
	   * 
	   * @param device is a specific connected USB device
	   * */
	  public static boolean isVariantFive(UsbDevice device) {
		  return (device.getVendorId() == VENDOR_ID_5 && device.getProductId() == PRODUCT_ID_5);
	  }
}
