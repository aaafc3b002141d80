/*
 * Wraps one pooled Apache HttpClient, built once in the static block, behind static helpers that
 * send GET or POST requests. Most helpers fold the outcome into a fastjson object with a boolean
 * under Success_Key and the body under "data". call and postWithoutWrapping encode parameters into
 * the URL, postForm sends them as a form body and postJSON as a JSON body. The short get and post
 * overloads delegate to call and postJSON. Every request shares the same pool limits and timeouts.
 * call, postForm and postJSON catch I/O errors, postWithoutWrapping returns null, and postTextBody
 * throws.
 */
package org.obdeno.taurus.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

    /**
     * call compares method against these with equals, so only exact upper-case "GET" or "POST"
     * selects a request type.
     */
    public static String HttpMethodGet = "GET";
    public static String HttpMethodPost = "POST";

    /**
     * Key of the boolean outcome in every JSONObject that call, postForm and postJSON return.
     */
    public static String Success_Key = "success";

    /**
     * Milliseconds handed to RequestConfig: the connect timeout here, then the socket read timeout
     * and the wait to lease a pooled connection.
     */
    private static final int Connection_Timeout = 120000; //2 min
    private static final int Socket_Timeout = 40000; //40 sec
    private static final int Request_Timeout = 40000; //40 sec
    /**
     * Pool limits: 200 connections per route and 2000 across all routes; a request over either
     * limit waits up to Request_Timeout for a free connection.
     */
    private static final int Max_Host_Connections = 200;
    private static final int Max_Total_Connections = 2000;
    private static final String Utf8 = "utf-8";

    private static RequestConfig default_request_config = null;

    /**
     * Created once when the class loads, so every helper draws from the same connection pool.
     */
    static HttpClient httpClient = null;
    static {
        // These timeouts become the default for every request built here, since none of the
        // methods sets its own config.
        default_request_config = RequestConfig.custom().setSocketTimeout(Socket_Timeout).setConnectTimeout(Connection_Timeout)
                .setConnectionRequestTimeout(Request_Timeout).build();

        // The pooling manager lets connections be reused, but only after a response entity is
        // fully read or consumed.
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
        // 设置连接池大小
        connMgr.setMaxTotal(Max_Total_Connections);
        connMgr.setDefaultMaxPerRoute(Max_Host_Connections);

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // 设置连接管理器
        httpClientBuilder.setConnectionManager(connMgr);
        // 设置请求配置
        httpClientBuilder.setDefaultRequestConfig(default_request_config);
        //设置Connection
        ConnectionConfig connConfig = ConnectionConfig.custom().setCharset(Charset.forName(Utf8)).build();
        // Sets UTF-8 at connection level; each method still names the charset it uses to encode
        // and decode bodies.
        httpClientBuilder.setDefaultConnectionConfig(connConfig);
        httpClient = httpClientBuilder.build();
    }

    /**
     * Declared after the static block, so it is still null while that block runs and the block
     * must not log.
     */
    protected static final Logger Logger = LoggerFactory.getLogger(HttpUtil.class);

    @Deprecated
    public static JSONObject call(String url, JSONObject param, String method, String authorization) {

        StringBuilder sb = new StringBuilder();

        if (param == null) {
            // A null param becomes empty, so the URL ends in a bare "?".
            param = new JSONObject();
        }

        for (String key : param.keySet()) {
            String value = param.getString(key);
            if (value == null) {
                continue;
            }

            try {
                // If the charset name were rejected, the warning is logged and the raw value is
                // appended unencoded.
                value = URLEncoder.encode(value, "utf8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn("字符编码设置错误");
            }
            sb.append(key + "=" + value).append("&");
        }

        url = url + "?" + sb;

        HttpUriRequest requestMethod = null;
        //请求策略选择
        if (HttpMethodGet.equals(method)) {
            requestMethod  = new HttpGet(url);
        } else if (HttpMethodPost.equals(method)) {
            requestMethod  = new HttpPost(url);
        }
        // Authorization is added only for a non-empty token; get passes null here, and get with a
        // token passes it through.
        if (StringUtils.isNotEmpty(authorization)){
            requestMethod.addHeader("Authorization", authorization);
        }
        JSONObject jobj = new JSONObject();
        try {
            // The JSON Content-type and Accept headers are added even for GET.
            addCommonHeader(requestMethod);
            HttpResponse response = httpClient.execute(requestMethod);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success. 201 or 204 set success to false, but the body is
            // still read below.
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
            } else {
                jobj.put(Success_Key, false);
            }
            jobj.put("httpStatus", statusCode);
            // The body is read for every status and stored as a string; reading it fully frees the
            // pooled connection.
            String body = EntityUtils.toString(response.getEntity(), "utf8");
            jobj.put("data", body);
            // 关闭连接。
            response.getEntity().getContent().close();
        } catch (IOException ex) {
            // success is overwritten to false. httpStatus stays in the result only if the failure
            // happened after the status was read.
            Logger.warn("url = " + url, ex);
            jobj.put(Success_Key, false);
        }

        return jobj;
    }

    @Deprecated
    public static JSONObject call(String url, JSONObject param, String method) {
        // Passes a null token, so no Authorization header is sent.
        return call(url, param, method, null);
    }

    public static JSONObject post(String url, JSONObject param) {
        // Unlike call, this sends param as a JSON body rather than in the URL.
        return postJSON(url, param);
    }

    public static JSONObject post(String url, JSONObject param, String token) {
        return postJSON(url, param, token);
    }

    public static JSONObject get(String url, JSONObject param) {
        // GET goes through call, so params travel in the query string.
        return call(url, param, HttpMethodGet, null);
    }

    public static JSONObject get(String url, JSONObject param, String token) {
        return call(url, param, HttpMethodGet, token);
    }

    @Deprecated
    public static String postWithoutWrapping(String url, JSONObject param) {

        StringBuilder sb = new StringBuilder();
        for (String key : param.keySet()) {
            String value = param.getString(key);
            if (StringUtils.isEmpty(value)) {
                continue;
            }

            try {
                value = URLEncoder.encode(value, "utf8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn("字符编码设置错误");
            }
            sb.append(key + "=" + value).append("&");
        }
        url = url + "?" + sb;

        HttpPost httpPost = new HttpPost(url);

        try {
            addCommonHeader(httpPost);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String body = EntityUtils.toString(response.getEntity(), "utf8");
                // 关闭连接。
                response.getEntity().getContent().close();
                return body;
            }
            // 释放连接
            EntityUtils.consume(response.getEntity());
        } catch (IOException ex) {
            Logger.warn("url = " + url, ex);
        }
        return null;
    }

    @Deprecated
    public static String postTextBody(String url, String body) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(body, "utf8"));
        HttpResponse response = httpClient.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("StatusCode is not OK:" + statusCode);
        }
        return EntityUtils.toString(response.getEntity(), "utf8");
    }

    public static JSONObject postForm(String url, JSONObject param) {
        return postForm(url, param, null);
    }

    /**
     * Sends every param as a UTF-8 form field and skips addCommonHeader, so the content type comes
     * from the form entity. On 200 the body goes under data. Otherwise data holds the status line
     * object and the body is discarded.
     */
    public static JSONObject postForm(String url, JSONObject param, String token) {

        HttpPost httpPost = new HttpPost(url);
        JSONObject jobj = new JSONObject();
        try {
            if (StringUtils.isNotEmpty(token)){
                httpPost.addHeader("Authorization", token);
            }

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            for (String key : param.keySet()) {
                pairList.add(new BasicNameValuePair(key, param.getString(key)));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(pairList, "utf8"));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
                String body = EntityUtils.toString(response.getEntity(), "utf8");
                jobj.put("data", body);
                return jobj;
            } else {
                //返回错误信息
                jobj.put(Success_Key, false);
                jobj.put("data", response.getStatusLine());
                // Discarding the body frees the connection for reuse.
                EntityUtils.consume(response.getEntity());
                return jobj;
            }
        } catch (IOException e) {
            Logger.warn("", e);
            jobj.put(Success_Key, false);
            // releaseConnection hands the connection back to the pool after an I/O failure.
            httpPost.releaseConnection();
            return jobj;
        }
    }

    public static JSONObject postJSON(String url, JSONObject param) {
        return postJSON(url, param, null);
    }

    /**
     * Serializes param with toJSONString into a UTF-8 body; param must not be null. Unlike
     * postForm, the body is read and stored for every status, and no httpStatus is recorded.
     */
    public static JSONObject postJSON(String url, JSONObject param, String token) {
        HttpPost httpPost = new HttpPost(url);
        JSONObject jobj = new JSONObject();
        try {
            if (StringUtils.isNotEmpty(token)){
                httpPost.addHeader("Authorization", token);
            }
            addCommonHeader(httpPost);
            httpPost.setEntity(new StringEntity(param.toJSONString(), "utf8"));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
            } else {
                jobj.put(Success_Key, false);
            }
            String body = EntityUtils.toString(response.getEntity(), "utf8");
            jobj.put("data", body);
        } catch (IOException e) {
            Logger.warn("", e);
            jobj.put(Success_Key, false);
            httpPost.releaseConnection();
        }
        return jobj;
    }

    private static void addCommonHeader(HttpUriRequest request) {
        // addHeader appends, so calling this twice on one request would repeat Content-type, while
        // setHeader replaces any earlier Accept.
        request.addHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
    }

    /**
     * Manual check: one GET with an empty param map, then the result object is printed.
     */
    public static void main(String[] args) {
        JSONObject param = new JSONObject();
        JSONObject result = HttpUtil.get("http://www.meituan.com/ptapi/poi/getcomment?id=4204742&offset=0&pageSize=10&mode=0&sortType=1", param);
        System.out.println(result);
    }
}
