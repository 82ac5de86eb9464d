package com.zalsavo.faar.service;

/**
 * Fills the unused listener slot of the services that take one.
 */
public class NoopListener {
}
