/*
 * Collects static helpers for the analytics code: device network details, an online check, AES
 * encryption of values, app and device metadata, and hex hashing and nonces. The online check
 * first asks ConnectivityManager for an active network, then posts to a status endpoint and parses
 * the JSON reply, and its async overload runs that blocking work on an AsyncTask. The encryption,
 * hashing and nonce helpers all end in printable text, either Base64 or lowercase hex. Two static
 * fields are shared across calls: a lazily created random generator used by generateNonce, and a
 * flag that limits repeated error logging in isInternetConnected.
 */
package com.talveren.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal Utils class used by analytics
 */
public class Utils {
    /**
     * Created on the first generateNonce call and reused by every later call.
     */
    private static Random RAND;

    /**
     * Set after the first unexpected exception in isInternetConnected so repeats are not logged;
     * cleared again whenever the status probe gets a 200 response.
     */
    private static boolean logged_connection_error = false;

    /**
     * Inner interface used as a callback in async operations
     */
    public interface StatusCallback {
        /**
         * Receives the result of the blocking check from onPostExecute, which AsyncTask runs on
         * the main thread.
         */
        void onStatus(boolean status);
    }

    /**
     * Return device's network ip address
     */
    public static String getLocalIpAddress() {
        try {
            // Walks every interface and address in enumeration order and returns the first IPv4
            // address that is not loopback, so IPv6 addresses are skipped; returns null when none
            // qualify or enumeration throws.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ipAddress = inetAddress.getHostAddress().toString();
                        Log.i("ip address", ""+ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.i("Utils: Error getting IP Adress", ex.toString());
        }
        return null;
    }

    /**
     * Returns true if the device is connected to the network
     */
    public static boolean isNetworkAvailable(Context context) {
        // Blocks on an HTTP request inside isInternetConnected; the overload below runs it off the
        // calling thread.
        return isInternetConnected(context);
    }

    /**
     * Non-blocking variant: the check runs in doInBackground and the callback gets the outcome
     * later, so callers must not expect a result on return.
     */
    public static void isNetworkAvailable(final Context context, final StatusCallback callback) {
        AsyncTask < Void, Boolean, Boolean > task = new AsyncTask < Void, Boolean, Boolean> () {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                return Utils.isNetworkAvailable(context);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                callback.onStatus(result);
            }
        };
        task.execute();
    }

    protected static boolean isInternetConnected(Context context) {
        // Starts true so that a missing ConnectivityManager does not count as offline and control
        // falls through to the HTTP probe.
        boolean connected = true;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            connected = (networkInfo != null && networkInfo.isConnected());
            // With no active connected network it returns false at once, without making the HTTP
            // request.
            if (!connected) {
                return connected;
            }
        }

