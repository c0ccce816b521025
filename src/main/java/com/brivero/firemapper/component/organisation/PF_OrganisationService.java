/*
 * Keeps one process-wide organisation configuration and moves it between a bundled default, an
 * on-device cache and a configuration server. At startup the saved access code selects a cached
 * file. If no cached file decodes, the bundled raw resource is used instead. Downloads post device
 * and profile details as a multipart form with Basic authorisation, decode the reply, and write
 * the raw bytes to a cache file whose name is derived from the access code and device model. Files
 * tied to an access code are AES-CBC decrypted with a key derived from that code and then parsed
 * as JSON into a PF_ConfigFile. setConfigFile swaps the active configuration under the instance
 * lock, updates the profile, and notifies addons, the event bus and, on the main thread, the user.
 */
package com.brivero.firemapper.component.organisation;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.network.PF_NetworkService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.action.PF_NullListener;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.common.util.Hex;
import com.google.android.gms.common.util.IOUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PF_OrganisationService {

    /**
     * Lazily created singleton, only read or written inside the synchronized getInstance.
     */
    private static PF_OrganisationService ORGANISATION_SERVICE = null;

    /**
     * Creates the service on the first call and tells every organisation addon once about the
     * loaded configuration; later calls return the same instance and ignore the context. An addon
     * that throws is logged and does not stop the remaining addons.
     */
    public static synchronized PF_OrganisationService getInstance(Context context) {
        if (ORGANISATION_SERVICE == null) {
            ORGANISATION_SERVICE = new PF_OrganisationService(context);
            PF_ConfigFile configFile = ORGANISATION_SERVICE._configFile;
            if (configFile == null) {
                throw new IllegalStateException("Config File is Not Loaded!");
            }
            PF_OrganisationAddon[] addons = PF_ComponentManager.getAddons(PF_OrganisationAddon.class);
            for (PF_OrganisationAddon addon : addons) {
                try {
                    addon.onOrganisationChanged(context, configFile);
                } catch (Exception e) {
                    PF_Log.e("PF_OrganisationServer", e);
                }
            }
        }

        return ORGANISATION_SERVICE;
    }

    private final Context _appContext;
    private final PF_Profile _profile;

    /**
     * The active configuration. setConfigFile replaces it under the instance lock, while the
     * getters read it without the lock and throw if it is null.
     */
    private PF_ConfigFile _configFile;

    /**
     * Falls back in two steps. A saved access code whose cache file is missing or fails to decode
     * is cleared in the profile, though the profile is not saved here. The bundled default is then
     * loaded, and if that also fails loadDefaultConfig throws and construction fails.
     */
    private PF_OrganisationService(Context context) {
        this._appContext = context.getApplicationContext();
        this._profile = PF_Profile.getInstance(this._appContext);

        PF_ConfigFile configFile = null;

        String key = _profile.getAccessCode();
        if (key != null) {
            configFile = this.loadConfigFromCache(key);
            if (configFile == null) {
                this._profile.setAccessCode(null);
                PF_Log.e(this, "Configuration Not Available Offline");
            }
        }

        if (configFile == null) {
            configFile = this.loadDefaultConfig();
        }
        this._configFile = configFile;
    }

    /**
     * A license counts as required exactly when the active configuration has no access code.
     */
    public boolean isLicenseRequired() {
        PF_ConfigFile configFile = this._configFile;
        if (configFile == null) {
            throw new IllegalStateException("ConfigFile Not Loaded!");
        }
        return (configFile.accessCode == null);
    }

    /**
     * Prefers the cached file, so the caller gets a result without waiting on the network, and
     * starts a background refresh for the same key whose status messages are discarded. Only when
     * nothing is cached does it download synchronously on the caller's thread; errors then go to
     * the listener and null is returned.
     */
    public PF_ConfigFile getConfigFile(String key,
                                       PF_Listener listener) {
        PF_ConfigFile result = this.loadConfigFromCache(key);
        if (result != null) {
            this.checkForUpdates(key, new PF_NullListener());
            return result;
        }
        return this.downloadConfig(key, listener);
    }

    /**
     * Refreshes the active organisation in the background, and does nothing while the active
     * configuration has no access code.
     */
    public void checkForUpdates() {
        PF_ConfigFile configFile = this._configFile;
        if (configFile == null) {
            throw new IllegalStateException("ConfigError Not Loaded!");
        }
        String key = configFile.accessCode;
        if (key != null) {
            this.checkForUpdates(key, new PF_NullListener());
        }
    }

    /**
     * Downloads on a new thread and applies the result only if the active configuration still uses
     * the same access code when the download ends, so a refresh that finishes after the user
     * switched or left the organisation is dropped. The check and the swap share the instance lock
     * with setConfigFile, so the key cannot change between them.
     */
    public void checkForUpdates(final String key,
                                final PF_Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PF_ConfigFile configFile = downloadConfig(key, listener);
                    if (configFile == null) {
                        return;
                    }
                    synchronized (PF_OrganisationService.this) {
                        if (_configFile == null) {
                            return;
                        }
                        String activeKey = _configFile.accessCode;
                        if (key.equals(activeKey)) {
                            setConfigFile(configFile);
                        }
                    }
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        }).start();
    }

    /**
     * A null key means the bundled file is parsed as plain JSON without decryption. Any failure
     * becomes an IllegalStateException, because there is no further fallback.
     */
    private PF_ConfigFile loadDefaultConfig() {
        Resources resources = this._appContext.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.organisation);
        try {
            return this.decodeData(null, inputStream);
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
        throw new IllegalStateException("Unable to load default config!");
    }

    /**
     * Blocking network call, so on Android it cannot run on the main thread. Each failure reports
     * one error status to the listener and returns null: an empty key, an unknown endpoint, 403,
     * any other non-200 code, a missing body, fewer than 50 bytes, or a reply that does not
     * decode. The cache is written only after a successful decode, so a bad reply never overwrites
     * a working cached file.
     */
    public PF_ConfigFile downloadConfig(String key,
                                        PF_Listener listener) {
        try {
            if (key.length() == 0) {
                listener.onStatus(PF_Status.error("Access Code was not provided"));
                return null;
            }

            // The endpoint is looked up from the access code itself; null means the code matches
            // no known endpoint.
            PF_Endpoint endPoint = new PF_Endpoints(this._appContext).getEndPoint(key);
            if (endPoint == null) {
                listener.onStatus(PF_Status.error("Invalid Access Code"));
                return null;
            }

            File configFile = this.getConfigFilePath(key);

            // The password half of the Basic credentials is the 64-character lowercase hex SHA-256
            // of the access code joined with a fixed suffix, so the server can recompute it from
            // the code alone.
            byte[] hashKey = (key + "X4yNPMUHCAZ4kVDg1Ja1").getBytes(StandardCharsets.UTF_8);

            // The HashKey is computed by hashing the key
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = Hex.bytesToStringLowercase(digest.digest(hashKey));

            // The authorization combines the AccessCode to the HashKey
            String authToken = Credentials.basic(key, hash);

            MultipartBody.Builder formDataBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // Current Device ID is sent with request
            try {
                // Each group of form fields sits in its own try. A failing device or profile
                // lookup therefore drops only the rest of that group: fields already added stay in
                // the form, and the request is still sent.
                formDataBuilder.addFormDataPart("device_id", Integer.toString(PF_Device.getDeviceID(this._appContext)));
                formDataBuilder.addFormDataPart("device_name", PF_Device.getDeviceName(this._appContext));
                formDataBuilder.addFormDataPart("device_type", PF_Device.getDeviceType());
                formDataBuilder.addFormDataPart("app_version", PF_Device.getAppVersion(this._appContext));
                formDataBuilder.addFormDataPart("os_version", PF_Device.getOSVersion());
                formDataBuilder.addFormDataPart("deviceBattery", Long.toString(PF_Device.getBatteryLevel(this._appContext)));
                formDataBuilder.addFormDataPart("device_time", Long.toString(System.currentTimeMillis()));
                formDataBuilder.addFormDataPart("device_timezone", TimeZone.getDefault().getDisplayName());
                formDataBuilder.addFormDataPart("device_locale", Locale.getDefault().getDisplayName());
                formDataBuilder.addFormDataPart("screen_size", PF_Device.getScreenSize());
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                formDataBuilder.addFormDataPart("has_accelerometer", Boolean.toString(PF_Device.hasAccelerometer(this._appContext)));
                formDataBuilder.addFormDataPart("has_bluetooth", Boolean.toString(PF_Device.hasBluetooth(this._appContext)));
                formDataBuilder.addFormDataPart("has_camera", Boolean.toString(PF_Device.hasCamera(this._appContext)));
                formDataBuilder.addFormDataPart("has_compass", Boolean.toString(PF_Device.hasCompass(this._appContext)));
                formDataBuilder.addFormDataPart("has_gps", Boolean.toString(PF_Device.hasGPS(this._appContext)));
                formDataBuilder.addFormDataPart("has_gyroscope", Boolean.toString(PF_Device.hasGyroscope(this._appContext)));
                formDataBuilder.addFormDataPart("has_wifi", Boolean.toString(PF_Device.hasWiFi(this._appContext)));
                formDataBuilder.addFormDataPart("has_phone", Boolean.toString(PF_Device.hasPhone(this._appContext)));
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                String firstName = this._profile.getFirstName();
                // Null or empty profile values are left out of the form rather than sent as blank
                // parts.
                if (firstName != null && firstName.length() > 0) {
                    formDataBuilder.addFormDataPart("first_name", firstName);
                }
                String lastName = this._profile.getLastName();
                if (lastName != null && lastName.length() > 0) {
                    formDataBuilder.addFormDataPart("last_name", lastName);
                }
                String role = this._profile.getRole();
                if (role != null && role.length() > 0) {
                    formDataBuilder.addFormDataPart("role", role);
                }
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                String phoneNumber = this._profile.getPhoneNumber();
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    formDataBuilder.addFormDataPart("phone_number", phoneNumber);
                }
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                String email = this._profile.getDefaultEmail();
                if (email != null && email.length() > 0) {
                    formDataBuilder.addFormDataPart("default_email", email);
                }
                String phone = this._profile.getDefaultPhone();
                if (phone != null && phone.length() > 0) {
                    formDataBuilder.addFormDataPart("default_phone", phone);
                }
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                String resourceName = this._profile.getResourceName();
                if (resourceName != null && resourceName.length() > 0) {
                    formDataBuilder.addFormDataPart("resource_name", resourceName);
                }
                String resourceRego = this._profile.getResourceRego();
                if (resourceRego != null && resourceRego.length() > 0) {
                    formDataBuilder.addFormDataPart("resource_rego", resourceRego);
                }
                PF_ResourceType resourceType = this._profile.getResourceType();
                // Sends the numeric value of the resource type and leaves the field out for None.
                if (resourceType != PF_ResourceType.None) {
                    formDataBuilder.addFormDataPart("resource_type", Long.toString(resourceType.value));
                }
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            try {
                formDataBuilder.addFormDataPart("temporal_display", Boolean.toString(this._profile.isTemporalDisplay()));
                formDataBuilder.addFormDataPart("large_display", Boolean.toString(this._profile.isLargeDisplay()));
                formDataBuilder.addFormDataPart("managed", Boolean.toString(this._profile.isManaged()));
                formDataBuilder.addFormDataPart("use_metric", Boolean.toString(this._profile.getUseMetricUnits()));
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
            // This line sits outside any inner try, so a failure here falls to the outer handler
            // and aborts the download with the unexpected-error status.
            formDataBuilder.addFormDataPart("startups", Integer.toString(this._profile.getStartups()));

            OkHttpClient httpClient = PF_NetworkService.getHttpClient();
            Request request = new Request.Builder()
                    .url(endPoint.getEndPoint())
                    .header("Authorization", authToken)
                    .post(formDataBuilder.build())
                    .build();

            // Synchronous OkHttp call. A refused connection or an unresolvable host is mapped to
            // the no-internet message below.
            Response response = httpClient.newCall(request).execute();

            if (response.code() == 403) {
                listener.onStatus(PF_Status.error("Invalid Access Code"));
                return null;
            }

            if (response.code() != 200) {
                listener.onStatus(PF_Status.error("Configuration Server returned an invalid status code. " + response.code()));
                return null;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                listener.onStatus(PF_Status.error("Configuration Server returned no data"));
                return null;
            }

            byte[] data = responseBody.bytes();
            // Replies shorter than 50 bytes are rejected before any decryption is tried.
            if (data.length < 50) {
                listener.onStatus(PF_Status.error("Configuration Server returned insufficient data"));
                return null;
            }
            ByteArrayInputStream dataStream = new ByteArrayInputStream(data);

            PF_ConfigFile result = this.decodeData(key, dataStream);
            if (result == null) {
                listener.onStatus(PF_Status.error("Unable to decode response from Configuration Server"));
                return null;
            }

            // Stores the bytes exactly as received, before decryption, so loadConfigFromCache
            // decodes them the same way with the same key. A write failure is caught below and
            // reported as unexpected, and the already decoded result is then discarded.
            FileOutputStream os = new FileOutputStream(configFile);
            os.write(data);
            os.close();

            return result;
        } catch (ConnectException | UnknownHostException ex) {
            listener.onStatus(PF_Status.error("Unable to Login. No Internet Connection"));
        } catch (Exception ex) {
            PF_Log.e(this, ex);
            listener.onStatus(PF_Status.error("Unable to load configuration. Unexpected Error"));
        }
        return null;
    }

    /**
     * The cache file name is the lowercase hex SHA-256 of the access code, a fixed suffix and the
     * device model, so each access code maps to one file under files/organisation and the code
     * itself does not appear in the name. Missing parent folders are created. If mkdirs fails, the
     * failure is only logged, and the later exists check or write fails instead.
     */
    private File getConfigFilePath(String key) {
        // The path of the config file is computed from the access code, and the device
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String deviceKey = key + "L5qVekGRUtJtpw5QrgMbBxsRW" + Build.MODEL;
            String fileName = Hex.bytesToStringLowercase(digest.digest(deviceKey.getBytes(StandardCharsets.UTF_8)));

            File configFile = new File(this._appContext.getFilesDir().getAbsoluteFile() + "/organisation/" + fileName);
            File configFileParent = configFile.getParentFile();
            if (configFileParent != null && !configFileParent.exists() && !configFileParent.mkdirs()) {
                PF_Log.e(this, "Unable to create folder for organisation data");
            }

            return configFile;
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide SHA-256, so this branch is not reached in
            // practice.
            throw new IllegalStateException("Encryption is not supported!");
        }
    }

    /**
     * Returns null when no file exists for the key, or when reading or decoding throws; such
     * errors are logged and never passed on. The constructor and getConfigFile rely on a non-null
     * result to skip the network.
     */
    public PF_ConfigFile loadConfigFromCache(String key) {
        try {
            File configFile = getConfigFilePath(key);
            if (!configFile.exists()) {
                return null;
            }
            InputStream dataStream = new FileInputStream(configFile);
            PF_ConfigFile result = this.decodeData(key, dataStream);
            dataStream.close();
            return result;
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
        return null;
    }

    /**
     * Leaving is refused with a short toast when the profile is managed. Otherwise the access code
     * is cleared and saved before the bundled default becomes active, and setConfigFile then
     * notifies the addons and the bus.
     */
    public void logout() {
        try {
            if (this._profile.isManaged()) {
                Toast.makeText(this._appContext, "Unable to leave organisation. This setting is managed by your administrator", Toast.LENGTH_SHORT).show();
                return;
            }

            this._profile.setAccessCode(null);
            this._profile.saveProfile();
            this.setConfigFile(this.loadDefaultConfig());
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
    }

    /**
     * Skips the call for the same object, or for a configuration whose versionHash equals the
     * active one, so unchanged downloads cause no notifications. Going from organisation A to B
     * replaces the profile's default symbol sets and shows no toast. A newer version of A, or a
     * first configuration when none was active, shows "<name> Config Updated". The toast is posted
     * to the main looper because callers may be on background threads.
     */
    public void setConfigFile(PF_ConfigFile value) {
        synchronized (this) {
            if (this._configFile == value) {
                return;
            }
            if (this._configFile != null && this._configFile.versionHash == value.versionHash) {
                return;
            }

            boolean showMessageToUser = false;
            String accessCode = value.accessCode;
            if (accessCode == null) {
                this._profile.setAccessCode(null);
                this._profile.saveProfile();
            } else {
                showMessageToUser = true;
                boolean organisationChanged = this._configFile != null && !accessCode.equals(this._configFile.accessCode);
                this._profile.setAccessCode(accessCode);
                if (organisationChanged) {
                    com.brivero.pocketfire.profile.PF_SymbolSet[] defaultSymbolSets = value.symbolSets.asArray();
                    this._profile.setDefaultSets(defaultSymbolSets);
                    showMessageToUser = false;
                }
                this._profile.saveProfile();
            }
            this._configFile = value;

            PF_OrganisationAddon[] addons = PF_ComponentManager.getAddons(PF_OrganisationAddon.class);
            for (PF_OrganisationAddon addon : addons) {
                try {
                    addon.onOrganisationChanged(this._appContext, value);
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }

            PF_Bus.post(new OrganisationChangeEvent(value));

            if (showMessageToUser) {
                final String theMessage = value.organisationName;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(_appContext, theMessage + " Config Updated", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            PF_Log.e(this, ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the whole stream into memory; closing the stream is left to the caller.
     */
    private PF_ConfigFile decodeData(String key, InputStream dataStream)
            throws Exception {

        byte[] data = IOUtils.toByteArray(dataStream);
        return this.decodeData(key, data);
    }

    /**
     * Hashes the bytes before decryption with Arrays.hashCode and stores that hash in the result.
     * If it equals the active configuration's hashCode(), the active object is returned without
     * decrypting or parsing. With a null key the bytes are parsed as they are.
     */
    private PF_ConfigFile decodeData(String key, byte[] data)
            throws Exception {
        int dataHash = Arrays.hashCode(data);
        if (this._configFile != null && dataHash == this._configFile.hashCode()) {
            Log.v("PF_OrganisationService", "Organisation has not changed");
            return this._configFile;
        }

        // The organisation file is optionally
        // encrypted using 32-byte keys.
        // The key is generated by hashing
        // the Access Code with a secondary secret key.
        if (key != null) {
            // The 32-byte SHA-256 output gives an AES-256 key, and the same access code always
            // yields the same key, which is why the cached bytes can be decoded again later.
            String keyStr = key + "6JFjJYggIvF9xlWfySRtmnCG4";
            byte[] keyBytes = keyStr.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedBytes = digest.digest(keyBytes);

            SecretKeySpec secretKey = new SecretKeySpec(encodedBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec("t3X76jQMIaQdZjwn".getBytes());

            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                data = cipher.doFinal(data);
            } catch (Exception e) {  // Fall back to decrypting without padding
                // NoPadding accepts only input whose length is a multiple of 16 and leaves any
                // trailing pad bytes in the plaintext. A failure here propagates to the caller.
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                data = cipher.doFinal(data);
            }
        }

        // new String uses the platform default charset, which is UTF-8 on Android. getAsJsonObject
        // throws if the top-level JSON value is not an object.
        String dataStr = new String(data);
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(dataStr);
        JsonObject jsonObj = jsonElement.getAsJsonObject();

        return new PF_ConfigFile(dataHash, key, jsonObj);
    }

    /**
     * Both getters read the field once into a local, so the null check and the return see the same
     * object even if setConfigFile swaps it in between.
     */
    public PF_ConfigFile getConfigFile() {
        PF_ConfigFile configFile = this._configFile;
        if (configFile == null) {
            throw new IllegalStateException("Config File Not Loaded!");
        }
        return configFile;
    }
    public PF_AppFeatures getAppFeatures() {
        PF_ConfigFile configFile = this._configFile;
        if (configFile == null) {
            throw new IllegalStateException("Config File Not Loaded!");
        }
        return configFile.appFeatures;
    }
}
