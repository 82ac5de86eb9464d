package com.zalsavo.faar.service.rest;

import com.qlabs.core.base.BaseComponent;
import com.qlabs.core.rest.RestComponent;
import com.zalsavo.faar.service.util.UtilComponent;

/**
 * Constructing this forces the listed component classes to load. The instances are discarded.
 */
public final class RestPreloader {

    public RestPreloader() {
        // Creates one instance of each class so that they get loaded
        new RestComponent();
        new UtilComponent();
        new BaseComponent();
    }

}
