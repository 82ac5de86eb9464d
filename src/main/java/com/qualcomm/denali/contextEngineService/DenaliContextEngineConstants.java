package com.qualcomm.denali.contextEngineService;

/**
 * Column definitions of the tables in the "Denali" database, used with
 * {@link DBUtil#create} and {@link DBUtil#recreate}. Times are unix seconds; *Tow columns hold
 * {@link CommonUtils#GetTOW(long)} of the matching time.
 */
public final class DenaliContextEngineConstants {

    private DenaliContextEngineConstants() {
    }

    public static final String DataLoggerInfoTableSchema =
            "(component_name TEXT, version TEXT, timestamp INTEGER)";

    public static final String BluetoothInfoTableSchema = "(address TEXT, name TEXT)";

    public static final String BluetoothScanTableSchema =
            "(infoRow INTEGER, scanTimestamp INTEGER, scanLevel INTEGER, scanTimestampTow INTEGER)";

    public static final String BluetoothConnectionTableSchema =
            "(infoRow INTEGER, connectionStart INTEGER, connectionEnd INTEGER,"
            + " connectionStartTow INTEGER, connectionEndTow INTEGER)";

    /** state is the battery's EXTRA_PLUGGED value: 0 unplugged, 1 AC, 2 USB, 4 wireless. */
    public static final String ChargingStateTableSchema = "(state INTEGER, timestamp INTEGER)";

    /**
     * type: calls 1 incoming, 2 outgoing, 4 missed; messages 8 received, 16 sent. number has no
     * declared type, so the "number>0" filter of the queries holds for every stored text.
     */
    public static final String ContactsInteractionsTableSchema =
            "(contactId INTEGER, lookupKey TEXT, number, type INTEGER, timestamp INTEGER,"
            + " normalizedTime INTEGER)";

    public static final String VU_INFERENCE_ENGINE_DURATIONS_TABLE_SCHEMA =
            "(clusterId INTEGER, startTime INTEGER, startTimeOffset INTEGER, startTimeTOW INTEGER,"
            + " endTime INTEGER, endTimeOffset INTEGER, endTimeTOW INTEGER)";

    public static final String VU_INFERENCE_ENGINE_CLUSTERS_TABLE_SCHEMA =
            "(clusterId INTEGER, lat REAL, long REAL, N INTEGER, top REAL, left REAL,"
            + " bottom REAL, right REAL, chargeTime NUMERIC)";
}
