/*
 * Holds the current profile, restoring it at construction from the encrypted "SerranoProfile"
 * entry. refreshProfile rebuilds it by loading the stored rule set and running ProfileBuilder
 * against the Denali service and the power state. Custom attributes are stored apart under
 * "SerranoCustom" and merged into every profile that is loaded or built. Both entries hold
 * AesCipher hex text keyed by the device's ANDROID_ID, so they can only be read back under the
 * same ANDROID_ID. setListener must be called before clearProfile, which calls the listener
 * without a null check.
 */
package com.zalsavo.gojira.profile;

import android.content.Context;
import android.provider.Settings;

import com.qlabs.json.JsonMappers;
import com.qlabs.profile.CustomAttributes;
import com.qlabs.profile.Profile;
import com.qlabs.profileengine.InvalidRuleException;
import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.engine.DeviceRegistry;
import com.zalsavo.gojira.engine.ProfileBuilder;
import com.zalsavo.gojira.engine.exception.ProfileNotCreatedException;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;
import com.zalsavo.gojira.util.AesCipher;
import com.zalsavo.rules.RuleSet;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the profile from the stored rules and persists it, together with its custom attributes,
 * encrypted in the {@link DeviceRegistry}.
 */
public class ProfileManager {
    private static final Logger logger = LoggerFactory.getLogger(ProfileManager.class);
    private final Context context;

    private final com.zalsavo.gojira.denali.DenaliConnection denaliConnection;
    private final DeviceRegistry storage;


    public interface ProfileManagerListener {
        void onProfileUpdated(ProfileManager profileManager);
    }


    private Profile profile;
    private PowerState batteryStatus;
    private ProfileManagerListener listener;

    public ProfileManager(Context context, DeviceRegistry deviceStorage, DenaliConnection denaliConnection) {
        this.context = context;
        this.denaliConnection = denaliConnection;

        storage = deviceStorage;
        // Loading happens in the constructor, so storage and context must already be usable;
        // getProfile returns null until a stored profile is read or a refresh succeeds.
        profile = loadProfile();
    }


    public final void setListener(ProfileManagerListener listener) {
        this.listener = listener;
    }

    /**
     * @return the decrypted persisted profile with its custom attributes, or null if there is none or it cannot be read
     */
    private Profile loadProfile() {
        JsonMapper mapper = JsonMappers.get();

        String savedProfile = null;
        Profile newProfile = null;

        if (null != (savedProfile = storage.getString("SerranoProfile"))) {
            logger.debug("Read profile: " + savedProfile);

            try {
                // The first attempt uses the PBKDF2 key, which is the key refreshProfile writes
                // with.
                AesCipher cipher = new AesCipher(false);
                String unencryptedProfileJson = cipher.decrypt(getAndroidId(context), savedProfile);
                newProfile = mapper.readValue(Profile.class, unencryptedProfileJson);
            } catch (Exception e) {
                logger.error("Could not parse persisted profile - retrying");

                // Retry with the deterministic key derivation
                try {
                    logger.warn("Retrying profile parse");
                    // Falls back to the SHA1PRNG-derived key for entries encrypted that way, since
                    // neither key decrypts the other's output.
                    AesCipher cipher = new AesCipher(true);
                    String unencryptedProfileJson = cipher.decrypt(getAndroidId(context), savedProfile);
                    newProfile = mapper.readValue(Profile.class, unencryptedProfileJson);
                    logger.warn("Retry succeeded");

                } catch (Exception e1) {
                    // Both failures are logged and newProfile stays null, so a stored but
                    // unreadable profile is treated like no profile.
                    logger.error("Could not parse persisted profile", e);
                    logger.error("Could not parse persisted profile", e1);
                }
            }
        } else {
            logger.debug("No persisted profile!");
        }

        // Load custom attributes.
        CustomAttributes customAttributes;
        if (null != (customAttributes = loadCustomAttributes())) {
            // With no profile, the loaded attributes are dropped here; getCustomAttributes still
            // returns them from storage.
            if (null != newProfile) {
                  newProfile.setCustomAttributes(customAttributes);
            }
        }

        return newProfile;
    }


