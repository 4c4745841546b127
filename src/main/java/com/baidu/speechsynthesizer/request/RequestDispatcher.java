/*
 * Turns one text into a series of numbered segment requests and feeds the results back to an
 * AudioQueue. A HandlerThread owns a Handler that processes three messages. Message 1 starts a
 * RequestThread for the first index that is neither stored nor pending; message 2 hands a parsed
 * response to the queue or reports its server error; message 3 reports a failed request. The queue
 * receives this handler once the looper is ready and sends message 1 whenever it wants more audio,
 * so requests are pulled on demand. pendingIndices and requests are shared with the caller's
 * thread under this object's lock, and callers set the text before calling start().
 */
package com.baidu.speechsynthesizer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.cache.SpeechResponse;
import com.baidu.speechsynthesizer.cache.SynthesisCallback;
import com.baidu.speechsynthesizer.config.SynthesisConfig;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.DeviceUtility;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

//Dispatcher
public class RequestDispatcher {

    /**
     * Created on the dispatcher thread in onLooperPrepared(), so it is null until that thread has
     * started.
     */
    Handler handler;
    /**
     * Indices whose request is in flight; each is removed when its response or error arrives.
     */
    Set<Integer> pendingIndices;
    ArrayList<RequestThread> requests;
    AudioQueue audioQueue;
    SynthesisCallback callback;
    Context context;
    private DispatcherThread dispatcherThread;
    private String text;
    private SynthesisConfig config;

    public RequestDispatcher(Context context, SynthesisConfig config, AudioQueue audioQueue, SynthesisCallback synthesisCallback) {
        this.context = context;
        this.config = config;
        this.audioQueue = audioQueue;
        this.callback = synthesisCallback;
        reset();
    }

    // reset() and cancelAll() run on the caller's thread, and the dispatcher thread's handler
    // changes the same lists, so each holds this object's lock while it uses them.
    @SuppressLint("NewApi")
    public synchronized void reset() {
        text = "";

        if (pendingIndices == null) {
            pendingIndices = new TreeSet<Integer>();
        } else {
            pendingIndices.clear();
        }

        if (requests == null) {
            requests = new ArrayList<RequestThread>();
        } else {
            // Running requests are aborted before they are dropped; a thread aborted mid-request
            // posts no message, so its result never reaches the new session.
            cancelAll();
            requests.clear();
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The first call starts the thread, whose onLooperPrepared() sends the first message 1; later
     * calls reuse the running thread and send message 1 directly.
     */
    public void start() {
        if (dispatcherThread == null) {
            dispatcherThread = new DispatcherThread("RequestDispatcherThread");
            dispatcherThread.start();
        } else {
            handler.sendEmptyMessage(1);

        }
    }

    public synchronized void cancelAll() {
        for (final RequestThread r : requests) {
            r.cancel();
        }
    }

    // build request info
    final HttpEntity buildRequestEntity(int idx, String sessionId) {
        HttpEntity entity = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sn", sessionId));
        params.add(new BasicNameValuePair("idx", String.valueOf(idx)));
        String cod = config.getParams().get("cod");
        String encode = "";
        // cod selects the charset for both the text and the form body: "0" gb18030, "1" big5,
        // anything else utf-8.
        if (cod.equals("0")) {
            encode = "gb18030";
        } else if (cod.equals("1")) {
            encode = "big5";
        } else {
            encode = "utf-8";
        }
        // Only the first request carries the text, device id, version and configured parameters;
        // later ones send just sn and idx.
        if (idx == 1) {
            try {
                params.add(new BasicNameValuePair("tex", URLEncoder.encode(text, encode)));
            } catch (UnsupportedEncodingException e) {
                // A charset failure reports status 1006 and returns null, and the handler then
                // starts no request.
                callback.onStatus(audioQueue, 1006);
                e.printStackTrace();
                return entity;
            }
            params.add(new BasicNameValuePair("ctp", "10"));
            String cuid = DeviceUtility.getCuid(context);
            params.add(new BasicNameValuePair("cuid", cuid));
            params.add(new BasicNameValuePair("ver", "A1.1.3-15081+"));
            params.addAll(buildCommonParams(config.getParams()));
        }

        StringBuffer params_log = new StringBuffer();
        // The parameter string is built only at log level 1 or higher; below that an empty string
        // is logged.
        if (SpeechLogger.getLogLevel() >= 1) {
            for (final NameValuePair pair : params) {
                // the access token is not written to the log
                params_log.append(pair.getName()).append("=")
                        .append("tok".equals(pair.getName()) ? "***" : pair.getValue()).append(",");
            }
        }
        SpeechLogger.logD("request params: " + params_log);

        try {
            entity = new UrlEncodedFormEntity(params, encode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    // common info
    private List<NameValuePair> buildCommonParams(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The token is added only when the config has no pdt entry; every config entry is then
        // copied as a form field, including cod and aue.
        if (!params.containsKey("pdt")) {
            String token = TokenManager.getInstance(context).getToken();
            pairs.add(new BasicNameValuePair("tok", token));
        }
        for (String key : params.keySet()) {
            pairs.add(new BasicNameValuePair(key, params.get(key)));
        }
        return pairs;
    }

    class DispatcherThread extends HandlerThread {

        public DispatcherThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper()) {
                @Override
                @SuppressLint("NewApi")
                public void handleMessage(Message msg) {
                    Integer nextIndex;
                    switch (msg.what) {
                        case 1: // submit new request
                            synchronized (RequestDispatcher.this) {
                                // Pending indices count as taken, so with {1, 2} stored and 3 in
                                // flight the next request is for 4.
                                nextIndex = audioQueue.getFirstMissingIndex(pendingIndices);
                                HttpEntity entity = buildRequestEntity(nextIndex.intValue(), audioQueue.getSessionId());
                                if (entity != null) {
                                    RequestThread r = new RequestThread(context, nextIndex, entity, handler);
                                    r.start();
                                    requests.add(r);
                                    pendingIndices.add(nextIndex);
                                }
                            }
                            break;
                        case 2: // get response
                            SpeechResponse response = (SpeechResponse) msg.obj;
                            // A server error is reported as 4000 plus its number, e.g. err_no 7
                            // gives 4007, and the audio queue is not called.
                            if (response.errorNumber != 0) {
                                callback.onStatus(audioQueue, 4000 + response.errorNumber);
                                SpeechLogger.logD("get response, err_no: " + response.errorNumber + ", error_msg: " + response.errorMessage);
                            } else {
                                synchronized (RequestDispatcher.this) {
                                    // The last segment arrives with a negative index, so its
                                    // absolute value is what was added as pending.
                                    pendingIndices.remove(Math.abs(response.index));
                                }
                                audioQueue.onAudioData(response);
                                SpeechLogger.logD("get response, sn: " + response.serialNumber + ", idx: " + response.index + ", err_no: "
                                        + response.errorNumber + ", progress: " + response.progress);
                            }
                            break;
                        case 3: // return err
                            synchronized (RequestDispatcher.this) {
                                // RequestThread puts the index in obj and its error code in arg1.
                                pendingIndices.remove(msg.obj);
                            }
                            callback.onStatus(audioQueue, msg.arg1);
                            break;
                    }
                }
            };
            // From here on the queue can ask for more segments; the first request is sent at once.
            audioQueue.setHandler(handler);
            handler.sendEmptyMessage(1);
        }
    }
}
