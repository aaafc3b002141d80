/*
 * Checks that configuration comes from the remote center run by the stubs program. It covers
 * Spring placeholders resolved to center values, items and node arguments stored through
 * ConfigHelper, and the logback root level read from the center. Tests read and write center items
 * directly over HTTP through item. The logback test swaps the helper's branch and afterwards
 * restores it, together with the global logger context.
 */
package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.obdeno.taurus.config.ConfigHelper;
import org.obdeno.taurus.config.TaurusConfigurer;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.HttpUtil;
import org.obdeno.taurus.util.ReflectHelper;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

/** The example app runs in remote mode: conf.type=remote, the config center is the stubs program. */
public class ConfigCenterTest {

    /**
     * Bean whose two constructor arguments are placeholders, so their resolved values can be
     * checked.
     */
    public static class Holder {
        final String value;
        final String app;

        public Holder(String value, String app) {
            this.value = value;
            this.app = app;
        }
    }

    /**
     * Reads an item for this app and branch from the center when value is null, and sets it
     * otherwise; the answer's data field is itself a JSON string, which is parsed to reach result.
     */
    private static JSONObject item(String name, String value) {
        JSONObject form = new JSONObject();
        form.put("appName", "taurus-example");
        form.put("version", ConfigHelper.getBranch());
        form.put("name", name);
        form.put("value", value);
        JSONObject answer = HttpUtil.postForm(ExampleApp.Stubs + "/config/item/" + (value == null ? "doGet" : "doSet"), form);
        return JSON.parseObject(answer.getString("data")).getJSONObject("result");
    }

    @Test
    public void remotePlaceholdersTakeTheCenterValue() throws Exception {
        ExampleApp.startServices();
        // Registers the item with the local default first, so the center holds it before its value
        // is changed.
        ConfigHelper.getInstance().getConfigItem("example.greeting", "first");
        item("example.greeting", "from-center");

        GenericApplicationContext context = new GenericApplicationContext();
        TaurusConfigurer configurer = new TaurusConfigurer();
        configurer.setLocation(new ClassPathResource("config/app.properties"));
        // The holder's placeholders are resolved through this configurer when the context
        // refreshes.
        context.getBeanFactory().registerSingleton("configurer", configurer);
        context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(Holder.class)
                .addConstructorArgValue("${example.greeting:local##check##问候}").addConstructorArgValue("${appName}")
                .getBeanDefinition());
        context.refresh();
        Holder holder = context.getBean(Holder.class);
        // The center value wins over the default written after the colon in the placeholder.
        assertEquals("from-center", holder.value);
        assertEquals("taurus-example", holder.app);
        context.close();
    }

    @Test
    public void configHelperStoresItemsAndNodes() throws Exception {
        ExampleApp.startServices();
        ConfigHelper helper = ConfigHelper.getInstance();
        assertEquals("one", helper.getConfigItem("example.stored", "one"));
        // Once the item is stored, a second default is ignored.
        assertEquals("one", helper.getConfigItem("example.stored", "two"));

        helper.getConfigItem("example.leveled", "x", "注释", "bogus");
        // The unknown level bogus is stored as an empty level.
        assertEquals("", item("example.leveled", null).getString("level"));

        // updateNode answers with the node's id; a port argument is then stored for that node and
        // read back.
        String nodeId = helper.updateNode().getString("id");
        assertNotNull(nodeId);
        helper.updateNodeArg(nodeId, "port", "8080");
        JSONObject form = new JSONObject();
        form.put("nodeId", nodeId);
        assertEquals("8080", JSON.parseObject(HttpUtil.get(ExampleApp.Stubs + "/config/node/args", form).getString("data")).getString("port"));

        // After main runs with no arguments, demo.key answers demo.value instead of the given
        // default.
        ConfigHelper.main(new String[0]);
        assertEquals("demo.value", helper.getConfigItem("demo.key", "other"));
    }

    private static Level rootLevelFromLogbackXml() throws Exception {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(ConfigCenterTest.class.getResource("/logback.xml"));
        // Configuring from logback.xml makes the new context the global one, which is why the
        // caller restores that global afterwards.
        assertSame(context, Const.LoggerContext);
        Level level = context.getLogger(Logger.ROOT_LOGGER_NAME).getLevel();
        context.stop();
        return level;
    }

    /** logback.xml of a new branch: the center stores its default, then the root level follows the center. */
    @Test
    public void logbackRootLevelFollowsTheCenter() throws Exception {
        ExampleApp.startServices();
        ConfigHelper helper = ConfigHelper.getInstance();
        String branch = ConfigHelper.getBranch();
        Object appContext = Const.LoggerContext;
        // A fresh branch name means the center holds no log.level for it yet.
        ReflectHelper.setValueByFieldName(helper, "branch", "a6-" + System.nanoTime());
        try {
            // The first configuration uses the local INFO and stores it in the center; after the
            // center is set to WARN, a new configuration follows it.
            assertEquals(Level.INFO, rootLevelFromLogbackXml());
            assertEquals("INFO", item("log.level", null).getString("value"));
            item("log.level", "WARN");
            assertEquals(Level.WARN, rootLevelFromLogbackXml());
        } finally {
            ReflectHelper.setValueByFieldName(helper, "branch", branch);
            Const.LoggerContext = (ch.qos.logback.core.Context) appContext;
        }
    }
}
