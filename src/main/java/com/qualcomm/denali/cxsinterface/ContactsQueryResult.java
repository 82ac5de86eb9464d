/*
 * Result of a contact or phone-number ranking. Each record holds a contact id, a lookup key, a
 * phone number and an interaction count.
 */
package com.qualcomm.denali.cxsinterface;

/**
 * nStatus: 0 ok, 1 not run yet, 3 query could not be built, 4 database error.
 */
public class ContactsQueryResult {

    public static class ContactsQueryResultRecord {
        public long nContactId;
        public String lookupKey;
        public String phoneNumber;
        public int nNumInteractions;
    }

    public int nConfidence;
    public int nStatus;
    public int nTimeStamp;
    public ContactsQueryResultRecord[] results;

    /** Allocates n empty records, which the query then fills in place. */
    public void setResultCount(int n) {
        // Every slot gets its own record, so the query fills in fields without creating objects. A
        // negative n throws NegativeArraySizeException.
        results = new ContactsQueryResultRecord[n];
        for (int i = 0; i < n; i++) {
            results[i] = new ContactsQueryResultRecord();
        }
    }
}
