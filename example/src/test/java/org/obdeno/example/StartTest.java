/*
 * Smoke checks of the running example app through the Browser helper. They cover the generated API
 * docs, the combined request endpoint that answers several sub-requests in one call, the session
 * debug page, config reprocessing, and the values SystemManager reports.
 */
package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obdeno.example.ExampleApp.Browser;
import org.obdeno.taurus.system.SystemManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class StartTest {

    @Test
    public void apiDocsListTheFrameworkControllers() throws Exception {
        Browser browser = new Browser();
        JSONObject docs = JSON.parseObject(browser.get("/v2/api-docs"));
        assertEquals(200, browser.status);
        assertEquals("taurus-example接口文档", docs.getJSONObject("info").getString("title"));
        assertTrue(docs.getJSONObject("paths").containsKey("/config/logger/list"));
        assertTrue(docs.getJSONObject("paths").containsKey("/schedule/executeJob"));
    }

    @Test
    public void combinedRequestAnswersEachSubRequest() throws Exception {
        Browser browser = new Browser();
        String data = "[{\"uri\":\"/debug/getSession\",\"method\":\"get\",\"data\":{}},"
                + "{\"uri\":\"/imagecode/getVerifyCode\",\"method\":\"get\",\"data\":{\"id\":\"x\"}},"
                + "{\"uri\":\"/imagecode/getVerifyCode\",\"method\":\"get\",\"data\":{}}]";
        // Without a login the combined endpoint redirects.
        browser.post("/__f.do", new String[] { "data", data });
        assertEquals(302, browser.status);
        // After login each sub-request gets its own answer in the same order; a missing id gives
        // an error text but still code 200.
        JSONArray answers = JSON.parseObject(browser.login().post("/__f.do", new String[] { "data", data })).getJSONArray("data");
        assertTrue(browser.contentType.startsWith("application/json"));
        assertEquals(3, answers.size());
        assertEquals(0, JSON.parseObject(answers.getJSONObject(0).getString("data")).getIntValue("code"));
        assertEquals("id can not be null", answers.getJSONObject(2).getString("data"));
        assertEquals(200, answers.getJSONObject(2).getIntValue("code"));

        // An empty data parameter is answered with a JSON array that carries the error.
        JSONArray error = JSON.parseArray(browser.post("/__f.do", new String[] { "data", "" }));
        assertEquals("data param is blank", error.getJSONObject(0).getString("data"));
    }

    @Test
    public void debugSessionShowsTheSessionAttributes() throws Exception {
        Browser browser = new Browser().login();
        JSONObject answer = JSON.parseObject(browser.get("/debug/getSession"));
        assertEquals(0, answer.getIntValue("code"));
        assertTrue(answer.getString("data").contains("User_Login_Flag_Key"));
        // Another session of the same user can be read, but another user's session gives code -1.
        assertEquals(0, JSON.parseObject(browser.get("/debug/getSession?sessionId=" + new Browser().login().sessionId())).getIntValue("code"));
        Browser bob = new Browser();
        bob.get("/sso/ajaxLoginByToken?token=TGT-bob-2");
        assertEquals(-1, JSON.parseObject(browser.get("/debug/getSession?sessionId=" + bob.sessionId())).getIntValue("code"));
    }

    @Test
    public void updateConfigReprocessesTheBeanDefinitions() throws Exception {
        assertEquals("success", new Browser().login().get("/config/updateConfig"));
    }

    @Test
    public void systemManagerKnowsTheAppAndItsServices() throws Exception {
        ExampleApp.url();
        assertEquals("taurus-example", SystemManager.getAppName());
        assertEquals("http://127.0.0.1:18080/alarm", SystemManager.getAlertUrl());
        assertNotNull(SystemManager.getBaseService());
    }
}
