/*
 * Sends form-encoded HTTP POST requests to one host and returns the response body as text. The
 * constructor collects the app version, OS name and release, and hardware name, plus the user
 * agent and scheme from resources. request adds the device values to every call's parameters and
 * sends the user agent as a header. Each call opens a new HTTP client and shuts it down
 * afterwards, so no connection is kept between calls.
 */
package jp.co.obraria.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.conannara.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * WebApiを呼ぶクラス
 *
 */
public class WebApiBase {

    private final String tag = "WebApiBase";

    protected Context context = null;
    private String scheme = null;
    private String userAgent = null;
    private String host = null;
    private StringBuffer responseBuffer = null;
    private String bufferedText = null;
    private String appVersion = null;
    private String osName = null;
    private String osVersion = null;
    private String deviceName = null;
    private String identifyToken = null;
    private Boolean succeeded = false;

    /**
     * The host goes into the URL as an encoded authority unchanged, so it may include a port.
     */
    public WebApiBase(Context context, String host) {
        this.context = context;
        this.host = host;

        // アプリバージョン取得
        PackageManager packageManager = context.getPackageManager();

        try {
            // If the package lookup fails, appVersion stays null and request leaves out the ver
            // parameter.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            this.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // ここから下は定数をとる
        // OS種別を取得
        this.osName = "android";

        // OSバージョンを取得
        this.osVersion = Build.VERSION.RELEASE;

        // デバイス名を取得
        this.deviceName = Build.HARDWARE;

        // ユーザーエージェントを取得
        try {
            // A missing resource leaves userAgent null, so request adds no User-Agent header of
            // its own.
            userAgent = this.context.getResources().getString(R.string.user_agent);
        } catch (Exception ex) {
            userAgent = null;
        }

        // httpまたはhttpsの判定
        try {
            this.scheme = this.context.getResources().getString(R.string.webapi_scheme);
        } catch (Exception ex) {
            // Without the scheme resource, requests use plain http.
            this.scheme = "http";
        }
    }

    /**
     * バッファの内容を文字列として保持する
     */
    private void flushBuffer() {
        // Copies the buffer into bufferedText only when the buffer holds text, so a null or empty
        // buffer keeps the previous text.
        if (this.responseBuffer != null) {
            int length = this.responseBuffer.length();

            if (length > 0) {
                this.bufferedText = this.responseBuffer.toString();
            }
        }
    }

    /**
     * WebAPIへHTTP POSTでリクエストを送る。
     *
     * @param path      パス
     * @param params    リクエストパラメータ
     * @return レスポンス文字列(失敗時はnull)
     */
    public String request(String path, String[] params) {

        // params must not be null. Each entry is split on its first '=', so "a=b=c" gives key "a"
        // and value "b=c"; empty entries and entries with no '=' are dropped.
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        if (params.length > 0) {
            for (String value : params) {
                if (value.length() > 0) {
                    String[] keyValue = value.split("=", 2);
                    if (keyValue.length >= 2) {
                        paramList.add(new BasicNameValuePair(keyValue[0], keyValue[1]));
                    }
                }
            }
        }

        // These four device fields are appended after the caller's parameters on every request,
        // whenever they are known.
        if (this.appVersion != null) {
            paramList.add(new BasicNameValuePair("ver", this.appVersion));
        }
        if (this.osName != null) {
            paramList.add(new BasicNameValuePair("os", this.osName));
        }
        if (this.osVersion != null) {
            paramList.add(new BasicNameValuePair("os_ver", this.osVersion));
        }
        if (this.deviceName != null) {
            paramList.add(new BasicNameValuePair("device", this.deviceName));
        }

        LogUtil.debug(tag, "request_params:" + paramList.toString());

        this.flushBuffer();

        String responseString = null;

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme(scheme);
        urlBuilder.encodedAuthority(this.host);
        urlBuilder.path(path);

        LogUtil.debug(tag, "request url:" + urlBuilder.build().toString());

        HttpPost httpPost = new HttpPost(urlBuilder.build().toString());

        try {
            // The body is all parameters form-encoded as UTF-8.
            HttpEntity httpEntity = new UrlEncodedFormEntity(paramList, "UTF-8");

            httpPost.setEntity(httpEntity);

            // The identification header is sent only when identifyToken is set.
            if (this.identifyToken != null) {
                httpPost.addHeader("X-Cy-Identify", this.identifyToken);
            }
            if (this.userAgent != null) {
                httpPost.addHeader("User-Agent", this.userAgent);
            }

            HttpClient httpClient = new DefaultHttpClient();
            try {
                // execute blocks until the server answers, so request must be called off the UI
                // thread.
                HttpResponse httpResponse = httpClient.execute(httpPost);

                int status = httpResponse.getStatusLine().getStatusCode();
                LogUtil.debug(tag, "webapi status is :" + status);

                // Only status 200 yields a body. Any other status, or any protocol or I/O
                // exception, returns null.
                if (HttpStatus.SC_OK == status) {
                    HttpEntity resEntity = httpResponse.getEntity();

                    responseString = EntityUtils.toString(resEntity, "UTF-8");
                    succeeded = true;

                    LogUtil.debug(tag, "WEBAPI Result: " + responseString);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after both success and failure, releasing this client's connections.
                httpClient.getConnectionManager().shutdown();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return responseString;
    }
}
