/*
 * Reports the SSID of the Wi-Fi network the device is joined to, as a string map whose status key
 * says whether it is available and, if not, why. The checks run in order: fine location
 * permission, location enabled, Wi-Fi on, a completed association, then a well-formed SSID. The
 * first failing check decides the status, and only the available status carries an ssid entry.
 */
package eu.galtenia.devices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class P1CurrentWifi {
  private static Map<String, String> status(String s) { Map<String, String> m = new HashMap<>(); m.put("status", s); return m; }
  public static Map<String, String> read(Context context) {
    try {
      // Without fine location, the status separates a coarse-only grant, precise_required, from no
      // grant at all.
      if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return status(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "precise_required" : "permission_required");
      LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // From API 28 the single location switch is checked; older versions need either the GPS or
      // the network provider enabled.
      if (lm == null || (Build.VERSION.SDK_INT >= 28 ? !lm.isLocationEnabled() : !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) return status("location_disabled");
      WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm == null || !wm.isWifiEnabled()) return status("unavailable");
      WifiInfo info = wm.getConnectionInfo();
      if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) return status("unavailable");
      String raw = info.getSSID();
      // The SSID must arrive wrapped in double quotes with at least one character inside; any
      // other form gives unavailable.
      if (raw == null || raw.length() < 3 || raw.charAt(0) != '"' || raw.charAt(raw.length() - 1) != '"') return status("unavailable");
      String ssid = raw.substring(1, raw.length() - 1);
      // Names longer than 32 UTF-8 bytes, the SSID length limit, are rejected.
      if (ssid.getBytes(StandardCharsets.UTF_8).length > 32) return status("unavailable");
      Map<String, String> ok = status("available"); ok.put("ssid", ssid); return ok;
    } catch (SecurityException e) { return status("permission_denied"); }
    catch (RuntimeException e) { return status("unavailable"); }
  }
}
