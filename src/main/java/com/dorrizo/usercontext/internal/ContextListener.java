package com.dorrizo.usercontext.internal;

/**
 * Listener of context changes, queued by DenaliConnection until the engine runs.
 */
public interface ContextListener {
}
