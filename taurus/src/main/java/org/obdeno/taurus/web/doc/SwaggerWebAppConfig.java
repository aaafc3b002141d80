/*
 * Builds the Swagger 2 Docket bean that Springfox uses to document the web API. The document
 * header comes from apiInfo, while api decides which request handlers appear: a SwaggerApiSelector
 * bean takes over the choice when one exists, otherwise all handlers are listed, and when the
 * swaggerEnable flag is off none are.
 */
package org.obdeno.taurus.web.doc;

import org.obdeno.taurus.system.SystemManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.ApiSelectorBuilder;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@EnableSwagger2
public class SwaggerWebAppConfig {

    /**
     * Defaults to "latest" when the property is unset, and is shown as the document version.
     */
    @Value("${app.doc.version:latest}")
    private String docVersion;

    @Value("${app.swagger.enable:true}")
    private boolean swaggerEnable;

    /**
     * Optional, so it stays null when no SwaggerApiSelector bean exists; api checks for that
     * before delegating.
     */
    @Autowired(required = false)
    private SwaggerApiSelector swaggerApiSelector;

    public SwaggerWebAppConfig() throws Exception {
    }

    @Bean
    public Docket api() {
        ApiSelectorBuilder asb = new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(apiInfo()).select();

        // 根据 swaggerEnable 开启或者关闭接口文档获取
        if ( swaggerEnable) {
            if (swaggerApiSelector != null) {
                // The selector must finish the builder itself, including build(), because its
                // Docket is returned as is.
                return swaggerApiSelector.process(asb);
            }
            return asb.apis(RequestHandlerSelectors.any()).build();
        } else {
            return asb.apis(RequestHandlerSelectors.none()).build();
        }
    }

    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(SystemManager.getAppName()+"接口文档")
                .description(SystemManager.getAppName()+"项目接口测试")
                .version(docVersion)
                .termsOfServiceUrl("")
                .license("")
                .licenseUrl("")
                .build();
    }

}