    /**
     * Runs the stored rules to build a new profile, then persists it and notifies the listener.
     */
    public final void refreshProfile() {
        logger.info("Updating profile...");

        try {
            // getService blocks for up to five seconds, and its RuntimeException on timeout is not
            // in the catch list below, so it leaves this method.
            DenaliAdapter denaliAdapter = new DenaliAdapter(denaliConnection.getService());

            RuleSet rules = null;
            InputStream rulesInputStream;

            rulesInputStream = storage.getRulesStream();
            if (null != rulesInputStream) {
                rules = new RuleSet();
                rules.load(rulesInputStream);
            } else {
                logger.error("No rules available");
            }

            // No rules stream means no rebuild: the current profile stays and the listener is not
            // called.
            if (null == rules) {
                return;
            }

            logger.debug("Have rules...");

            // batteryStatus is passed as it stands, which is null if setBatteryStatus was never
            // called.
            Profile newProfile = new ProfileBuilder(denaliAdapter, rules, batteryStatus).build();

            if (newProfile == null) {
                logger.warn("No profile created");
                return;
            }

            // Reload existing custom attributes
            CustomAttributes customAttributes;
            // Read from storage again, so attributes saved since the last load or build are
            // applied.
            if (null != (customAttributes = loadCustomAttributes())) {
                newProfile.setCustomAttributes(customAttributes);
            }

            // Update and persist
            String json = null;
            try {
                json = JsonMappers.get().writeValueAsString(newProfile);
            }
            catch (Exception e) {
                logger.error("Failed to serialize profile as a Json object", e);
            }

            if (null != json) {
                try {
                    AesCipher cipher = new AesCipher(false);
                    String encryptedJsonProfile = cipher.encrypt(getAndroidId(context), json);
                    logger.debug("Saving profile: " + encryptedJsonProfile );
                    // Storage is written before the field and listener are updated, so if
                    // encryption or the write throws, the in-memory profile stays the old one and
                    // no one is notified.
                    storage.putString("SerranoProfile", encryptedJsonProfile);

                    profile = newProfile;
                    listener.onProfileUpdated(this);
                    logger.info("Profile updated");
                } catch (Exception e) {
                    logger.error("Could not encrypt profile - Profile not persisted ", e);
                }
            }

        } catch (InvalidRuleException e) {
            logger.error("Invalid rule", e);
        } catch (IOException e) {
            logger.error("Failed to load rules", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait in getService cleared, so
            // callers can still see it.
            Thread.currentThread().interrupt();
        } catch (ProfileNotCreatedException e) {
            logger.warn("No profile created: {}", e.getMessage());
        }
    }

    /**
     * Decrypts and parses storage on every call; nothing is cached.
     */
    public final CustomAttributes getCustomAttributes() {
        return loadCustomAttributes();
    }

    /**
     * @return the decrypted persisted custom attributes, or null if none are stored or they cannot be decrypted or parsed.
     */
    private CustomAttributes loadCustomAttributes() {
        
        String savedCustomAttributes = null;
        CustomAttributes customAttributes = null;

        if (null != (savedCustomAttributes = storage.getString("SerranoCustom"))) {
            logger.debug("Read custom Attributes: " + savedCustomAttributes);

            JsonMapper mapper = JsonMappers.get();

            try {
                AesCipher cipher = new AesCipher(false);
                String unencryptedJsonCustomAttributes = cipher.decrypt(getAndroidId(context), savedCustomAttributes);
                customAttributes = mapper.readValue(CustomAttributes.class, unencryptedJsonCustomAttributes);
            } catch (Exception e) {
                // A decrypt or parse failure returns null, the same as having no stored entry.
                logger.error("Could not parse persisted custom attributes", e);
            }

        } else {
            logger.trace("No persisted custom attributes!");
        }
        return customAttributes;
    }

    /**
     * Persists the custom attributes.
     *
     * - The persisted (written via DeviceRegistry) version will be encrypted.
     * - No updating of profiles currently occurs.
     */
    public final void saveCustomAttributes(CustomAttributes customAttributes) {
        String customAttrsJson = null;
        try {
            // The in-memory profile keeps its old attributes until refreshProfile merges these in.
            customAttrsJson = JsonMappers.get().writeValueAsString(customAttributes);
        }
        catch (Exception e) {
            logger.error("Failed to serialize custom attributes profile as a Json object", e);
        }

        if (null != customAttrsJson) {
            try {
                AesCipher cipher = new AesCipher(false);
                String encryptedCustomAttrsJson = cipher.encrypt(getAndroidId(context), customAttrsJson);
                logger.debug("Saving custom attributes: " + encryptedCustomAttrsJson );
                storage.putString("SerranoCustom", encryptedCustomAttrsJson);
                logger.info("Custom attributes updated");
            } catch (Exception e) {
                logger.error("Could not process custom attributes - not persisted ", e);
            }
        }
    }
    
    
    public final Profile getProfile() {
        return profile;
    }

    public final void setBatteryStatus(PowerState powerState) {
        this.batteryStatus = powerState;
    }


    public final void clearProfile() {
        profile = null;
        // Only the profile entry is removed; stored custom attributes stay and are merged into the
        // next built profile.
        storage.remove("SerranoProfile");
        listener.onProfileUpdated(this);
    }

    private static String getAndroidId(Context context) {
        // This ANDROID_ID string is the password for every AesCipher call in this class.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
