/*
 * Exercises TaurusConfigurer and ConfigHelper in local mode. Placeholders in bean definitions
 * resolve from config/app.properties, or from their inline default when the key is absent. Lookups
 * against the unreachable config center fall back to the caller's default.
 */
package org.obdeno.taurus.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/** Unit tests run with conf.type=local and the config center on a closed port. */
public class LocalConfigTest {

    public static class Holder {
        final String fromFile;
        final String fromDefault;
        final String app;

        public Holder(String fromFile, String fromDefault, String app) {
            this.fromFile = fromFile;
            this.fromDefault = fromDefault;
            this.app = app;
        }
    }

    @Test
    public void localPlaceholdersTakeTheFileOrTheDefault() {
        GenericApplicationContext context = new GenericApplicationContext();
        TaurusConfigurer configurer = new TaurusConfigurer();
        configurer.setLocation(new ClassPathResource("config/app.properties"));
        context.getBeanFactory().registerSingleton("configurer", configurer);
        context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(Holder.class)
                .addConstructorArgValue("${unit.greeting:unused}").addConstructorArgValue("${unit.missing:fallback##check##说明}")
                .addConstructorArgValue("${appName}").getBeanDefinition());
        context.refresh();
        Holder holder = context.getBean(Holder.class);
        assertEquals("from-file", holder.fromFile);
        assertEquals("fallback", holder.fromDefault);
        assertEquals("taurus-unit", holder.app);
        // getConfigType reports which mode the configurer ran in.
        assertEquals("local", configurer.getConfigType());
        context.close();
    }

    @Test
    public void centerDownGivesTheDefaultAfterTheRetries() {
        assertEquals("default", ConfigHelper.getInstance().getConfigItem("unit.remote", "default"));
        // With the center down, updateNode gives null, while appName is still read from the local
        // file.
        assertEquals(null, ConfigHelper.getInstance().updateNode());
        assertEquals("taurus-unit", ConfigHelper.getInstance().getConfigItem("appName", "x"));
    }
}
