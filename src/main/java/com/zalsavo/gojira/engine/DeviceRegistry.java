/*
 * Stores key-value strings in a private SharedPreferences file and keeps the rules as files in the
 * app's private storage. Rules text is always parsed with RuleSet before it is written or
 * recorded, so an invalid text never replaces the current rules. The external rules path lives in
 * DeviceInfoProvider. getRulesStream prefers that file and falls back to the base rules file.
 */
package com.zalsavo.gojira.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.qlabs.profileengine.InvalidRuleException;
import com.zalsavo.gojira.core.DeviceInfoProvider;
import com.zalsavo.rules.RuleSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's private store: values by key, and the rules. The rules in use are the external
 * rules (from the server or the application) if there are any, else the base rules.
 */
public class DeviceRegistry {
    private static final Logger logger = LoggerFactory.getLogger(DeviceRegistry.class);
    private static final String PREFS = "DeviceRegistry";
    private static final String RULES_FILE = "rules";
    private static final String EXTERNAL_RULES_FILE = "externalrule";

    private final Context context;
    private final DeviceInfoProvider deviceInfo;
    private final SharedPreferences prefs;

    public DeviceRegistry(Context context, DeviceInfoProvider deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null when the key was never stored or has been removed.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * @return the rules in use, or null if there are none
     */
    public InputStream getRulesStream() throws IOException {
        String externalPath = deviceInfo.getExternalRulesPath();
        // The recorded path is checked for existence, so a deleted external file falls back to the
        // base rules instead of failing. The caller owns the returned stream and must close it.
        if (externalPath != null && new File(externalPath).exists()) {
            return new FileInputStream(externalPath);
        }
        File rules = context.getFileStreamPath(RULES_FILE);
        return rules.exists() ? new FileInputStream(rules) : null;
    }

    public void setRules(String contents) throws InvalidRuleException, IOException {
        store(RULES_FILE, contents);
    }

    public void setExternalRules(String contents) throws InvalidRuleException, IOException {
        store(EXTERNAL_RULES_FILE, contents);
        // The path is recorded only after the file has been validated and written, so a failed
        // store keeps the previous selection.
        deviceInfo.setExternalRulesPath(context.getFileStreamPath(EXTERNAL_RULES_FILE).getAbsolutePath());
    }

    /**
     * Makes a rules file, as downloaded, the external rules.
     *
     * @throws InvalidRuleException if the file cannot be read or holds invalid rules
     */
    public void loadRules(String path) throws InvalidRuleException {
        try {
            // RuleSet.load closes the stream. The parsed rules are discarded; only the validity
            // check matters.
            new RuleSet().load(new FileInputStream(path));
        } catch (IOException e) {
            throw new InvalidRuleException("Cannot read rules file " + path, e);
        }
        // The file is not copied, so it must stay at this path. If it disappears, getRulesStream
        // falls back to the base rules.
        deviceInfo.setExternalRulesPath(path);
        logger.info("Loaded rules file {}", path);
    }

    private void store(String fileName, String contents) throws InvalidRuleException, IOException {
        byte[] bytes = contents.getBytes("UTF-8");
        // The same bytes are validated and then written, so the stored file is exactly the text
        // that parsed.
        new RuleSet().load(new ByteArrayInputStream(bytes));
        // The file is opened only after validation succeeded, and private mode replaces any
        // earlier file of that name.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
