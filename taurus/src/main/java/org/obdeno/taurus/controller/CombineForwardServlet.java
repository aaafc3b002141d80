/*
 * Servlet that sits in front of its own DispatcherServlet and adds batched calls. A request whose
 * URI ends with /__f.do carries a JSON array of sub-requests. Each sub-request is replayed through
 * the dispatcher on one reused MockHttpServletRequest, and the results are collected into a single
 * JSON reply. Every other URI goes straight to the dispatcher. init must run before service,
 * because it creates the static dispatcher that both paths use.
 */
package org.obdeno.taurus.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.DispatcherServlet;

public class CombineForwardServlet extends HttpServlet {

    private static final Logger Logger = LoggerFactory.getLogger(CombineForwardServlet.class);

    /**
     * Matched with endsWith, so the batch URI works under any context path or prefix.
     */
    private static String CF_URI = "/__f.do";

    /**
     * Static and assigned in init, so every instance of this servlet shares the dispatcher created
     * last.
     */
    public static DispatcherServlet dispatcherServlet;

    /**
     * The dispatcher is initialised with this servlet's config, so it sees the same servlet name
     * and init parameters.
     */
    public void init(ServletConfig config) throws ServletException {
        dispatcherServlet = new DispatcherServlet();
        dispatcherServlet.init(config);
    }

    private static JSONObject createErrorJSON(String errorMsg, int code) {
        JSONObject jobj = new JSONObject();
        jobj.put("data", errorMsg);
        jobj.put("code", code);
        return jobj;
    }

    /**
     * Writes a one-element array such as [{"data":"data param is blank","code":500}], a bare array
     * rather than the {"data":[...]} object used on success.
     */
    private static void sendGlobalError(String errorMsg, HttpServletResponse resp) throws IOException {
        JSONObject jobj = createErrorJSON(errorMsg, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        JSONArray jarr = new JSONArray();
        jarr.add(jobj);
        resp.getWriter().write(jarr.toJSONString());
    }

    /**
     * A sub-request needs a uri. If reqType is application/json, the "data" object is sent as a
     * UTF-8 JSON body; otherwise each of its keys becomes a string parameter. A method of "post"
     * in any case becomes POST and anything else becomes GET. A missing "data" object throws here,
     * and the caller turns that into an error entry.
     */
    private static JSONObject handleSingleRequest(JSONObject paramObj, HttpServletRequest req, HttpServletResponse resp, MockHttpServletRequest mockReq) throws ServletException, IOException {
        String uri = paramObj.getString("uri");
        if (uri == null) {
            throw new IllegalArgumentException("handleSingleRequest uri is null");
        }
        String reqType = paramObj.getString("reqType");
        // 每个子请求只带自己的参数和内容
        mockReq.removeAllParameters();
        mockReq.setContent(null);
        mockReq.setContentType(null);
        mockReq.setRequestURI(uri);
        JSONObject param = paramObj.getJSONObject("data");

        if ("application/json".equals(reqType)) {
            mockReq.setContentType("application/json");
            mockReq.setCharacterEncoding("utf8");
            mockReq.setContent(param.toString().getBytes("utf8"));
        } else {
            Set<String> nameSet = param.keySet();
            for (String name : nameSet) {
                mockReq.setParameter(name, param.getString(name));
            }
        }

        String method = paramObj.getString("method");
        if ("post".equalsIgnoreCase(method)) {
            mockReq.setMethod("POST");
        } else {
            mockReq.setMethod("GET");
        }

        //处理请求
        MockHttpServletResponse mockRes = new MockHttpServletResponse();
        long t1 = System.currentTimeMillis();
        dispatcherServlet.service(mockReq, mockRes);
        long t2 = System.currentTimeMillis();

        JSONObject retObj = new JSONObject();
        retObj.put("data", mockRes.getContentAsString());
        retObj.put("code", mockRes.getStatus());
        // Wall-clock time of the dispatch in milliseconds: 1000 before and 1042 after gives 42.
        retObj.put("execTime", t2 - t1);
        return retObj;
    }

    /**
     * Reads 4096 chars at a time and stops when read returns -1 or 0. An empty body yields "",
     * which the caller reports as blank.
     */
    private static String readString(InputStreamReader r) throws IOException {
        StringBuilder buf = new StringBuilder();
        char[] bufData = new char[4096];
        while (true) {
            int readLen = r.read(bufData);
            if (readLen <= 0) {
                break;
            }
            buf.append(bufData, 0, readLen);
        }
        return buf.toString();
    }


    /**
     * Takes the batch from the "data" parameter or, when that is absent, from the request body
     * decoded as UTF-8. It returns false after sending a global error and true after writing the
     * combined result.
     */
    private static boolean handleCombineForwardRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MockHttpServletRequest mockReq = new MockHttpServletRequest();
        String data = req.getParameter("data");
        if (data == null) {
            InputStreamReader r = new InputStreamReader(req.getInputStream(), "utf8");
            data = readString(r);
        }
        if (data == null) {
            sendGlobalError("data param is null", resp);
            return false;
        }
        if (data.length() == 0) {
            sendGlobalError("data param is blank", resp);
            return false;
        }

        // Trimming happens after the length check, so input made only of whitespace is not
        // reported as blank.
        data = data.trim();

        Logger.info("data:" + data);

        JSONArray paramArr = null;
        // Two forms are accepted: {"data":[{"uri":"/a.do"}]} or the bare array [{"uri":"/a.do"}].
        if (data.startsWith("{")) {
            JSONObject inputJobj = JSON.parseObject(data);
            paramArr = inputJobj.getJSONArray("data");
        } else {
            paramArr = JSON.parseArray(data);
        }
        // Null when the object form has no "data" array.
        if (paramArr == null) {
            sendGlobalError("data param is null", resp);
            return false;
        }
        // Only encoding, remote host, remote address and requested session id are carried over
        // from the outer request to the sub-requests.
        mockReq.setCharacterEncoding(req.getCharacterEncoding());
        mockReq.setRemoteHost(req.getRemoteHost());
        mockReq.setRemoteAddr(req.getRemoteAddr());
        mockReq.setRequestedSessionId(req.getRequestedSessionId());

        int count = paramArr.size();

        JSONArray resArr = new JSONArray();

        // An exception from a sub-request is caught for its own element and recorded as a 500
        // "execute error" entry, so results keep the input's order.
        for (int i = 0; i < count; i++) {
            JSONObject paramObj = paramArr.getJSONObject(i);
            String uri = paramObj.getString("uri");
            JSONObject retObj = null;
            try {
                retObj = handleSingleRequest(paramObj, req, resp, mockReq);
            } catch (Exception ex) {
                Logger.error("error:" + uri, ex);
                retObj = createErrorJSON("execute error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            resArr.add(retObj);
        }

        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("application/json");

        JSONObject retObj = new JSONObject();
        retObj.put("data", resArr);
        resp.getWriter().write(retObj.toJSONString());
        return true;
    }

    /**
     * Overrides service itself, so every HTTP method goes through the batch check.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Logger.info("uri:" + req.getRequestURI());
        if (req.getRequestURI().endsWith(CF_URI)) {
            handleCombineForwardRequest(req, resp);
        } else {
            dispatcherServlet.service(req, resp);
        }
    }

}
