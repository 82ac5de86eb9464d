/*
 * Sorts records ascending by event time; a null event time on either side throws
 * NullPointerException.
 */
package com.zalsavo.faar.service.content;

import java.util.Comparator;

/**
 * Orders content records by their event time, oldest first.
 */
public class ContentLoaderImpl implements Comparator<ContentRecord> {

	@Override
	public int compare(ContentRecord first, ContentRecord second) {
		return first.getEventTime().compareTo(second.getEventTime());
	}
}
