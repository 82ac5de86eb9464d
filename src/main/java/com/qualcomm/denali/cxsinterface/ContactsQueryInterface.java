/*
 * Contract for ranking contacts by calls, messages or all interactions, filtered by place and
 * weekly time window. Pass AnyPOI or AnyTimeWindow to leave a filter open.
 */
package com.qualcomm.denali.cxsinterface;

public interface ContactsQueryInterface {
    ContactsQueryResult GetTopContactsByNumberOfCalls(int interactionType, DenaliLocation poi,
            DenaliTimeWindow timeWindow, int resultCount);

    ContactsQueryResult GetTopContactsByNumberOfMessages(int interactionType, DenaliLocation poi,
            DenaliTimeWindow timeWindow, int resultCount);

    ContactsQueryResult GetTopContactsByNumberOfInteractions(DenaliLocation poi,
            DenaliTimeWindow timeWindow, int resultCount);
}
