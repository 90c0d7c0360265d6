/*
 * Keeps GDPR consent state in SharedPreferences and holds back work until consent allows it. The
 * constructor stores the preferences in static fields and checks permissions against the stored
 * policy version. It then finds the user's country from the SIM or the network, or else
 * asynchronously through GeoCountryTask, and notifies the InitializationListener when done.
 * Callers hand work to runWhenAllowed, which queues it until flushPendingCallbacks runs;
 * initialize flushes only once the country is known and no consent dialog is due. The constructor
 * must run first, or the accessors that check preferences throw IllegalStateException.
 */
package gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

import nonce.NonceClient;

public class AdManager2 {

    private static boolean initialized;
    private static SharedPreferences preferences;
    /**
     * Null once flushed; from then on runWhenAllowed runs work directly instead of queueing it.
     */
    private static Queue<PendingCallback> pendingCallbacks = new LinkedList<>();
    /**
     * In-memory mirror of the per-permission flags. setPermission saves its key set as
     * ApplicablePermissions, so every permission ever set is reloaded by the next constructor.
     */
    private static HashMap<String, Boolean> permissionStates = new HashMap<>();
    private InitializationListener listener;

    /**
     * Time of the last setPermission call, restored from LastModified; a fresh install yields the
     * epoch because the default is 0.
     */
    public static Date lastModified;

    /**
     * Countries that require consent. "Unknown" is included, so a user whose country was never
     * resolved is treated as GDPR.
     */
    private final static List<String> gdprCountries = Arrays.asList(
            "AT","BE","BG","CH","CY","CZ","DE","DK","EE","ES","FI","FR","GB","GR","HR","HU","IE","IS","IT","LI","LT","LU","LV","MT","NL","NO","PL","PT","RO","SE","SI","SK","Unknown"
    );

    public static void runWhenAllowed(String permission, Runnable callback)
    {
        // Before the flush, every callback is queued whatever its permission, and the permission
        // is checked only at flush time. After the flush, a callback runs at once if it is
        // permitted and is otherwise dropped, never retried.
        if (pendingCallbacks==null) {
            if(AdManager2.isPermitted(permission)) {
                callback.run();
            }
        } else {
            pendingCallbacks.add(new PendingCallback(callback, permission));
        }
    }
    public AdManager2(SharedPreferences preferences, Context context, @Nullable InitializationListener listener, String currentGDPRVersion) {
        AdManager2.preferences = preferences;
        this.listener = listener;

        lastModified = new Date(AdManager2.preferences.getLong("LastModified", 0));
        initialized = false;

        // Load stored permission states from preferences
        Set<String> applicablePermissions = AdManager2.preferences.getStringSet("ApplicablePermissions", new HashSet<String>());
        // With the same policy version, each stored flag is reloaded into the map. A changed
        // version, including a first run with no stored version, resets flags to false in GDPR
        // countries, marks the policy as updated and marks the dialog as unseen.
        if (currentGDPRVersion.equals(AdManager2.preferences.getString("currentGDPRVersion", ""))) {
            for(String permission: applicablePermissions)
                permissionStates.put(permission, isPermitted(permission)) ;
        } else {
            // On a new version default everything to false in GDPR countries
            for(String permission: applicablePermissions)
                if (isGdprCountry()) {
                    // On a first run the stored country is still "Unknown" here, which counts as
                    // GDPR, so every applicable permission is reset to false.
                    setPermission(permission, false);
                } else
                {
                    permissionStates.put(permission, isPermitted(permission));
                }
            AdManager2.preferences.edit().putString("currentGDPRVersion", currentGDPRVersion).apply();
            AdManager2.preferences.edit().putBoolean("privacyPolicyUpdated", true).apply();
            setHasNotSeenDialog(true);
        }

        // If the stored country code is not set, detect country.Otherwise set initialized to true
        if (getUserCountry().equals("Unknown")) {
            detectCountry(context);
        } else {
            // With a stored country, the listener fires synchronously, before the constructor
            // returns.
            initialized = true;
            if (listener!=null) {
                listener.onInitializationComplete();
            }
        }
    }
    private void detectCountry(Context context) {
        String countryCodeFromSim = getSimCountryCode(context).trim();
        Log.v("GdprManager", "Detected country code from sim as " + countryCodeFromSim);
        // In the webservice case, initialized stays false and the listener is called later from
        // GeoCountryTask.onPostExecute.
        if (countryCodeFromSim.equals("Unknown")) {
            // Could not detect country from sim, so fetch country from webservice.
            fetchCountryFromWebservice();
        } else {
            setUserCountry(countryCodeFromSim);
            // User country is set, so initialization is complete.
            initialized = true;
            if (listener!=null)
                listener.onInitializationComplete();
        }
    }
    
    /**
     * Called by the title screen: once the country is known and no consent dialog is due, the
     * callbacks waiting for consent run.
     */
    public static void initialize() {
        // If a dialog is due, the queue is left intact, so callbacks wait until
        // flushPendingCallbacks is called directly.
        if (initialized && !shouldShowDialog()) {
            flushPendingCallbacks();
        }
    }

    public static HashMap<String, Boolean> getPermissionStates() {
        // Returns the live map rather than a copy, so changes made by callers alter the key set
        // that setPermission later saves.
        return permissionStates;
    }

