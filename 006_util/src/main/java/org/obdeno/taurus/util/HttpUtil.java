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

/**
 * Shared HTTP helpers on one pooled client. Most methods report the outcome in a JSONObject keyed
 * by Success_Key and do not throw.
 */
public class HttpUtil {

    public static String HttpMethodGet = "GET";
    public static String HttpMethodPost = "POST";
    public static String Success_Key = "success";
    /**
     * Values are in milliseconds: 120000 gives 2 minutes to connect, and 40000 gives 40 seconds
     * both for socket reads and for leasing a pooled connection.
     */
    private static final int Connection_Timeout = 120000;
    private static final int Socket_Timeout = 40000;
    private static final int Request_Timeout = 40000;
    /**
     * With 200 per route under a total of 2000, the pool only fills when at least ten distinct
     * hosts are in use.
     */
    private static final int Max_Host_Connections = 200;
    private static final int Max_Total_Connections = 2000;
    private static final String Utf8 = "utf-8";

    /**
     * Static blocks run in textual order, so this config is built before the httpClient block
     * reads it. Moving that block above this one would pass null.
     */
    private static RequestConfig default_request_config = null;
    static {
        //设置请求以及连接获取配置
        default_request_config = RequestConfig.custom()
                .setSocketTimeout(Socket_Timeout)
                .setConnectTimeout(Connection_Timeout)
                .setConnectionRequestTimeout(Request_Timeout).build();
    }

    /**
     * One client for all calls and threads, built once at class load.
     */
    static HttpClient httpClient = null;

    static {
        /**
         * 初始化httpClient
         */
        PoolingHttpClientConnectionManager connMgr = new
                PoolingHttpClientConnectionManager();
        //设置最大链接数（连接池）
        connMgr.setMaxTotal(Max_Total_Connections);
        //设置每个host最大并发请求数
        connMgr.setDefaultMaxPerRoute(Max_Host_Connections);

        /**
         * 初始化HttpClient
         */
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setConnectionManager(connMgr);
        //设置默认的请求以及连接获取配置
        httpClientBuilder.setDefaultRequestConfig(default_request_config);
        //设置默认的请求编码
        ConnectionConfig connConfig = ConnectionConfig.custom().
                setCharset(Charset.forName(Utf8)).build();
        httpClientBuilder.setDefaultConnectionConfig(connConfig);
        httpClient = httpClientBuilder.build();
    }


    protected static final Logger Logger = LoggerFactory
            .getLogger(HttpUtil.class);

