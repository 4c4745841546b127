/*
 * Performs one HTTP POST for one segment on its own thread and reports the outcome to the
 * dispatcher's handler. sendRequest() returns 0 with a parsed SpeechResponse, a positive error
 * code, or -1 after cancel(). run() then posts message 2 carrying the response, message 3 carrying
 * the code in arg1 and the index in obj, or nothing. The body is either a JSON object or a
 * multipart payload whose first part is the JSON header and whose second part is the audio bytes;
 * both go through parseJson(). cancel() may be called from another thread and works by aborting
 * the post, which makes the blocked call throw.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.cache.SpeechResponse;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.ServerConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestThread extends Thread {

    private SpeechResponse response;
    /**
     * Last text given to parseJson(), kept only for error logs.
     */
    private String responseText = "no response";

    private Integer index;
    private HttpPost httpPost;
    private Handler handler;
    private Context context;
    private boolean aborted;

    public RequestThread(Context context, Integer index, HttpEntity entity, Handler handler) {
        this.context = context;
        this.index = index;
        httpPost = new HttpPost(ServerConfig.SERVER_URL);
        httpPost.setEntity(entity);
        this.handler = handler;
    }

    @Override
    public void run() {
        int err = sendRequest();
        if (err != -1) {
            // A server error inside a valid reply still yields 0 and goes out as message 2, where
            // the dispatcher reports it as a status.
            if (err == 0) {
                SpeechLogger.logI("request success!");
                sendResult(2, response);
            } else {
                SpeechLogger.logE("request failed!");
                sendResultWithArg(3, err, index);
            }
        }
    }

    /**
     * Error codes: 2998 for no status line, 2999 for no content type, 2002 for an unusable body,
     * 2001 for a protocol or I/O failure, and any non-200 HTTP status passed through as is, e.g.
     * 503.
     */
    private int sendRequest() {
        int ret = 2002;

        ProxyHttpClient httpClient = new ProxyHttpClient(context, new ConnectManager(context));
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine == null) {
                SpeechLogger.logE("getStatusLine null");
                ret = 2998;
                return ret;
            }

            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity responseEntity = httpResponse.getEntity();
                Header header = responseEntity.getContentType();
                if (header == null) {
                    SpeechLogger.logE("getContentType null");
                    ret = 2999;
                    return ret;
                } else if (header.getValue().startsWith("application/json")) {
                    String responseData = EntityUtils.toString(responseEntity, "utf-8");
                    response = parseJson(responseData);
                } else { // multipart
                    String boundary = "--BD**TTS++LIB";
                    byte[] responseData = EntityUtils.toByteArray(responseEntity);
                    response = parseMultipart(responseData, boundary);
                }
                if (response == null) {
                    SpeechLogger.logE("get bad response: " + responseText);
                    ret = 2002;
                    return ret;
                } else if (response.errorNumber == 0 && response.audioData == null) {
                    SpeechLogger.logE("get bad response, please check server response");
                    ret = 2002;
                    return ret;
                }
                ret = 0;
            } else {
                ret = statusCode;
            }
        } catch (ClientProtocolException e) {
            ret = 2001;
        } catch (IOException e) { // abort()
            // abort() from cancel() surfaces here as an IOException; the flag tells it apart from
            // a real network failure.
            if (aborted)
                ret = -1;
            else
                ret = 2001;
        } catch (JSONException e) {
            ret = 2002;
            SpeechLogger.logE("get bad response, expect json, get: " + responseText);
        } finally {
            // Runs on every return path above, including the early ones.
            httpClient.close();
        }

        return ret;
    }

    public void cancel() {
        aborted = true;
        httpPost.abort();
    }

    private void sendResult(int msg_what, Object msg_obj) {
        final Message msg = handler.obtainMessage(msg_what, msg_obj);
        handler.sendMessage(msg);
    }

    private void sendResultWithArg(int msg_what, int msg_arg1, Object msg_obj) {
        final Message msg = handler.obtainMessage(msg_what, msg_arg1, 0, msg_obj);
        handler.sendMessage(msg);
    }

    // parse multipart
    private SpeechResponse parseMultipart(byte[] responseData, String boundary) throws JSONException, UnsupportedEncodingException {
        // The layout read here is separator, JSON, separator, audio, separator. The audio ends at
        // the third separator; without one, audioData stays null and sendRequest() turns that into
        // 2002.
        final String separator = "--" + boundary;
        final byte[] separatorData = separator.getBytes("utf-8");
        // find the first separator
        int firstSeparatorMarker = CommonUtility.indexOf(responseData, separatorData, 0);
        if (firstSeparatorMarker < 0) {
            SpeechLogger.logE("firstSeparatorMarker ＝ " + firstSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(responseData));
            SpeechLogger.logE("boundary ＝ " + boundary);
            return null;
        }
        // find the second separator
        int secondSeparatorMarker = CommonUtility.indexOf(responseData, separatorData, firstSeparatorMarker + separatorData.length);
        if (secondSeparatorMarker < 0) {
            SpeechLogger.logE("secondSeparatorMarker ＝ " + secondSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(responseData));
            SpeechLogger.logE("boundary ＝ " + boundary);
            return null;
        }
        byte[] textData = CommonUtility.copyRange(responseData, firstSeparatorMarker + separatorData.length, secondSeparatorMarker);
        String text = new String(textData, "utf-8");
        // A malformed JSON part throws JSONException, which sendRequest() maps to 2002.
        SpeechResponse response = parseJson(text);
        // find the start of audio data
        int audioStartMarker = CommonUtility.indexOf(responseData, separatorData, secondSeparatorMarker + separatorData.length);
        if (audioStartMarker >= 0) {
            response.audioData = CommonUtility.copyRange(responseData, secondSeparatorMarker + separatorData.length, audioStartMarker);
        }

        return response;
    }

    // parse json
    private SpeechResponse parseJson(String jsonResponse) throws JSONException {
        // Stored before parsing so that a parse failure can still log the raw text.
        responseText = jsonResponse;

        SpeechResponse response = new SpeechResponse();
        JSONObject jsonObject = new JSONObject(jsonResponse);
        // On error only err_no and err_msg are read; success also needs sn and idx, while percent
        // falls back to 0.
        if (Integer.valueOf(jsonObject.getString("err_no")) != 0) {
            response.errorNumber = jsonObject.getInt("err_no");
            response.errorMessage = jsonObject.getString("err_msg");
        } else {
            response.errorNumber = jsonObject.getInt("err_no");
            response.serialNumber = jsonObject.getString("sn");
            response.index = jsonObject.getInt("idx");
            response.progress = jsonObject.optInt("percent", 0);
            if (response.progress <= 0) {
                SpeechLogger.logW("server progress may be wrong: 0");
            }
        }
        return response;
    }
}
