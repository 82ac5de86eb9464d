/*
 * Collects the counts that rules test from three context-engine plugins, each looked up by its
 * class name. A plugin that is absent or of an unexpected type is skipped. Its facts are then
 * missing from the map, and any rule condition on them fails. Each call queries afresh and returns
 * a new mutable HashMap, which ProfileBuilder adds the charging fact to.
 */
package com.zalsavo.gojira.engine.source.denali;

import com.qualcomm.denali.contextEngineService.ContactsPluginImpl;
import com.qualcomm.denali.contextEngineService.DenaliContextEnginePlugin;
import com.qualcomm.denali.contextEngineService.DenaliContextEngineService;
import com.qualcomm.denali.cxsinterface.BluetoothDevicesQueryInterface;
import com.qualcomm.denali.cxsinterface.BluetoothDevicesQueryResult;
import com.qualcomm.denali.cxsinterface.ContactsQueryInterface;
import com.qualcomm.denali.cxsinterface.ContactsQueryResult;
import com.qualcomm.denali.cxsinterface.PointsOfInterestQueryInterface;
import com.zalsavo.rules.RuleSet;

import java.util.HashMap;
import java.util.Map;

import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyPOI;
import static com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants.AnyTimeWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the rule facts from the context engine's plugins, looked up by their names in the engine's
 * configuration file.
 */
public class DenaliAdapter {
    private static final Logger logger = LoggerFactory.getLogger(DenaliAdapter.class);

    public static final String POINTS_OF_INTEREST = "com.qualcomm.denali.contextEngineService.PointsOfInterestQueryImpl";
    public static final String BLUETOOTH_DEVICES = "com.qualcomm.denali.contextEngineService.BluetoothDevicesQueryImpl";
    public static final String CONTACTS = "com.qualcomm.denali.contextEngineService.ContactsPluginImpl";

    /**
     * Passed as the last argument of every query; each fact is the length of the returned results
     * array, converted to double.
     */
    private static final int MAX_RESULTS = 100;
    // poiChargeCriteria of GetTopPointsOfInterest: 1 = places with charge time, 3 = any place
    private static final int CHARGED_THERE = 1;
    private static final int ANY_PLACE = 3;

    private final DenaliContextEngineService service;

    public DenaliAdapter(DenaliContextEngineService service) {
        this.service = service;
    }

    /**
     * @return the facts by RuleSet name; a plugin that is not running, or whose query fails, gives none
     */
    public Map<String, Double> getFacts() {
        Map<String, Double> facts = new HashMap<String, Double>();

        // instanceof is false for null, so an unregistered plugin is skipped without a separate
        // null check.
        DenaliContextEnginePlugin plugin = service.getPlugin(POINTS_OF_INTEREST);
        if (plugin instanceof PointsOfInterestQueryInterface) {
            PointsOfInterestQueryInterface places = (PointsOfInterestQueryInterface) plugin;
            // Two queries that differ only in the charge criterion: first all places, then places
            // where the device was charged.
            facts.put(RuleSet.PLACES, (double) places.GetTopPointsOfInterest(AnyTimeWindow, 0, ANY_PLACE, MAX_RESULTS).results.length);
            facts.put(RuleSet.CHARGING_PLACES,
                    (double) places.GetTopPointsOfInterest(AnyTimeWindow, 0, CHARGED_THERE, MAX_RESULTS).results.length);
        }

        plugin = service.getPlugin(BLUETOOTH_DEVICES);
        if (plugin instanceof BluetoothDevicesQueryInterface) {
            BluetoothDevicesQueryResult devices = ((BluetoothDevicesQueryInterface) plugin)
                    .GetTopBluetoothDevicesByTimesConnected(AnyPOI, AnyTimeWindow, MAX_RESULTS);
            // Only status 0 is used; any other status leaves bluetooth_devices out of the map
            // rather than counting it as zero.
            if (devices.nStatus == 0) {
                facts.put(RuleSet.BLUETOOTH_DEVICES, (double) devices.results.length);
            }
        }

        plugin = service.getPlugin(CONTACTS);
        if (plugin instanceof ContactsPluginImpl) {
            // The contacts query is not the plugin itself but a service object the plugin hands
            // out.
            ContactsQueryInterface contacts = ((ContactsPluginImpl) plugin).get_contactsQueryService();
            ContactsQueryResult result = contacts.GetTopContactsByNumberOfInteractions(AnyPOI, AnyTimeWindow, MAX_RESULTS);
            // As with Bluetooth, a nonzero status leaves the contacts fact out of the map.
            if (result.nStatus == 0) {
                facts.put(RuleSet.CONTACTS, (double) result.results.length);
            }
        }

        logger.debug("Context engine facts: {}", facts);
        return facts;
    }
}
