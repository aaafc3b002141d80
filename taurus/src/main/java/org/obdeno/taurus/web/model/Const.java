/*
 * Shared constants: business result codes, a dictionary cache duration and the CSRF token key
 * name.
 */
package org.obdeno.taurus.web.model;

public interface Const {

    interface BUSINESS_CODE {
        int SUCCESS = 0;

        int FAILED = -1;
    }

    interface CONFIG {
        int DICT_CACHE_TIME = 300;

        String CSRF_TOKEN_KEY = "_csrf";
    }

}
