package com.zalsavo.faar.service.util;

/**
 * Filler argument for constructors that take no collaborator in this slot.
 */
public final class Placeholder {
}
