/*
 * Callback with no arguments, so it carries no detail of what changed.
 */
package com.qualcomm.denali.cxsinterface;

/**
 * Signalled by the context engine whenever its database changes.
 */
public interface ContextEngineSignalInterface {
    void ContextEngineUpdate();
}