        boolean ok = false;
        HttpPost httpRequest = new HttpPost("http://analytics-api.example/index.php/admin/status");
        HttpResponse response = null;
        try {
            // Only a 200 response whose JSON "status" field equals "ok" in any case yields true,
            // e.g. {"status":"OK"}; other codes, a missing field or unparsable JSON leave ok
            // false.
            response = GreeAnalyticsHttpManager.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String res = inputStreamToString(response.getEntity().getContent(), HTTP.UTF_8);
                JSONObject json = new JSONObject(res);
                ok = "ok".equalsIgnoreCase(json.getString("status"));
                logged_connection_error = false; // reset so future errors will be logged
            }
        } catch (IllegalStateException e) {
            // ignored
        } catch (UnknownHostException e) {
            // ignored
        } catch (JSONException ee) {
            // ignored
        }
        catch (Exception e) {
            // Generic failures are logged only once until a later 200 response clears the flag.
            if (!logged_connection_error) {
                Log.d("isInternetConnected exception error", e.getMessage(), e);
                logged_connection_error = true;
            }
        } finally {
            // release connection
            if (response != null && response.getEntity() != null) {
                // Consuming the entity releases the underlying connection; failures here are
                // swallowed so they cannot replace the result.
                try { response.getEntity().consumeContent(); } catch (Exception ee) {}
            }
        }

        return ok;
    }

    /**
     * readLine strips line terminators, so lines are joined with no separator ("a\nb" becomes
     * "ab"); an IOException yields null, and closing the reader also closes the stream.
     */
    private static String inputStreamToString(InputStream stream, String charset) {
        BufferedReader in = null;
        String data = null;
        try {
            in = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String input = null;
            while ((input = in.readLine()) != null) {
                sb.append(input);
            }
            data = sb.toString();
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
        return data;
    }

    /**
     * Encrypts the given string with given key
     */
    public static String encryptValue(String value, String key) {
        // Null input gives null, and an empty key returns the plaintext unchanged; both strings
        // are turned into bytes with the platform default charset.
        if (value == null) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        return encryptValue(value.getBytes(), key.getBytes());
    }

    /**
     * Encrypts the given byte array with given key byte array. The output byte array are first 16 bytes
     * for a generated IV followed by encrypted value. Works with private key of 16, 24, or 32 length.
     * Returns Base64 version of final combined byte array
     */
    public static String encryptValue(byte[] value, byte[] key) {
        if (value == null) {
            return null;
        }
        try {
            Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // generate iv and create final array for iv + encrypted values
            byte[] iv = new byte[16];
            // A fresh random IV per call means encrypting the same value twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // use private key bytes to create secret key
            Key secretKey = new SecretKeySpec(key, "AES");

            // The key must be 16, 24 or 32 bytes for AES; any other length makes init throw, which
            // the catch turns into a null result.
            encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encryptedValue = encryptionCipher.doFinal(value);

            // combine iv + encrypted values into final array
            byte[] final_ary = new byte[iv.length + encryptedValue.length];
            // Layout is IV then ciphertext: a 5-byte value pads to one 16-byte block, giving 32
            // bytes in total and 44 Base64 characters.
            System.arraycopy(iv, 0, final_ary, 0, iv.length);
            System.arraycopy(encryptedValue, 0, final_ary, iv.length, encryptedValue.length);

            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            return Base64.encodeToString(final_ary, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w("Error Encrypting value", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Return bundle version. If value not found it will return an empty string.
     */
    public static String bundleVersion(Context ctx) {
        // Starts empty so a package lookup failure returns "" rather than null.
        String res = "";
        try {
            PackageInfo pInfo = ctx.getApplicationContext().getPackageManager()
                    .getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
            res = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Error getting bundle version", e.getMessage(), e);
        }
        return res;
    }

    /**
     * Returns the user country based on the network provider and the simcard if available
     */
    public static String getGeoLocation(Context ctx) {
        // Fallback order: SIM country only on CDMA phones, then network country, then the country
        // of the configured locale when both are empty.
        String netIso = "";
        TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext()
            .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                netIso = manager.getSimCountryIso();
            }
            if (netIso == null || netIso.length() == 0) {
                netIso = manager.getNetworkCountryIso();
            }
        }

        if (ctx != null && (netIso == null || netIso.length() == 0)) {
            netIso = ctx.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        } 
        return netIso;
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrier;
        // CDMA phones and a missing TelephonyManager report Build.BRAND instead of the operator
        // name; an empty result becomes "Unknown".
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            carrier = Build.BRAND;
        } else {
            carrier = tm.getNetworkOperatorName();
        }
        return TextUtils.isEmpty(carrier) ? "Unknown" : carrier;
    }

    /**
     * type is any MessageDigest algorithm name, e.g. "SHA-256" gives 64 hex characters; an unknown
     * name throws NoSuchAlgorithmException to the caller.
     */
    public static String SHA(String type, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance(type);
        md.update(text.getBytes("UTF-8"));
        return convertToHex(md.digest());
    }

    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The masked shift picks the high nibble first; the do-while runs twice, the second
            // pass using the low nibble, so byte 0xA3 becomes "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String generateNonce(int length) {
        // A negative length throws here, outside the try, so it reaches the caller instead of
        // returning null.
        byte[] nonce = new byte[length];
        String hexVal;
        try {
            if (RAND == null) {
                RAND = SecureRandom.getInstance("SHA1PRNG");
            }
            RAND.nextBytes(nonce);
            hexVal = convertToHex(nonce);
            // Hex doubles the length, so length 8 gives 16 hex characters and the first 8 are
            // returned; length 0 returns an empty string.
            hexVal = hexVal.substring(0, length);
        } catch (Exception e) {
            Log.e(Utils.class.getName(), e.getMessage(), e);
            hexVal = null;
        }
        return hexVal;
    }
}
