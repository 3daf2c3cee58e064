package app.hpt;

import android.hardware.usb.UsbDevice;
import android.os.Build;

import java.util.Locale;

/**
 * Builds a display name and flag bits for a USB device from its vendor and product IDs and, on API
 * 21+, from its descriptor strings.
 */
public class UsbDeviceInfo
{
   // Flags defined for this structure
   public static final int FLAGS_IS_GPS = 0x00000001;
   /**
    * Flags are bits and can combine, so one device may carry both.
    */
   public static final int FLAGS_IS_MPVI = 0x00000002;

   public String description;
   public String name;
   public int flags = 0;

   // Construct device information from the UsbDevice object
   public UsbDeviceInfo(UsbDevice device)
   {
      // Device path name
      String deviceName = device.getDeviceName();

      // Get defaults to text values for VID and PID
      int vendorId = device.getVendorId();
      // Unknown IDs print as four hex digits, e.g. vendor 2334 becomes Vendor:0x091E.
      String vid = String.format(Locale.US, "Vendor:0x%04X", vendorId);
      int productId = device.getProductId();
      String pid = String.format(Locale.US, "Product:0x%04X", productId);

      // Known products by VID/PID
      this.flags = 0;
      if (vendorId == 2334 /*0x091E*/) // Garmin
      {
         if (productId == 3 /*0x0003*/) // Any GPS
         {
            pid = "GPS";
            this.flags |= FLAGS_IS_GPS;
         }
         vid = "Garmin";
      }
      else if (vendorId == 3725 /*0x0E8D*/ && productId == 13097 /*0x3329*/) // Qstarz (any GPS)
      {
         vid = "Qstarz";
         pid = "GPS";
         this.flags |= FLAGS_IS_GPS;
      }
      this.name = vid + " " + pid;

      // Additional descriptor strings on Android 5+
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         String manufacturer = device.getManufacturerName();
         if (manufacturer == null)
            manufacturer = "";
         manufacturer = manufacturer.toUpperCase(Locale.US);

         String productName = device.getProductName();
         if (productName == null)
            productName = "";
         String product = productName.toUpperCase(Locale.US);

         String serial = null;
         try
         {
            serial = device.getSerialNumber(); // May throw on some devices
         }
         catch (Exception e)
         {
         }
         if (serial == null)
            serial = "";
         // A serial match overrides the ID-based name; otherwise a non-empty product name replaces
         // it. The OBD check runs only when no GPS hint was found, so a product naming both is
         // flagged GPS only.
         serial = serial.toUpperCase(Locale.US);

         // Compare the device name to known devices and do modifications to return an appropriate name for the application
         if (serial.contains("MPVI00020"))
         {
            this.name = "Acme MPVI2";
            this.flags |= FLAGS_IS_MPVI;
         }
         else if (serial.contains("HPT00021"))
         {
            this.name = "Acme MPVI1";
            this.flags |= FLAGS_IS_MPVI;
         }
         else if (productName.length() > 0)
            this.name = productName;

         // Check primary string for GPS indications
         if (manufacturer.contains("DUAL ELECTRONICS") || product.contains("XGPS") || product.contains("GPS"))
            this.flags |= FLAGS_IS_GPS;

         // Check for OBD indication
         else if (product.contains("OBD") || product.contains("ELM327"))
            this.flags |= FLAGS_IS_MPVI;
      }

      // Combine the description of the device
      this.description = this.name + " (" + deviceName + ")";
   } // UsbDeviceInfo
}
