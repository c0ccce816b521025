/*
 * Keeps the user's app settings and identity details in one shared in-memory object that is loaded
 * from and saved to a JSON file through PF_File. getInstance builds the instance once, either by
 * parsing the file in fromFile or from constructor defaults, and saves it straight away. Later
 * setters change only memory, so callers must call saveProfile to persist them. An access code
 * from the managed-device restrictions in RestrictionsManager takes priority over the stored one.
 * Text fields read from the file are filtered by cleanText, the email and phone lists are
 * normalised by their setters, and the display getters turn the large-display flag into pixel
 * sizes from resources.
 */
package com.brivero.pocketfire.profile;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class PF_Profile {

    /**
     * File name shared by fromFile and saveProfile, so loading and saving always address the same
     * JSON file.
     */
    private static final String  PROFILE_FILE_NAME = "PF_Profile";

    /**
     * JSON keys written by toJson and read by fromFile; renaming one means values already saved
     * under the old key are ignored on the next load. ACCESS_CODE is also the key looked up in the
     * managed restrictions bundle.
     */
    private static final String STARTUPS = "start_up";
    private static final String USE_METRIC_UNITS = "use_metric_units";
    private static final String DEFAULT_PHONE = "default_phone";
    private static final String DEFAULT_EMAIL = "default_email";
    private static final String ACCESS_CODE = "access_code";
    private static final String SYMBOLS = "symbols";
    private static final String LARGE_DISPLAY = "large_display";
    private static final String TEMPORAL_DISPLAY = "temporal_display";

    private static final String LOCATION_SHARING = "location_sharing";
    private static final String AUTO_SHARING = "auto_sharing";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String ROLE = "role";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String RESOURCE_NAME = "resource_name";
    private static final String RESOURCE_TYPE = "resource_type";
    private static final String RESOURCE_REGO = "resource_rego";

    // Shared instance
    private static PF_Profile PROFILE_SERVICE = null;
    /**
     * Application context, so the long-lived shared instance does not keep a reference to whatever
     * context the first caller passed in; it is used for file access, restrictions and resources.
     */
    private final Context _appContext;

    /**
     * Count of app starts: 1 for a new profile, and raised each time the profile is loaded from
     * file.
     */
    private int startups;
    private String accessCode;
    private String defaultEmail;
    private String defaultPhone;
    private boolean useMetricUnits;
    /**
     * Names of the chosen symbol sets; null until set or loaded, and written as an empty JSON
     * array while null.
     */
    private String[] symbolSets;
    private boolean largeDisplay;
    private boolean temporalDisplay;

    private boolean locationSharing;
    private boolean autoSharing;
    private String firstName;
    private String lastName;
    private String role;
    private String phoneNumber;
    private String resourceName;
    private PF_ResourceType resourceType;
    private String resourceRego;



    /**
     * Creates the shared profile on the first call and returns the same object afterwards;
     * synchronized so two threads cannot both build one. When the file loads, the loaded profile
     * has its startup count raised and is saved. When the file is missing or unreadable, or
     * loading throws, control falls through to a default profile that is saved at once, so the
     * next start finds a file.
     */
    public synchronized static PF_Profile getInstance(final Context context) {
        if ( PROFILE_SERVICE == null) {
            try {
                final PF_Profile profile = fromFile(context);
                if (profile != null) {
                    PROFILE_SERVICE = profile;
                    PROFILE_SERVICE.startups++;
                    PROFILE_SERVICE.saveProfile();
                    return PROFILE_SERVICE;
                }
            } catch (Exception ex) {
                PF_Log.e("PF_Profile", ex);
            }
            PROFILE_SERVICE = new PF_Profile(context);
            PROFILE_SERVICE.saveProfile();
        }


        return PROFILE_SERVICE;
    }

    /**
     * Sets the values that hold for any key absent from the file: metric units on, all four
     * display and sharing flags off, empty email and phone lists, identity fields null and
     * resource type None.
     */
    private PF_Profile(final Context context) {
        this._appContext = context.getApplicationContext();
        startups = 1;
        accessCode = null;
        defaultEmail = "";
        defaultPhone = "";
        useMetricUnits = true;
        largeDisplay = false;
        locationSharing = false;
        temporalDisplay = false;
        autoSharing = false;
        firstName = null;
        lastName = null;
        role = null;
        phoneNumber = null;
        resourceName = null;
        resourceRego = null;
        resourceType = PF_ResourceType.None;
    }

    /**
     * Returns the access code from the app's managed restrictions when that bundle holds one,
     * otherwise the locally stored code. The local code is also the fallback when the restrictions
     * service or bundle is missing, or when reading them throws.
     */
    public String getAccessCode() {
        try {
            final RestrictionsManager restrictionsService = (RestrictionsManager) _appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsService == null) return accessCode;
            final Bundle restrictions = restrictionsService.getApplicationRestrictions();
            if (restrictions == null) return accessCode;
            return restrictions.getString(ACCESS_CODE, accessCode);
        } catch (Exception ex) {
            PF_Log.e(this, "Unable to load restrictions bundle");
        }
        return accessCode;
    }

    /**
     * Changes only the local copy: getAccessCode still prefers a restriction value, and the change
     * lasts only after saveProfile.
     */
    public void setAccessCode(String code) {
        this.accessCode = code;
    }

    public int getStartups() {
        return startups;
    }

    /**
     * True only when the managed restrictions hold an access code of more than six characters, so
     * seven characters gives true and six gives false. The locally stored code is never consulted,
     * and any failure reads as not managed.
     */
    public boolean isManaged() {
        try {
            final RestrictionsManager restrictionsService = (RestrictionsManager) _appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsService == null) return false;
            final Bundle restrictions = restrictionsService.getApplicationRestrictions();
            if (restrictions == null) return false;
            final String accessCode = restrictions.getString(ACCESS_CODE, null);
            return accessCode != null && accessCode.length() > 6;
        } catch (Exception ex) {
            PF_Log.e(this, "Unable to load restrictions bundle");
        }
        return false;
    }

    public Boolean getUseMetricUnits() {
        return useMetricUnits;
    }

    public void setUseMetricUnits(Boolean useMetricUnits) {
        this.useMetricUnits = useMetricUnits;
    }

    public String[] getSymbolSets() {
        return symbolSets;
    }

    public void setSymbolSets(String[] symbolSets) {
        this.symbolSets = symbolSets;
    }

    /**
     * Replaces the chosen sets with the names of every non-null set flagged as default; the
     * HashSet drops duplicate names and does not keep the input order. When no set is a default,
     * the current selection is left as it is rather than cleared.
     */
    public void setDefaultSets(PF_SymbolSet[] symbolSets) {
        final Set<String> defaultSets = new HashSet<>();
        for( PF_SymbolSet symbolSet : symbolSets ) {
            if (symbolSet != null && symbolSet.isDefault()) {
                defaultSets.add(symbolSet.getName());
            }
        }
        if (defaultSets.size() > 0) {
            setSymbolSets(defaultSets.toArray(new String[0]));
        }
    }

    public String getDefaultEmail() {
        return defaultEmail;
    }

    public String[] getDefaultEmails() {
        return defaultEmail.split("[;,|\\s]+");
    }

    public void setDefaultEmail(String defaultEmail) {
        this.defaultEmail = defaultEmail.replaceAll("[;,|\\s]+", "; ");
    }

    public String getDefaultPhone() {
        return defaultPhone;
    }

    /**
     * First shrinks runs of two or more whitespace characters to one space, which keeps single
     * spaces inside a number. It then turns commas or semicolons, with the spaces around them,
     * into "; ". For example, "0400 111  222 ,, 0400 333" becomes "0400 111 222; 0400 333".
     */
    public void setDefaultPhone(String defaultPhone) {
        this.defaultPhone = defaultPhone.replaceAll("\\s{2,}", " ")
                .replaceAll("\\s*[;,]+\\s*", "; ");
    }

    /**
     * Picks a display name by taking the first non-empty of: first and last name together, first
     * name, last name, resource name, resource rego. After those, Build.MODEL is used when
     * PF_Device.getDeviceName returns non-empty text, and PF_Device.getDeviceType otherwise.
     */
    public String getAuthor() {
        if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
            return firstName + " " + lastName;
        }
        if( firstName != null && firstName.length() > 0 ) {
            return firstName;
        }
        if (lastName != null && lastName.length() > 0) {
            return lastName;
        }
        if( resourceName != null && resourceName.length() > 0) {
            return resourceName;
        }
        if( resourceRego != null && resourceRego.length() > 0) {
            return resourceRego;
        }
        if( PF_Device.getDeviceName(_appContext).length() > 0  ) {
            return Build.MODEL;
        }
        return PF_Device.getDeviceType();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceRego() {
        return resourceRego;
    }

    public void setResourceRego(String resourceRego) {
        this.resourceRego = resourceRego;
    }

    public PF_ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(PF_ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public boolean isLocationSharing() {
        return locationSharing;
    }

    public void setLocationSharing(boolean locationSharing) {
        this.locationSharing = locationSharing;
    }

    public boolean autoSharing() {
        return autoSharing;
    }

    public void setAutoSharing(boolean autoSharing) {
        this.autoSharing = autoSharing;
    }

    /**
     * Loads a profile from the JSON file, or returns null when the file does not exist, cannot be
     * read, or does not hold a JSON object. Each key is read in its own try block, so a value of
     * the wrong type is logged and leaves that field at its constructor default while the other
     * keys still load. Absent keys keep their defaults too.
     */
    public static PF_Profile fromFile(final Context context) {
        final PF_Profile profile;
        JsonObject json;
        try {
            final PF_File file = new PF_File(context, PROFILE_FILE_NAME);
            if (!file.exists()) return null;
            json = file.readJson().getAsJsonObject();
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
            return null;
        }
        // Starts from defaults so that only keys present in the file override them.
        profile = new PF_Profile(context);
        try {
            if (json.has(STARTUPS)) {
                // The saved count plus one, so this load counts as another start; with no key, the
                // default of 1 stays.
                profile.startups = json.get(STARTUPS).getAsInt() + 1;
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(USE_METRIC_UNITS)) {
                profile.useMetricUnits = json.get(USE_METRIC_UNITS).getAsBoolean();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(LOCATION_SHARING)) {
                profile.locationSharing = json.get(LOCATION_SHARING).getAsBoolean();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(AUTO_SHARING)) {
                profile.autoSharing = json.get(AUTO_SHARING).getAsBoolean();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(DEFAULT_EMAIL)) {
                // Read as the setter wrote it: cleanText would strip the @, . and ; of the list.
                profile.defaultEmail = json.get(DEFAULT_EMAIL).getAsString();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(DEFAULT_PHONE)) {
                // Read back unchanged, without cleanText, which would drop the semicolons that
                // setDefaultPhone inserted.
                profile.defaultPhone = json.get(DEFAULT_PHONE).getAsString();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(ACCESS_CODE)) {
                // The access code is taken as stored, with no filtering.
                profile.accessCode = json.get(ACCESS_CODE).getAsString();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(SYMBOLS)) {
                // Each array element must be a string; a non-string element throws, is logged, and
                // ends the read of this key.
                final JsonArray symbols = json.get(SYMBOLS).getAsJsonArray();
                profile.symbolSets = new String[symbols.size()];
                for (int i = 0; i < symbols.size(); i++) {
                    profile.symbolSets[i] = symbols.get(i).getAsString();
                }
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(LARGE_DISPLAY)) {
                profile.largeDisplay = json.get(LARGE_DISPLAY).getAsBoolean();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(TEMPORAL_DISPLAY)) {
                profile.temporalDisplay = json.get(TEMPORAL_DISPLAY).getAsBoolean();
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }

        try {
            if (json.has(FIRST_NAME)) {
                // Names, role, phone number and resource fields pass through cleanText on load, so
                // characters it disallows are lost on reload even though toJson wrote them as they
                // were set.
                profile.firstName = cleanText(json.get(FIRST_NAME).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(LAST_NAME)) {
                profile.lastName = cleanText(json.get(LAST_NAME).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(ROLE)) {
                profile.role = cleanText(json.get(ROLE).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(PHONE_NUMBER)) {
                profile.phoneNumber = cleanText(json.get(PHONE_NUMBER).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(RESOURCE_NAME)) {
                profile.resourceName = cleanText(json.get(RESOURCE_NAME).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(RESOURCE_REGO)) {
                profile.resourceRego = cleanText(json.get(RESOURCE_REGO).getAsString());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        try {
            if (json.has(RESOURCE_TYPE)) {
                // The type is read as a byte, widened to short and mapped by
                // PF_ResourceType.fromCode, matching the numeric value that toJson writes.
                profile.resourceType = PF_ResourceType.fromCode((short)json.get(RESOURCE_TYPE).getAsByte());
            }
        } catch (Exception ex) {
            PF_Log.e(PROFILE_FILE_NAME, ex);
        }
        return profile;
    }

    /**
     * Reduces text to letters, digits, underscores, parentheses, hyphens and single spaces. Each
     * run of other characters becomes a space, whitespace runs collapse, text over 255 characters
     * is cut to its first 254, and the ends are trimmed. Null or empty input gives "". For
     * example, "O'Brien, J." becomes "O Brien J".
     */
    private static String cleanText(String text) {
        if (text == null || text.length() == 0) return "";
        text = text.replaceAll("[^a-zA-Z0-9_() -]+", " ").replaceAll("\\s+", " ");
        if (text.length() > 255) {
            text = text.substring(0, 254);
        }
        text = text.trim();
        if (text.length() == 0) {
            text = "";
        }
        return text;
    }

    public boolean isLargeDisplay() {
        return largeDisplay;
    }

    public void setLargeDisplay(boolean largeDisplay) {
        this.largeDisplay = largeDisplay;
    }

    /**
     * With the large display flag, the button is at most an eighth of the shorter screen side and
     * is capped by the largeButtonSize dimension, so a 1080 x 2340 screen allows up to 135 px.
     * Without the flag, the fixed normalButtonSize dimension is used.
     */
    public int getButtonSize() {

        if (largeDisplay) {
            DisplayMetrics displayMetrics = _appContext.getResources().getDisplayMetrics();
            int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            return Math.min(minSide / 8, _appContext.getResources().getDimensionPixelSize(R.dimen.largeButtonSize));
        } else {
            return _appContext.getResources().getDimensionPixelSize(R.dimen.normalButtonSize);
        }
    }

    public int getMapPadding() {
        return _appContext.getResources().getDimensionPixelSize(R.dimen.mapPadding);
    }

    /**
     * The offset follows the same large display flag and comes from one of two dimension
     * resources.
     */
    public int getTopOffset() {
        if (largeDisplay) {
            return _appContext.getResources().getDimensionPixelSize(R.dimen.largeRecordingButtonTop);
        } else {
            return _appContext.getResources().getDimensionPixelSize(R.dimen.normalRecordingButtonTop);
        }
    }

    public boolean isTemporalDisplay() {
        return temporalDisplay;
    }

    public void setTemporalDisplay(boolean temporalDisplay) {
        this.temporalDisplay = temporalDisplay;
    }

    /**
     * Writes the whole current state to the profile file. Setters do not call this, so their
     * changes are lost unless it runs. Errors are logged, not thrown, so callers cannot tell that
     * a save failed.
     */
    public void saveProfile() {
        try {
            final PF_File settingsFile = new PF_File(_appContext, PROFILE_FILE_NAME);
            final JsonObject json = toJson();
            settingsFile.saveJson(json);
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
    }

    /**
     * Builds the object that saveProfile writes. Flags, the startup count and both lists are
     * always written, while null string fields are left out so a reload keeps them null. Symbols
     * are always written as an array, empty when no sets are chosen, which fromFile reads back as
     * an empty array rather than null.
     */
    protected JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty(STARTUPS, startups);
        json.addProperty(USE_METRIC_UNITS, useMetricUnits);
        json.addProperty(DEFAULT_EMAIL, defaultEmail);
        json.addProperty(DEFAULT_PHONE, defaultPhone);
        json.addProperty(LARGE_DISPLAY, largeDisplay);
        json.addProperty(TEMPORAL_DISPLAY, temporalDisplay);
        json.addProperty(LOCATION_SHARING, locationSharing);
        json.addProperty(AUTO_SHARING, autoSharing);
        if (accessCode != null) {
            json.addProperty(ACCESS_CODE, accessCode);
        }
        if (firstName != null) {
            json.addProperty(FIRST_NAME,  firstName);
        }
        if (lastName != null) {
            json.addProperty(LAST_NAME,  lastName);
        }
        if (role != null) {
            json.addProperty(ROLE,  role);
        }
        if (phoneNumber != null) {
            json.addProperty(PHONE_NUMBER,  phoneNumber);
        }
        if (resourceName != null) {
            json.addProperty(RESOURCE_NAME,  resourceName);
        }
        if (resourceType != null) {
            json.addProperty(RESOURCE_TYPE,  resourceType.value);
        }
        if (resourceRego != null) {
            json.addProperty(RESOURCE_REGO,  resourceRego);
        }

        final JsonArray symbols = new JsonArray();
        if (symbolSets != null) {
            for (String symbol : symbolSets) {
                symbols.add(symbol);
            }
        }
        json.add(SYMBOLS, symbols);

        return json;
    }

}
