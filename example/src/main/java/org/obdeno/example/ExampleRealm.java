package org.obdeno.example;

import org.obdeno.taurus.web.auth.TaurusCasRealm;

/**
 * The application's realm: logs in through the sign-in service under this app's biz code.
 */
public class ExampleRealm extends TaurusCasRealm {

    @Override
    protected String getBizCode() {
        return "example";
    }
}
