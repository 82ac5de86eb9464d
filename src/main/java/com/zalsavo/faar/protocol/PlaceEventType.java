/*
 * Names stored as text in BasePlaceEvent.type: AT for arrival, LEFT for departure.
 */
package com.zalsavo.faar.protocol;

public enum PlaceEventType {
	AT,
	LEFT
}
