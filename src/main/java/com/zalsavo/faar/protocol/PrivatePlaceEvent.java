/*
 * Place event with no fields beyond those of BasePlaceEvent.
 */
package com.zalsavo.faar.protocol;

public class PrivatePlaceEvent extends BasePlaceEvent {
}
