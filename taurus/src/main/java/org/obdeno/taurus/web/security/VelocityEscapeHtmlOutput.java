/*
 * One shared Guava HTML escaper; for example, "<b>" becomes "&lt;b&gt;".
 */
package org.obdeno.taurus.web.security;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

/**
 * HTML转义器，供视图输出和JSON输出共用
 */
public class VelocityEscapeHtmlOutput {

    public static final Escaper escaper = HtmlEscapers.htmlEscaper();
}