    public static String getUserCountry() {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        return preferences.getString("UserCountry", "Unknown");
    }

    private String getSimCountryCode(Context context) {

        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country is tried first, and the network country is the fallback except on
            // CDMA phones. Only two-letter values are accepted and uppercased with Locale.US, so
            // "gb" becomes "GB".
            String countryCode =  tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2)
                return countryCode.toUpperCase(Locale.US);

            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2)
                    return countryCode.toUpperCase(Locale.US);
            }
        }
        catch (Exception e) {
            // Any exception is logged and the method ends in "Unknown".
            Log.w("GdprManager", e.getMessage());
        }
        return "Unknown";
    }
    private void fetchCountryFromWebservice() {
        new GeoCountryTask(listener).execute();
    }

    public static boolean isPermitted(String permission) {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        // A permission never set reads as false, so consent must be granted explicitly.
        return preferences.getBoolean(permission, false);
    }
    public static boolean isPrivacyPolicyUpdated() {
        return preferences.getBoolean("privacyPolicyUpdated", false);
    }

    public static boolean isGdprCountry() {
        // The value is trimmed but not case-folded, so a stored "de" would not match "DE". Both
        // detection paths store uppercase codes.
        String country = getUserCountry().trim();
        for(String gdprCountry: gdprCountries) {
            if(country.equals(gdprCountry))
                return true;
        }
        return false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean shouldShowDialog() {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        // HasNotSeenDialog defaults to true, so a GDPR user who has never been asked gets the
        // dialog; outside GDPR countries this always returns false.
        return preferences.getBoolean("HasNotSeenDialog", true) && isGdprCountry();
    }

    public static void flushPendingCallbacks() {
        if (pendingCallbacks!=null) {
            // Each queued callback runs only if its permission is granted at this moment; the
            // others are discarded along with the queue.
            for (PendingCallback cb : pendingCallbacks) {
                if (AdManager2.isPermitted(cb.permission))
                    cb.callback.run();
            }
        }
        // Setting the queue to null makes runWhenAllowed run callbacks directly; a second call
        // finds no queue and runs nothing.
        pendingCallbacks =null;
    }

    public static void setPermission(String permission, boolean value) {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        // Each call writes the flag, the full set of known permission names and the timestamp, as
        // three separate asynchronous edits.
        permissionStates.put(permission, value);
        lastModified = Calendar.getInstance().getTime();
        preferences.edit().putBoolean(permission, value).apply();
        preferences.edit().putStringSet("ApplicablePermissions", new HashSet<>(permissionStates.keySet())).apply();
        preferences.edit().putLong("LastModified", lastModified.getTime()).apply();
    }
    public static void setHasNotSeenDialog(boolean value) {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        preferences.edit().putBoolean("HasNotSeenDialog", value).apply();
    }
    public static void clearPrivacyPolicyUpdated() {
        preferences.edit().putBoolean("privacyPolicyUpdated", false).apply();
    }
    public static void setUserCountry(String countryCode) {
        if (preferences ==null)
            throw new IllegalStateException("GdprManager must be initialized before being used");
        // Double quotes are stripped, so a quoted DE is stored as DE.
        countryCode = countryCode.replace("\"", "");
        preferences.edit().putString("UserCountry", countryCode).apply();
    }

    /**
     * Uses the whole response body as the country code. Any failure or other reply yields
     * "Unknown", which is stored, so the next construction looks the country up again.
     */
    static class GeoCountryTask extends AsyncTask<Void, Void, String> {
        private InitializationListener listener;

        GeoCountryTask(InitializationListener listener) {
            this.listener = listener;
        }
        /**
         * Appends a newline after every line, so a one-line reply DE comes back as "DE\n". An
         * IOException during the read keeps whatever was read so far, and the stream is closed
         * here.
         */
        private static String readStream(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder result = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result.toString();
        }
        @Override
        protected String doInBackground(Void... voids) {
            String detectedCountry = "Unknown";
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(NonceClient.serverUrl("https://api.geo-lookup.example/geo/get-country-code"));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 2000 ms; on any failure
                // detectedCountry keeps its "Unknown" value.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                detectedCountry = readStream(stream);
                stream.close();
            }
            catch (Exception e) {
                Log.w("GdprManager", e.getMessage());
            }
            finally {
                if (urlConnection!=null)
                    urlConnection.disconnect();
            }
            return detectedCountry;
        }

        @Override
        protected void onPostExecute(String countryCode) {
            Log.v("GdprManager", "Detected country code from webservice as " + countryCode);
            // Initialization is marked complete even when the result is "Unknown". A reply that
            // is no two-letter code is stored as "Unknown", which counts as GDPR.
            countryCode = countryCode.trim().replace("\"", "").toUpperCase(Locale.US);
            // Example: a quoted de followed by a newline becomes DE after trimming, quote removal
            // and uppercasing, and it passes the two-letter check. "Unknown" becomes "UNKNOWN",
            // fails the check, and is stored as "Unknown".
            setUserCountry(countryCode.matches("[A-Z]{2}") ? countryCode : "Unknown");
            // AsyncTask runs onPostExecute on the UI thread, so the listener is called there.
            initialized = true;
            if (listener!=null)
                listener.onInitializationComplete();
        }

        @Override
        protected void onProgressUpdate(Void... params) {

        }
    }
}
