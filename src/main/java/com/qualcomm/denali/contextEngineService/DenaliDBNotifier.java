/*
 * Callback contract through which a component reports, by name, that its stored data has changed.
 */
package com.qualcomm.denali.contextEngineService;

/**
 * Told by {@link DenaliDBAdapter} when a component has updated its data.
 */
public interface DenaliDBNotifier {
    void DatabaseChanged(String componentName);
}
