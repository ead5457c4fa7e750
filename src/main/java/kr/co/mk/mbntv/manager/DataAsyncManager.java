/*
 * Fetches server data for each RequestType through three tiers (an in-memory map, a copy stored
 * through ContentUtils, and an OkHttp call) and hands the parsed result to a DataAsyncListener.
 * The public request checks the memory map on the caller's thread. CheckLocalDataAsync then reads
 * the stored copy in the background and chooses one of three paths: use it, show it and refresh,
 * or fetch fresh. CustomCallbackHandler receives the network answer and passes either the new body
 * or the stored fallback to ParseAndSaveAsync, which parses, stores, fills the memory map and
 * reports on the main thread. requestSync offers a blocking fetch outside this path.
 */
package kr.co.mk.mbntv.manager;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kr.co.mk.mbntv.data.BaseResponseData;
import kr.co.mk.mbntv.data.ServerData;
import kr.co.mk.mbntv.parser.ParserFactory;
import kr.co.mk.mbntv.utils.CommonUtils;
import kr.co.mk.mbntv.utils.ContentUtils;
import kr.co.mk.mbntv.utils.DateUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class DataAsyncManager {
    //region 변수들
    private static final int EXPIRE_NOT_CHECK = 0;
    /**
     * Stored data stays valid until the calendar date changes, as judged by
     * DateUtils.checkSameDate.
     */
    private static final int EXPIRE_SAME_DAY = -1;
    /**
     * 1000 × 60 × 60 = 3,600,000 ms; any positive value is read as a lifetime in milliseconds.
     */
    private static final int EXPIRE_ONE_HOUR = 1000 * 60 * 60;

    /**
     * One shared client, built lazily by getAsyncHttpClient, serves both the queued and the
     * blocking calls.
     */
    private static OkHttpClient mOkHttpClient;
    /**
     * Written from background threads in ParseAndSaveAsync and read on the caller's thread in
     * request, so it is created only through the synchronized getCacheData, as a
     * ConcurrentHashMap.
     */
    private static Map<RequestType, BaseResponseData> cacheData;
    //endregion

    private DataAsyncManager() {
    }


    //region Async Task 클래스들
    private static class CheckLocalDataAsync extends ThreadTask<Void, ServerData> {
        /**
         * Held weakly so a pending read does not keep the screen alive; get() may yield null by
         * the time the callbacks run.
         */
        private final WeakReference<Activity> mActivity;
        private final RequestType mReqType;
        private final RequestBody mReqParams;
        private final DataAsyncListener mDataAsyncListener;

        CheckLocalDataAsync(Activity context, RequestType reqType, RequestBody reqParams, DataAsyncListener listenerAsync) {
            mActivity = new WeakReference<>(context);
            mReqType = reqType;
            mReqParams = reqParams;
            mDataAsyncListener = listenerAsync;
        }

        @Override
        protected ServerData doInBackground(Void nothing) {
            ServerData serverData = null;
            // Only types with a lifetime keep a stored copy; it is looked up by the constant's
            // name, e.g. VERSION.
            if (mReqType != null && mReqType.expireTime != EXPIRE_NOT_CHECK) {
                serverData = ContentUtils.getSource(mActivity.get(), mReqType.name());
            } else {
                cancel();
            }
            // A null result still reaches onPostExecute as null, because ThreadTask turns a null
            // result into its error path.
            return serverData;
        }

        @Override
        protected void onPostExecute(ServerData existData) {
            // No stored copy: fetch with nothing to fall back on, so a failed call reports null.
            if (existData == null) {
                DataAsyncManager.request(mActivity.get(), mReqType, mReqParams, null, mDataAsyncListener);

            } else if (DataAsyncManager.checkExpire(mReqType, existData.getTime())) {
                // The stored copy has expired. When showBeforeLoad is set the old data is reported
                // first. The network call then runs with the stored copy as fallback, so the
                // listener may be called twice.
                if (mReqType.showBeforeLoad && mDataAsyncListener != null) {
                    BaseResponseData data = DataAsyncManager.parseData(mReqType, existData.getSource());
                    if (data != null) {
                        mDataAsyncListener.onDataResult(data);
                    }
                }
                DataAsyncManager.request(mActivity.get(), mReqType, mReqParams, existData, mDataAsyncListener);
            } else {
                // The stored copy is still fresh: parse it without writing it back, and its stored
                // time becomes the memory entry's save time.
                new ParseAndSaveAsync(mActivity.get(), mReqType, mReqParams, existData, false, mDataAsyncListener).execute();
            }
        }
    }

    /**
     * Parses a ServerData body on the IO thread and optionally writes it to local storage. It
     * records the result in the memory map when the type uses it, then reports the result, or
     * null, to the listener on the main thread.
     */
    private static class ParseAndSaveAsync extends ThreadTask<Void, BaseResponseData> {
        private final WeakReference<Context> mContext;
        private final RequestType mReqType;
        private final ServerData mServerData;
        /**
         * True only for fresh network bodies of types with a lifetime; stored copies being re-read
         * pass false so they are not written back.
         */
        private final boolean mSave;
        private final DataAsyncListener mDataAsyncListener;
        private RequestBody mParams;

        ParseAndSaveAsync(Context context, RequestType reqType, RequestBody params, ServerData serverData, boolean isSave, DataAsyncListener listenerAsync) {
            mContext = new WeakReference<>(context);
            mReqType = reqType;
            mParams = params;
            mServerData = serverData;
            mSave = isSave;
            mDataAsyncListener = listenerAsync;
        }

        @Override
        protected BaseResponseData doInBackground(Void nothing) {
            if (mServerData == null) {
                return null;
            }

            // A body that fails to parse is neither saved nor cached, and the listener then gets
            // null.
            BaseResponseData responseData = DataAsyncManager.parseData(mReqType, mServerData.getSource());
            if (responseData != null) {
                if (mSave) {
                    ContentUtils.insertSource(mContext.get(), mReqType.name(), mServerData.getSource());
                }

                if (mReqType.useCache) {
                    // A zero time is replaced by now, so the memory entry's age starts at this
                    // parse; a stored copy keeps its own time and expires on its original
                    // schedule.
                    responseData.setDataSaveTime(mServerData.getTime() == 0 ? System.currentTimeMillis() : mServerData.getTime());
                    getCacheData().put(mReqType, responseData);
                }
            }
            return responseData;
        }

        @Override
        protected void onPostExecute(BaseResponseData response) {
            if (mDataAsyncListener != null) {
                mDataAsyncListener.onDataResult(response);
            }
        }
    }

    @SuppressWarnings("ALL")
    private static class CustomCallbackHandler implements Callback {
        private final Activity mActivity;
        private final RequestType mReqType;
        private final RequestBody mReqParams;
        private final ServerData mExistData;
        private final boolean mIsSave;
        private final DataAsyncListener mDataAsyncListener;

        CustomCallbackHandler(Activity activity, RequestType requestType, RequestBody params, ServerData serverData, boolean isSave, DataAsyncListener listenerAsync) {
            mActivity = activity;
            mReqType = requestType;
            mReqParams = params;
            mExistData = serverData;
            mIsSave = isSave;
            mDataAsyncListener = listenerAsync;
        }

        @Override
        public void onFailure(Call call, IOException exception) {
            CommonUtils.debug("########## onFailure :: %s", exception.toString());

            if (mExistData == null) {
                if (mDataAsyncListener != null) {
                    // Posted to the UI thread because onFailure runs on an OkHttp thread.
                    mActivity.runOnUiThread(() -> mDataAsyncListener.onDataResult(null));
                }
            } else {
                // With a stored copy, a network failure still reports the older data rather than
                // null.
                new ParseAndSaveAsync(mActivity, mReqType, mReqParams, mExistData, false, mDataAsyncListener).execute();
            }
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Every HTTP status is read as a body to parse. A non-2xx body is saved only if
            // parseData accepts it. If a stored copy exists, a non-2xx or unparsable answer gives
            // way to it, as a failure does.
            byte[] returnByte = response.body().bytes();
            CommonUtils.debug("########## onSuccess [%s] :: %s", response.code(), new String(returnByte, 0, Math.min(returnByte.length, 120)));

            ServerData serverData = new ServerData();
            // new String here decodes with the platform default charset.
            serverData.setSource(new String(returnByte));
            // 데이터 파싱은 데이터 저장 시간을 추가해야 해서 여기서 안함.

            if (mExistData != null && (!response.isSuccessful() || DataAsyncManager.parseData(mReqType, serverData.getSource()) == null)) {
                new ParseAndSaveAsync(mActivity, mReqType, mReqParams, mExistData, false, mDataAsyncListener).execute();
                return;
            }
            // The new body is parsed again inside ParseAndSaveAsync, and saved there only when
            // mIsSave is set.
            new ParseAndSaveAsync(mActivity, mReqType, mReqParams, serverData, mIsSave, mDataAsyncListener).execute();
        }
    }
    //endregion


    //region 주요 Call 함수들
    private static OkHttpClient getAsyncHttpClient() {
        if (mOkHttpClient == null) {
            // Connect, read and write each time out after 10 seconds.
            mOkHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build();
        }
        return mOkHttpClient;
    }
    //endregion


    //region 요청 관련 처리.
    private static synchronized Map<RequestType, BaseResponseData> getCacheData() {
        if (cacheData == null)
            cacheData = new ConcurrentHashMap<>();

        return cacheData;
    }

    /**
     * Shorthand for a non-forced call without parameters, which may be served from memory or from
     * storage.
     */
    public static void request(Activity context, RequestType type, DataAsyncListener listenerAsync) {
        request(context, type, null, false, listenerAsync);
    }

    /**
     * force skips the memory map and storage and always calls the network, with no stored
     * fallback. A memory hit calls the listener synchronously on the caller's thread; the other
     * paths report later.
     */
    public static void request(Activity context, RequestType type, RequestBody param, boolean force, DataAsyncListener listenerAsync) {
        if (force || type.expireTime == EXPIRE_NOT_CHECK) {
            request(context, type, param, null, listenerAsync);
            return;
        }

        if (type.useCache) {
            BaseResponseData cacheResponse = getCacheData().get(type);
            // Example: VERSION saved to memory at 10:00 is served from memory at 10:59, but at
            // 11:00:01 checkExpire returns true and the stored copy is consulted instead.
            if (cacheResponse != null && !checkExpire(type, cacheResponse.getDataSaveTime())) {
                if (listenerAsync != null) {
                    CommonUtils.debug("########## requestCache :: %s", type.name());
                    listenerAsync.onDataResult(cacheResponse);
                }
                return;
            }
        }

        CommonUtils.debug("########## requestLocal :: %s", type.name());
        new CheckLocalDataAsync(context, type, param, listenerAsync).execute();
    }

    /**
     * Sends the HTTP call; serverData is the stored copy to fall back on, or null when there is
     * none. A null type, or a URL that CommonUtils.checkLinkable rejects, reports null at once on
     * the caller's thread.
     */
    private static void request(Activity activity, RequestType requestType, RequestBody paramData, ServerData serverData, DataAsyncListener listenerAsync) {
        if (requestType == null) {
            if (listenerAsync != null)
                listenerAsync.onDataResult(null);
            return;
        }

        boolean isSave = requestType.expireTime != EXPIRE_NOT_CHECK; // 만료 시간이 설정 되어 있다면 로컬 데이터로 저장한다.
        if (CommonUtils.checkLinkable(requestType.linkUrl)) {
            CommonUtils.debug("########## request :: %s", requestType.linkUrl);
            if (paramData != null)
                CommonUtils.debug("########## params :: %s", convertRequestBodyToString(paramData));

            Request.Builder builder = new Request.Builder();
            // With no parameters, every method becomes a plain GET of linkUrl.
            if (paramData == null) {
                builder.url(requestType.linkUrl);
            } else {
                if (requestType.method == Method.POST) {
                    builder.url(requestType.linkUrl);
                    builder.post(paramData);// POST 방식은 Body에 붙이는 방식.
                } else {
                    // The body is written out as text and appended as the query, e.g. a form body
                    // id=7 gives linkUrl?id=7.
                    builder.url(requestType.linkUrl + "?" + convertRequestBodyToString(paramData));// GET 방식은 URL에 붙이는 방식.
                }
            }

            Request request = builder.build();
            getAsyncHttpClient().newCall(request).enqueue(new CustomCallbackHandler(activity, requestType, paramData, serverData, isSave, listenerAsync));

        } else if (listenerAsync != null) {
            listenerAsync.onDataResult(null);
        }
    }
    //endregion


    //region 동기 요청
    public static byte[] requestSync(String urlString) {
        return requestSync(urlString, null);
    }

    /**
     * Blocks the calling thread, so it must not run on the Android main thread. A non-null body
     * turns the call into a POST. Up to two attempts are made; the first body read without an
     * exception is returned whatever its HTTP status, and null means both attempts threw.
     */
    public static byte[] requestSync(String urlString, RequestBody requestBody) {
        CommonUtils.debug("### URL :: %s", urlString);

        Request.Builder builder = new Request.Builder().url(urlString);
        if (requestBody != null) {
            builder.post(requestBody);
            CommonUtils.debug("### Param :: %s", convertRequestBodyToString(requestBody));
        }

        byte[] bytes;
        // 최대 2회까지 시도한다.
        for (int i = 0; i < 2; i++) {
            bytes = null;
            // Each attempt builds a new Request from the same builder; try-with-resources closes
            // the response.
            try (Response response = getAsyncHttpClient().newCall(builder.build()).execute()) {
                bytes = response.body().bytes();
            } catch (Exception e) {
                CommonUtils.debug(e);
            }

            if (bytes != null) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8, so a form body yields its
     * encoded a=1&b=2 text; returns null if writing throws.
     */
    private static String convertRequestBodyToString(RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            return buffer.readUtf8();
        } catch (Exception e) {
            CommonUtils.debug(e);
        }
        return null;
    }
    //endregion

    //region 유틸 함수들
    private static boolean checkExpire(RequestType requestType, long time) {
        // Returns true when the data is too old; a time of 0 means unknown and always counts as
        // expired.
        if (time == 0) {
            return true;
        }

        // -1 cannot serve as a lifetime, so same-day types compare calendar dates instead.
        if (requestType.expireTime == EXPIRE_SAME_DAY) {
            return !DateUtils.checkSameDate(System.currentTimeMillis(), time);
        } else {
            // Example: a one-hour type saved at T is still valid at T+3,600,000 and expired one
            // millisecond later.
            return System.currentTimeMillis() > (time + requestType.expireTime);
        }
    }

    /**
     * Returns null for a null type, a null or blank source, any type without a parser here, or a
     * parser exception, so callers treat null as unusable. Only VERSION has a parser.
     */
    private static BaseResponseData parseData(RequestType requestType, final String source) {
        try {
            if (requestType == null || source == null || source.trim().isEmpty())
                return null;

            if (requestType == RequestType.VERSION) {
                return ParserFactory.getConfigParser().parseVersion(source);
            }
        } catch (Exception e) {
            CommonUtils.debug(e);
        }
        return null;
    }
    //endregion


    public enum Method {
        POST, // RequestBody를 Body에 붙여서 보낸다.
        GET // RequestBody 내용을 URL 파라미터로 붙인다.
    }

    /**
     * Each constant fixes how one endpoint is fetched and kept, and its name() is also the local
     * storage key.
     */
    public enum RequestType {
        /**
         * GET, valid for one hour, stored data shown before the refresh, and kept in the memory
         * map.
         */
        VERSION(Method.GET, EXPIRE_ONE_HOUR, true, true, "https://api.example/app/mobile/version.check");

        private final Method method;
        private final String linkUrl;
        private final long expireTime;
        private final boolean showBeforeLoad;
        private final boolean useCache;

        /**
         * The argument order differs from the field order: expireTime comes second and linkUrl
         * last.
         */
        RequestType(Method method, long expireTime, boolean showBeforeLoad, boolean includeCache, String linkUrl) {
            this.method = method;
            this.expireTime = expireTime;
            this.showBeforeLoad = showBeforeLoad; // 먼저 로컬 데이터를 보여주고 갱신되는지 먼저 보여준다.
            this.useCache = includeCache; // 데이터를 가져왔을 때 별도 메모리에 저장해 두는것 호출 횟수를 줄여야 하는 데이터는 여기에 저장한다.
            this.linkUrl = linkUrl;
        }
    }

    /**
     * Receives the parsed data, or null on any failure. Task results arrive on the main thread,
     * but memory hits and early null answers arrive on the caller's thread.
     */
    public interface DataAsyncListener {
        void onDataResult(BaseResponseData response);
    }
}
