/*
 * Supplies a RestCall, the single-exchange interface requests are sent through.
 */
package com.zalsavo.faar.service.rest.privateapi;

public interface RestTemplateWrapperFactory {

    RestCall getRestCall();
}
