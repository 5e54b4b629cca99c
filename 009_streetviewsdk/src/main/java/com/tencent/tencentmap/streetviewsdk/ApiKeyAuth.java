/*
 * Checks the app's map SDK key with a remote service and marks the key invalid when the reply says
 * it is missing or unknown. checkKey builds a query URL through buildUrl, which gathers the key
 * from manifest meta-data, a device tag from buildSuid, network type, device model, OS level and
 * package details, then passes it to startRequest from StreetViewRequester. The reply comes back
 * through the onResult override, which decodes it with the given charset and hands the JSON to
 * parseAuthResult. All state is static and read through AppContextHolder.context, so that context
 * must be set before any call.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ApiKeyAuth extends StreetViewRequester
{
  /**
   * Guards checkKey; onResult sets it back to false after every reply.
   */
  private static boolean initialized = false;
  private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.".toCharArray();

  /**
   * INSTANCE is created when SingletonHolder is first loaded, which happens on the first call
   * here.
   */
  public static ApiKeyAuth getInstance()
  {
    return SingletonHolder.INSTANCE;
  }

  public void checkKey()
  {
    // While the flag is set, no request is sent.
    if (initialized)
    {
      return;
    }
    String url = "http://keys.auth.example/mkey/index.php/mkey/check?output=json";

    url = buildUrl(url);
    Logger.log(url);
    startRequest(AppContextHolder.context, url, "", true);
  }

  private static String buildSuid()
  {
    String imei = "";
    try {
      // Any failure here, such as a SecurityException, leaves imei empty so the fallback below
      // applies.
      TelephonyManager telephonyManager = (TelephonyManager)AppContextHolder.context.getSystemService("phone");

      imei = telephonyManager.getDeviceId();
    } catch (Exception e) {
    }
    if (TextUtils.isEmpty(imei)) imei = "noIMEI";
    String mac = getWifiMac();
    // getWifiMac never returns an empty string, so mac has at least one byte and the modulo in
    // xorEncode cannot divide by zero.
    if (mac == null) mac = "noMac";
    byte[] k1 = imei.getBytes();
    byte[] k2 = mac.getBytes();
    Logger.log(imei + "::::" + mac);
    String str = xorEncode(k1, k2);
    Logger.log(str);
    return str;
  }

  /**
   * Returns the connected access point's BSSID with colons removed, or null when there is no
   * connection info, no BSSID, an empty or all-zero value, or any exception.
   */
  private static String getWifiMac() {
    try {
      WifiManager wMan = (WifiManager)AppContextHolder.context.getSystemService("wifi");

      WifiInfo winfo = wMan.getConnectionInfo();
      if (winfo == null) return null;
      String bssid = winfo.getBSSID();
      if (bssid == null) return null;
      bssid = bssid.replace(":", "");
      if (("000000000000".equals(bssid)) || ("".equals(bssid))) return null;
      return bssid; } catch (Exception e) {
    }
    return null;
  }

  /**
   * Bytes before encoding are two length bytes, then key1 with each byte XORed against key2 cycled
   * and 0x25, then key2 XORed with 0x36. For "noIMEI" and "noMac" that is 2 + 6 + 5 = 13 bytes,
   * and the sixth key1 byte wraps back to key2[0]. The length bytes are plain casts, so lengths
   * above 127 turn negative and above 255 lose their high bits.
   */
  private static String xorEncode(byte[] key1, byte[] key2)
  {
    byte[] merged = new byte[key1.length + key2.length + 2];
    merged[0] = ((byte)key1.length);
    merged[1] = ((byte)key2.length);
    for (int i = 0; i < key1.length; i++) {
      int k1 = key1[i];
      int k2 = key2[(i % key2.length)];
      merged[(i + 2)] = ((byte)(k1 ^ k2 ^ 0x25));
    }
    for (int i = 0; i < key2.length; i++) {
      merged[(i + 2 + key1.length)] = ((byte)(key2[i] ^ 0x36));
    }
    return toBase64(merged);
  }

  /**
   * Base64-style encoding, except each 6-bit value v maps to ALPHABET[63 - v], so 0 becomes '_'
   * and 63 becomes 'A'. Output length is (n + 2) / 3 * 4: 13 input bytes give 20 characters, the
   * last group holding one byte and two pads.
   */
  private static String toBase64(byte[] b)
  {
    char[] tab = new char[(b.length + 2) / 3 * 4];
    int index = 0;
    for (int i = 0; i < b.length; i += 3, index += 4) {
      boolean finish2 = false; boolean finish1 = false;
      int num = 0;
      // Masking with 255 stops negative bytes from sign-extending, so num stays within 24 bits.
      num |= 255 & b[i];
      num <<= 8;
      if (i + 1 < b.length)
      {
        num |= 255 & b[(i + 1)];
        finish2 = true;
      }
      num <<= 8;
      if (i + 2 < b.length)
      {
        num |= 255 & b[(i + 2)];
        finish1 = true;
      }
      // index 64 is the padding character
      tab[(index + 3)] = ALPHABET[finish1 ? (63 - (num & 0x3F)) : 64];
      num >>= 6;
      tab[(index + 2)] = ALPHABET[finish2 ? (63 - (num & 0x3F)) : 64];
      num >>= 6;
      // The first two characters of a group always carry data, since each group has at least one
      // input byte.
      tab[(index + 1)] = ALPHABET[(63 - (num & 0x3F))];
      num >>= 6;
      tab[(index + 0)] = ALPHABET[(63 - (num & 0x3F))];
    }
    return new String(tab);
  }

  /**
   * Appends pf, key, suid, ver, nt, hm, os and the package parameters in that order; the given URL
   * must already hold a query string, because every part starts with '&'.
   */
  public static String buildUrl(String url)
  {
    String key = getKeyParam();
    String suid = "&suid=" + buildSuid();
    String nt = "&nt=" + NetworkUtils.getNetworkType(AppContextHolder.context);

    String hm = getModelParam();

    String apiVer = "&ver=1.1.0";
    String os = "&os=A" + Build.VERSION.SDK_INT;

    String pack = getPackageParams();

    StringBuilder sb = new StringBuilder(url);
    sb.append("&pf=AndSVSdk");

    sb.append(key).append(suid).append(apiVer)
      .append(nt).append(hm).append(os).append(pack);

    return sb.toString();
  }

  private static String getModelParam() {
    String str = "";
    try {
      // An encoding failure leaves the hm parameter out.
      str = "&hm=" + URLEncoder.encode(Build.MODEL, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
    }
    return str;
  }

  /**
   * Returns pid followed by from (the app label) and psv (the version name), all URL-encoded; from
   * and psv are dropped when the lookup fails, and psv also when the version name is empty.
   */
  private static String getPackageParams() {
    String pid = "";
    try {
      pid = "&pid=" + URLEncoder.encode(AppContextHolder.context.getPackageName(), "UTF-8");
    }
    catch (UnsupportedEncodingException e1)
    {
    }

    String from = null;
    String psv = null;

    String result = "";
    try
    {
      PackageManager pm = AppContextHolder.context.getPackageManager();

      PackageInfo packageInfo = pm.getPackageInfo(AppContextHolder.context.getPackageName(), 0);
      from = URLEncoder.encode(packageInfo.applicationInfo.loadLabel(pm).toString(), "UTF-8");

      String version = packageInfo.versionName;
      if (!TextUtils.isEmpty(version))
        psv = URLEncoder.encode(version, "UTF-8");
    }
    catch (Exception e)
    {
    }

    if (from != null) result = result + "&from=" + from;
    if (psv != null) result = result + "&psv=" + psv;

    return pid + result;
  }

  private static String getKeyParam() {
    String key = "";
    try {
      // 128 is PackageManager.GET_META_DATA, which makes metaData filled in; if the bundle is
      // absent, getString throws and the empty string is returned.
      ApplicationInfo appInfo = AppContextHolder.context.getPackageManager().getApplicationInfo(AppContextHolder.context.getPackageName(), 128);

      key = appInfo.metaData.getString("TencentMapSDK");
      key = "&key=" + URLEncoder.encode(key, "UTF-8");
    }
    catch (Exception e)
    {
    }

    return key;
  }

  @Override
  public void onResult(boolean success, byte[] result, String charset)
  {
    // Cleared before the success check, so a failed request resets it too.
    initialized = false;
    if (!success) return;
    try
    {
      String res = new String(result, charset);
      parseAuthResult(res);
    } catch (Exception e) {
    }
  }

  private static void parseAuthResult(String res) {
    try {
      JSONObject data = new JSONObject(res);
      Logger.log("auth res:" + res);
      int errcode = data.getJSONObject("info").getInt("error");
      // Only error code -1 goes on to the message check; any other code or malformed JSON changes
      // nothing. A matching message sets AppContextHolder.keyValid to false and posts message 30.
      if (errcode != -1) return;
      String msg = data.getJSONObject("info").getString("msg");
      if ((msg.equals("KEY_NOT_EXISTS")) || (msg.equals("MISSING_KEY"))) {
        AppContextHolder.keyValid = false;
        StreetViewContainer.postMessage(30);
      }
    }
    catch (Exception e)
    {
    }
  }

  private static class SingletonHolder
  {
    public static final ApiKeyAuth INSTANCE = new ApiKeyAuth();
  }
}
