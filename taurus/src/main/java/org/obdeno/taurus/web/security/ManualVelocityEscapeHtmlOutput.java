/*
 * A Velocity reference-insertion handler that escapes String values only on threads where escaping
 * has been switched on. The switch is a per-thread flag set by enableEscape and diableEscape. An
 * unset flag counts as off, and a thread keeps its last setting until it is changed again.
 */
package org.obdeno.taurus.web.security;

import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.util.RuntimeServicesAware;

/**
 * 手动控制是否转义
 *
 */
public class ManualVelocityEscapeHtmlOutput implements ReferenceInsertionEventHandler, RuntimeServicesAware {

    private RuntimeServices rs = null;

    /**
     * Per-thread switch; because it is never removed here, a reused thread carries the setting
     * from its previous task.
     */
    public static ThreadLocal<Boolean> enableEscape = new ThreadLocal<>();

    @Override
    public Object referenceInsert(String reference, Object value) {
        return escapeHtml(value);
    }

    @Override
    public void setRuntimeServices(RuntimeServices rs) {
        this.rs = rs;
    }

    protected RuntimeServices getRuntimeServices() {
        return this.rs;
    }

    private static Object escapeHtml(Object value) {
        Boolean flag = enableEscape.get();
        // A null or false flag leaves the value exactly as inserted.
        if (flag == null || !flag) {
            return value;
        }
        if (value == null) {
            return null;
        } else if (!(value instanceof String)) {
            /**
             * it is illogical to transform a non-string to escaped html string source. so,
             * skip it!
             */
            return value;
        }
        // Uses the same static escaper as VelocityEscapeHtmlOutput and HtmlEncodeFilter, so all
        // three produce the same encoding.
        return VelocityEscapeHtmlOutput.escaper.escape(value.toString());
    }

    public static void enableEscape() {
        enableEscape.set(true);
    }

    public static void diableEscape() {
        enableEscape.set(false);
    }

}
