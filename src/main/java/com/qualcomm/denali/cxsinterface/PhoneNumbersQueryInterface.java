/*
 * Contract for ranking phone numbers by calls, messages or all interactions, filtered by place and
 * weekly time window. Results come back as ContactsQueryResult records.
 */
package com.qualcomm.denali.cxsinterface;

public interface PhoneNumbersQueryInterface {
    ContactsQueryResult GetTopPhoneNumbersByNumberOfCalls(int interactionType, DenaliLocation poi,
            DenaliTimeWindow timeWindow, int resultCount);

    ContactsQueryResult GetTopPhoneNumbersByNumberOfMessages(int interactionType,
            DenaliLocation poi, DenaliTimeWindow timeWindow, int resultCount);

    ContactsQueryResult GetTopPhoneNumbersByNumberOfInteractions(DenaliLocation poi,
            DenaliTimeWindow timeWindow, int resultCount);
}
