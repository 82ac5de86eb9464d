/*
 * updateRules does nothing and returns at once; it never throws.
 */
package com.zalsavo.faar.service.rules;

/**
 * Rules of client-only mode: there is no server to update them from.
 */
public final class HttpNoop implements HttpProcessor
{
	@Override
	public void updateRules()
	{
	}
}
