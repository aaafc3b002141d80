package org.obdeno.example.service;

import org.obdeno.taurus.aop.Log;

/**
 * The example's service.
 */
public class DemoUserService {

    @Log
    public String greet(String name, Object extra) {
        return "hello " + name;
    }
}
