package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.obdeno.taurus.common.log.LoggerStartupListener;
import org.obdeno.taurus.config.ConfigHelper;
import org.obdeno.taurus.config.TaurusConfigurer;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ch.qos.logback.classic.LoggerContext;

/** The example app runs in remote mode: conf.type=remote, the config center is the stubs program. */
public class ConfigCenterTest {

    public static class Holder {
        final String value;
        final String app;

        public Holder(String value, String app) {
            this.value = value;
            this.app = app;
        }
    }

    private static JSONObject item(String name, String value) {
        JSONObject form = new JSONObject();
        form.put("appName", "taurus-example");
        form.put("version", "master");
        form.put("name", name);
        form.put("value", value);
        JSONObject answer = HttpUtil.postForm(ExampleApp.Stubs + "/config/item/" + (value == null ? "doGet" : "doSet"), form);
        return JSON.parseObject(answer.getString("data")).getJSONObject("result");
    }

    @Test
    public void remotePlaceholdersTakeTheCenterValue() throws Exception {
        ExampleApp.startServices();
        ConfigHelper.getInstance().getConfigItem("example.greeting", "first");
        item("example.greeting", "from-center");

        GenericApplicationContext context = new GenericApplicationContext();
        TaurusConfigurer configurer = new TaurusConfigurer();
        configurer.setLocation(new ClassPathResource("config/app.properties"));
        context.getBeanFactory().registerSingleton("configurer", configurer);
        context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(Holder.class)
                .addConstructorArgValue("${example.greeting:local##check##问候}").addConstructorArgValue("${appName}")
                .getBeanDefinition());
        context.refresh();
        Holder holder = context.getBean(Holder.class);
        assertEquals("from-center", holder.value);
        assertEquals("taurus-example", holder.app);
        context.close();
    }

    @Test
    public void configHelperStoresItemsAndNodes() throws Exception {
        ExampleApp.startServices();
        ConfigHelper helper = ConfigHelper.getInstance();
        assertEquals("one", helper.getConfigItem("example.stored", "one"));
        assertEquals("one", helper.getConfigItem("example.stored", "two"));

        helper.getConfigItem("example.leveled", "x", "注释", "bogus");
        assertEquals("", item("example.leveled", null).getString("level"));

        String nodeId = helper.updateNode().getString("id");
        assertNotNull(nodeId);
        helper.updateNodeArg(nodeId, "port", "8080");
        JSONObject form = new JSONObject();
        form.put("nodeId", nodeId);
        assertEquals("8080", JSON.parseObject(HttpUtil.get(ExampleApp.Stubs + "/config/node/args", form).getString("data")).getString("port"));

        ConfigHelper.main(new String[0]);
        assertEquals("demo.value", helper.getConfigItem("demo.key", "other"));
    }

    @Test
    public void loggerStartupListenerTakesTheCenterValues() throws Exception {
        ExampleApp.startServices();
        item("log.level", "WARN");
        Object appContext = Const.LoggerContext;
        try {
            LoggerContext context = new LoggerContext();
            context.putProperty("log.level", "INFO");
            LoggerStartupListener listener = new LoggerStartupListener();
            listener.setContext(context);
            listener.start();
            assertEquals("WARN", context.getProperty("log.level"));
            assertSame(context, Const.LoggerContext);
        } finally {
            Const.LoggerContext = (ch.qos.logback.core.Context) appContext;
            item("log.level", "INFO");
        }
    }
}
