/*
 * Declares one method, getVersion, returning a version string.
 */
package org.obdeno.taurus.web;

public interface ResourceVersion {
    public String getVersion() ;
}
