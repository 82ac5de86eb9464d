/*
 * Exercises RulesUpdater against the backend. Each updateRules call downloads the rules with the
 * stored tag, and the test changes what the server offers between calls to see when the rules file
 * and the tag change. The updater and the test share one DeviceInfoProvider, so the tag and rules
 * path the updater records are read back through deviceInfo.
 */
package com.zalsavo.faar.service.rules;

import static org.junit.Assert.assertEquals;

import backend.BackendRule;

import com.zalsavo.faar.service.content.ServerHarness;
import com.zalsavo.gojira.core.DeviceInfoProvider;
import com.zalsavo.gojira.engine.DeviceRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules download with its ETag, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RulesUpdaterTest {
    /**
     * Loadable rules text that the first download stores and that the later failed or unchanged
     * updates must leave in place.
     */
    private static final String RULES = "commuter: places >= 2\n";

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void rulesAreReplacedOnlyByNewLoadableRules() throws Exception {
        ServerHarness services = new ServerHarness(backend.server());
        DeviceInfoProvider deviceInfo = new DeviceInfoProvider(services.context);
        RulesUpdater updater = new RulesUpdater(services.context, new DeviceRegistry(services.context, deviceInfo),
                new RulesDownloader(services.clientFactory.getHttpClient()), services.urlBuilder, deviceInfo);
        // The default rules file in the app's files directory, where the first download writes.
        File rules = services.context.getFileStreamPath("externalrule");

        backend.server().setRules(RULES, "v1");
        updater.updateRules();
        assertEquals(RULES, read(rules));
        assertEquals("v1", deviceInfo.getEtag());
        assertEquals(rules.getAbsolutePath(), deviceInfo.getExternalRulesPath());

        // Same tag: the server answers 304 and the file stays.
        backend.server().setRules("shopper: places >= 5\n", "v1");
        updater.updateRules();
        assertEquals(RULES, read(rules));

        // New tag, rules that fail to load: the previous file comes back.
        backend.server().setRules("not a rule\n", "v2");
        // v2 does not load, so besides the file content the stored tag stays v1.
        updater.updateRules();
        assertEquals(RULES, read(rules));
        assertEquals("v1", deviceInfo.getEtag());

        // Rules kept at a path of the app's choosing: new rules are the ones in use afterwards.
        File own = new File(services.context.getCacheDir(), "own-rules");
        Files.write(own.toPath(), RULES.getBytes(StandardCharsets.UTF_8));
        // The assert reads whatever path the provider holds afterwards, so it checks the rules
        // actually in use wherever the updater put them.
        deviceInfo.setExternalRulesPath(own.getAbsolutePath());
        backend.server().setRules("shopper: places >= 5\n", "v3");
        updater.updateRules();
        assertEquals("v3", deviceInfo.getEtag());
        assertEquals("shopper: places >= 5\n", read(new File(deviceInfo.getExternalRulesPath())));
    }

    /**
     * Reads the whole file as UTF-8 so it can be compared with the exact rules text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
