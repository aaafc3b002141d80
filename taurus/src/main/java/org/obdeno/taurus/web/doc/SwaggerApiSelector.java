/*
 * Hook that picks which request handlers go into the generated Swagger API document.
 */
package org.obdeno.taurus.web.doc;

import springfox.documentation.spring.web.plugins.ApiSelectorBuilder;
import springfox.documentation.spring.web.plugins.Docket;

public interface SwaggerApiSelector {
    Docket process(ApiSelectorBuilder asb);
}