    /**
     * @param url
     * @param params
     * @param methodType
     * @param authorization 用于身份验证
     * @return
     * @Description:统一使用apache的httpclient发送请求
     */
    @Deprecated
    public static JSONObject call(String url, JSONObject params, String methodType, String authorization) {
        // Each non-null param is URL-encoded as UTF-8 and followed by "&". For example, {a:"x y"}
        // gives "url?a=x+y&". Keys are not encoded, and empty params still append "?".
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            params = new JSONObject();
        }
        for (String key : params.keySet()) {
            String value = params.getString(key);
            if (value == null) {
                continue;
            }
            try {
                // If encoding fails, the raw value is sent and only a warning is logged.
                value = URLEncoder.encode(value,"utf8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn("字符编码设置错误");
            }
            sb.append(key + "=" + value).append("&");
        }
        // Params always go in the query string, for POST too. No body is set here.
        url = url + "?" + sb;

        HttpUriRequest requestBase = null;
        if (HttpMethodGet.equals(methodType)) {
            requestBase = new HttpGet(url);
        } else if (HttpMethodPost.equals(methodType)) {
            requestBase = new HttpPost(url);
        }
        if (StringUtils.isNotEmpty(authorization)) {
            requestBase.addHeader("Authorization", authorization);
        }

        JSONObject jobj = new JSONObject();
        try {
            addCommonHeader(requestBase);
            HttpResponse response = httpClient.execute(requestBase);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success. Any other code, 201 included, reports false but still
            // carries httpStatus and data.
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
            } else {
                jobj.put(Success_Key, false);
            }
            jobj.put("httpStatus", statusCode);

            // The body is read even on non-200 so callers can inspect error payloads.
            String body = EntityUtils.toString(response.getEntity(),"utf8");
            jobj.put("data", body);
            response.getEntity().getContent().close();

        } catch (IOException ex) {
            Logger.warn("url = " + url, ex);

            jobj.put(Success_Key, false);

        }
        return jobj;
    }

    @Deprecated
    public static JSONObject call(String url, JSONObject params, String methodType) {
        return call(url, params, methodType, null);
    }


    public static JSONObject post(String url, JSONObject params) {
        return postJSON(url, params);
    }

    public static JSONObject post(String url, JSONObject params,String authorization) {
        return postJSON(url, params,authorization);
    }

    /**
     * GET params are appended to the URL through call.
     */
    public static JSONObject get(String url, JSONObject params) {
        return call(url, params, HttpUtil.HttpMethodGet);
    }

    public static JSONObject get(String url, JSONObject params, String authorization) {
        return call(url, params, HttpUtil.HttpMethodGet,authorization);
    }

    @Deprecated
    public static String postWithoutWrapping(String url, JSONObject params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.getString(key);
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            try {
                value = URLEncoder.encode(value,"utf8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn("字符编码设置错误");
            }
            sb.append(key + "=" + value).append("&");
        }
        url = url + "?" + sb;
        HttpPost method = new HttpPost(url);
        try {
            addCommonHeader(method);
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            String body = EntityUtils.toString(response.getEntity(),"utf8");
            response.getEntity().getContent().close();
            return body;
        } catch (IOException ex) {
            Logger.warn("url = " + url, ex);
        }
        return null;
    }

    /**
     * Post text body
     * @param url
     * @param text
     * @return
     */
    @Deprecated
    public static String postTextBody(String url, String text) throws IOException {
        HttpPost method = new HttpPost(url);
        method.setEntity(new StringEntity(text,"utf8"));
        HttpResponse response = httpClient.execute(method);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("StatusCode is not OK:"+statusCode);
        }
        String body = EntityUtils.toString(response.getEntity(),"utf8");
        return body;
    }

    /**
     * Post Form
     * @param url
     * @param params
     * @return
     */
    public static JSONObject postForm(String url, JSONObject params) {
        return postForm(url, params, null);
    }

    /**
     * addCommonHeader is not applied here, so the Content-Type comes from the form entity rather
     * than JSON.
     */
    public static JSONObject postForm(String url, JSONObject params, String authorization) {
        HttpPost method = new HttpPost(url);
        JSONObject jobj = new JSONObject();
        try {
            if (StringUtils.isNotEmpty(authorization)) {
                method.addHeader("Authorization", authorization);
            }

            List<BasicNameValuePair> pairList = new ArrayList<>();
            for (String key : params.keySet()) {
                pairList.add(new BasicNameValuePair(key,params.getString(key)));
            }
            method.setEntity(new UrlEncodedFormEntity(pairList,"utf8"));
            HttpResponse response = httpClient.execute(method);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
                String body = EntityUtils.toString(response.getEntity(),"utf8");
                jobj.put("data", body);
            } else {
                jobj.put(Success_Key, false);
                // On non-200, data holds the StatusLine object, not a body string.
                jobj.put("data", response.getStatusLine());
            }
        } catch (IOException e) {
            Logger.warn("", e);
            jobj.put(Success_Key, false);
            // Returns the connection to the pool after a failure.
            method.releaseConnection();
        }
        return jobj;
    }

    /**
     * Post JSON obj
     * @param url
     * @param params
     * @return
     */
    public static JSONObject postJSON(String url, JSONObject params) {
        return postJSON(url, params, null);
    }

    /**
     * params is sent as a JSON string body. The response body is read and returned even on
     * non-200.
     */
    public static JSONObject postJSON(String url, JSONObject params,String authorization) {
        HttpPost method = new HttpPost(url);
        JSONObject jobj = new JSONObject();
        try {
            if (StringUtils.isNotEmpty(authorization)) {
                method.addHeader("Authorization", authorization);
            }
            addCommonHeader(method);

            method.setEntity(new StringEntity(params.toJSONString(), "utf8"));
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                jobj.put(Success_Key, true);
            } else {
                jobj.put(Success_Key, false);
            }

            String body = EntityUtils.toString(response.getEntity(),"utf8");
            jobj.put("data", body);
        } catch (IOException e) {
            Logger.warn("", e);
            jobj.put(Success_Key, false);
            method.releaseConnection();
        }
        return jobj;
    }

    /**
     * Content-type is added while Accept is replaced, so a second call yields two Content-type
     * headers but one Accept.
     */
    private static void addCommonHeader(HttpUriRequest requestBase) {
        requestBase.addHeader("Content-type", "application/json; charset=utf-8");
        requestBase.setHeader("Accept", "application/json");
    }

    public static void main(String[] args) {
        JSONObject param = new JSONObject();
        JSONObject result = get("http://www.meituan.com/ptapi/poi/getcomment?id=4204742&offset=0&pageSize=10&mode=0&sortType=1",param);
        System.out.println(result);
    }
}
