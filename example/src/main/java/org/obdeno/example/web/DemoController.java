package org.obdeno.example.web;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.obdeno.example.service.DemoTxService;
import org.obdeno.taurus.aop.annotation.NoCsrfCheck;
import org.obdeno.taurus.aop.annotation.PublicMethod;
import org.obdeno.taurus.web.model.ResponseVo;
import org.obdeno.taurus.web.security.ManualVelocityEscapeHtmlOutput;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import com.alibaba.fastjson.JSONObject;

/**
 * The example's pages and endpoints.
 */
@Controller
@RequestMapping("/demo")
public class DemoController {

    @Autowired
    private DemoTxService txService;

    /** The Velocity page; escape=true turns on escaping of its references. */
    @RequestMapping({ "/page", "/page/{n}" })
    public ModelAndView page(String name, boolean escape) {
        if (escape) {
            ManualVelocityEscapeHtmlOutput.enableEscape();
        }
        return new ModelAndView("demo").addObject("name", name);
    }

    @PublicMethod
    @ResponseBody
    @RequestMapping({ "/welcome", "/welcome/{name}" })
    public String welcome() {
        return "welcome";
    }

    @ResponseBody
    @RequestMapping("/echo")
    public ResponseVo<String> echo(String text) {
        return ResponseVo.<String>BUILDER().setData(text).setCode(0);
    }

    /** Saves a form; needs the csrf token of the page it was posted from. */
    @ResponseBody
    @RequestMapping("/save")
    public ResponseVo<String> save(String text) {
        return ResponseVo.<String>BUILDER().setData(text).setDesc("saved").setCode(0);
    }

    @ResponseBody
    @RequestMapping("/slow")
    public String slow(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return "done";
    }

    /** Called by other services (WeService, ServiceProxy) with a JSON body. */
    @PublicMethod
    @NoCsrfCheck
    @ResponseBody
    @RequestMapping("/greet")
    public String greet(@RequestBody JSONObject body) {
        return "hello " + body.getString("name");
    }

    /** Runs inside the caller's distributed transaction when the request carries its callId. */
    @PublicMethod
    @NoCsrfCheck
    @ResponseBody
    @RequestMapping("/register")
    public String register(String userName) {
        return txService.register(userName);
    }

    @RequiresPermissions({ "demo:admin", "demo:read" })
    @ResponseBody
    @RequestMapping("/admin")
    public String admin() {
        return "admin";
    }
}
