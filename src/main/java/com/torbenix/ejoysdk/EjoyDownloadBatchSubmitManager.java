/*
 * Collects the child downloads of a batch submission, tracks them until they finish, and forwards
 * their progress and results to Lua as grouped, throttled messages. submit_download_list reads a
 * list, either inline or from a file, on a network task thread. It caches each item under three
 * keys (taskId, relative path and cbid), adds its taskId to the set of its multiTaskId and fires
 * one HTTP request per item. Callbacks from onLuaCallback and onAsyncCallResponse are stored per
 * child cbid and drained on a dedicated handler thread, which groups them by submitting cbid and
 * sends one event per group. On a switch to a mobile network while the SDK is passive and stopped,
 * wifi_only batches are stopped here and reported to Lua on the next onResume; init must have run
 * before any callback method posts to the handler.
 */
package com.torbenix.ejoysdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyOnSdkListener;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.ResultInfo;
import com.torbenix.ejoysdk.utils.StringUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量提交下载任务
 * 1.缓存每个下载item相关的数据,可按cbid/路径/taskId查询
 * 2.下载回调和事件按批量提交的cbid分组,定时统一发送给Lua
 * 3.切换到移动网络时,停止网络策略为wifi_only的批量任务,onResume时通知Lua
 */
public class EjoyDownloadBatchSubmitManager implements EjoyOnSdkListener {
    /**
     * Fallback drain delay, used only when the progress controller reports no positive interval.
     */
    private static final int DEFAULT_BATCH_NOTIFY_INTERVAL_MS = 500;

    private static final String NETWORK_STRATEGY_WIFI_ONLY = "wifi_only";
    private static final String BATCH_SUBMIT_EVENT = "BATCH_SUBMIT_EVENT";
    /**
     * Key under which each child request's params carry the batch cbid, so child callbacks can be
     * routed back to their batch group.
     */
    public static String BATCH_SUBMIT_CBID_KEY = "batch_submit_cbid";
    /**
     * Message code for the delayed drain; onHandleSendMsgToLua removes pending ones before
     * rescheduling, so at most one delayed drain is queued.
     */
    private static final int MSG_SEND_BATCH_MSG_TO_LUA = 0x65;

    private static EjoyDownloadBatchSubmitManager sInstance;

    /**
     * Log tag shared by every log call in this class.
     */
    String TAG = EjoyDownloadBatchSubmitManager.class.getSimpleName();
    private HandlerThread mHandlerThread = null;
    /**
     * to lua
     */
    private Handler mThreadHandler = null;

    /**
     * Last observed mobile state; onNetworkStatusChanged acts only when the new state differs, so
     * repeated events for the same kind of network are ignored.
     */
    private boolean mLastIsMobileNetwork = false;

    /**
     *  由于切换网络成非Wifi网络模式的时候暂停的数据
     */
    private ConcurrentHashMap<String,Boolean> mNativeStoppedMultiTaskIds = new ConcurrentHashMap<>();

    /**
     * 网络策略为wifi_only的multiTaskId
     */
    private final ConcurrentHashMap<String,Boolean> mWifiOnlyMultiTaskIds = new ConcurrentHashMap<>();

    /**
     *  key multiTaskId 批量下载唯一id
     *  value 这个multiTaskId底下的所有下载任务taskid
     *  用于批量停止下载
     */
    private final ConcurrentHashMap<String , Set<String>> mMultiTaskIdSetMap = new ConcurrentHashMap<>();
    /**
     * Maps a multiTaskId to the cbid of the submit call that created it; it is set on submit and
     * removed on cancel or on a failed read, and queryMultiTaskId scans it.
     */
    private final ConcurrentHashMap<String, Integer> mMultiTaskIdCbidMap = new ConcurrentHashMap<>();


    /**
     * Private constructor; the single instance comes from getInstance.
     */
    private EjoyDownloadBatchSubmitManager() {
    }

    /**
     * One child download of a batch, as parsed from its list entry; the cache indexes point at
     * these objects.
     */
    public static class RequestItem{
        public int cbid;
        public String dest;
        public String path;

        public String taskId;

        public String multiTaskId;
        /**
         * dest去掉目标父路径后的相对路径
         */
        public String to;

        /**
         * Missing fields default through optInt and optString to 0 and an empty string, so items
         * without a cbid or taskId share those keys in the caches. For dest "root/sub/a.png" with
         * parent "root", replaceFirst yields "/sub/a.png", which is then passed through
         * StringUtil.trimSeparator to form to. replaceFirst reads destParentPath as a regular
         * expression and removes only its first match.
         */
        public static RequestItem parse(JSONObject requestObj, String destParentPath, String multiTaskId) {
            RequestItem item = new RequestItem();
            item.cbid = requestObj.optInt("cbid");
            item.dest = requestObj.optString("dest");
            item.path = requestObj.optString("path");
            item.taskId = requestObj.optString("taskId");
            item.multiTaskId = multiTaskId;
            String to = item.dest.replaceFirst(destParentPath, "");
            item.to = StringUtil.trimSeparator(to);
            return item;
        }
    }

    /**
     * 待批量发送给Lua的事件和异步回调
     */
    private final ConcurrentHashMap<Integer, BatchLuaCallbackAction> mEventActionCache = new ConcurrentHashMap<>();
    /**
     * Final async results keyed by child cbid; a later result for the same cbid replaces the
     * earlier one until the next drain.
     */
    private final ConcurrentHashMap<Integer, BatchLuaCallbackAction> mCallbackActionCache = new ConcurrentHashMap<>();
    /**
     * A multiTaskId is present here only while its submission is in progress; on_submit_cancelled
     * removes it, and the worker loop polls for that removal.
     */
    private final ConcurrentHashMap<String, Boolean> mSubmittingMultiTaskIdState = new ConcurrentHashMap<>();
    /**
     * Incomplete items keyed by taskId; entries leave when a download finishes or its batch is
     * cancelled.
     */
    private final ConcurrentHashMap<String, RequestItem> mInCompleteRequestItemMap = new ConcurrentHashMap<>();   //用于判断是否已经缓存了
    /**
     * Relative path to taskId; a later item with the same path overwrites the earlier mapping.
     */
    private final ConcurrentHashMap<String, String> mInCompleteToPathTaskIdMap = new ConcurrentHashMap<>();  //路径缓存
    /**
     * Child cbid to taskId; onDownloadFinished uses it as the entry point for clean-up.
     */
    private final ConcurrentHashMap<Integer, String> mInCompleteCbidTaskIdMap = new ConcurrentHashMap<>(); //cbid获取已经缓存的request

    /**
     * Time of the last real drain; it is read and written only from the handler thread.
     */
    private long mLastSendMsgTime = 0;

    /**
     * 缓存下载任务的item,by multiTaskId
     */
    private RequestItem cacheIncompleteRequest(JSONObject requestObj, String destParentPath, String multiTaskId) {
        // The same item is put into all three maps so lookups by taskId, path or cbid agree;
        // duplicates of any key silently replace the older entry.
        RequestItem cacheItem = RequestItem.parse(requestObj, destParentPath, multiTaskId);
        mInCompleteRequestItemMap.put(cacheItem.taskId, cacheItem);
        mInCompleteToPathTaskIdMap.put(cacheItem.to, cacheItem.taskId);
        mInCompleteCbidTaskIdMap.put(cacheItem.cbid, cacheItem.taskId);
        return cacheItem;
    }

    /**
     * Lazy singleton using double-checked locking on the class object.
     */
    public static EjoyDownloadBatchSubmitManager getInstance() {
        if (sInstance == null) {
            synchronized (EjoyDownloadBatchSubmitManager.class) {
                if (sInstance == null) {
                    sInstance = new EjoyDownloadBatchSubmitManager();
                }
            }
        }
        return sInstance;
    }

    public String getDownloadingTaskIdByPath(String to) {
        return mInCompleteToPathTaskIdMap.get(to);
    }

    public String getDownloadingTaskIdByCbid(int cbid) {
        return mInCompleteCbidTaskIdMap.get(cbid);
    }

    public RequestItem getRequestItemByTaskId(String taskId) {
        return mInCompleteRequestItemMap.get(taskId);
    }

    // 批量通知Lua的间隔
    private int getNotifyInterval() {
        // Reuses the download progress interval, so batch drains follow the same pacing as single
        // progress updates.
        int interval = FileHttpResponseHandler.ProgressController.getProgressNotifyInterval();
        if (interval > 0) {
            return interval;
        }
        return DEFAULT_BATCH_NOTIFY_INTERVAL_MS;
    }

    private void init() {
        // Guards against starting a second handler thread; after the first call this returns at
        // once.
        if (null != mHandlerThread) {
            return;
        }
        mHandlerThread = new HandlerThread("dl_batch_submit_thread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // Every message on this handler, whatever its code, triggers a drain on the handler
        // thread.
        mThreadHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleSendMsgToLua();
            }
        };
        // Records the current state so the first network change is compared with the real starting
        // network rather than the field default.
        mLastIsMobileNetwork = isMobileNetwork(DeviceInfoUtil.getNetworkType(EjoySDK.getInstance().getAppCtx()));
        LogUtil.d(TAG, "init mLastIsMobileNetwork:"+mLastIsMobileNetwork);
        // Registers this object for network changes and starts the monitor, which lets
        // onNetworkStatusChanged run.
        EjoySDK.getInstance().registerNetworkStatusChanged(this);

        EjoySDK.getInstance().networkMonitorStart();
    }

    private boolean isMobileNetwork(int networkType) {
        // Only the network type codes 2 and 3 count as mobile; every other code is treated as
        // non-mobile.
        return networkType == 2 || networkType == 3;
    }

    /**
     * Removes a finished child from all caches, starting from its cbid; an unknown cbid is
     * ignored.
     */
    private void onDownloadFinished(int cbid) {
        String taskId = mInCompleteCbidTaskIdMap.remove(cbid);
        if (null == taskId) {
            return;
        }
        RequestItem item = mInCompleteRequestItemMap.remove(taskId);
        if (null != item) {
            mInCompleteToPathTaskIdMap.remove(item.to);
            Set<String> set = mMultiTaskIdSetMap.get(item.multiTaskId);
            if (null != set) {
                // The set is shared with the submit worker and the network-stop path, so changes
                // are made under its own lock.
                synchronized(set) {
                    set.remove(taskId);
                    // The set is dropped only when it is empty and its submission has ended; while
                    // the worker is still adding taskIds, early finishers must not remove the set
                    // it is filling.
                    if (set.size() == 0 && !mSubmittingMultiTaskIdState.containsKey(item.multiTaskId)) {
                        LogUtil.d(TAG, "all task finished, clear cache, mid:"+item.multiTaskId);
                        mMultiTaskIdSetMap.remove(item.multiTaskId);
                    }
                }
            }
        } else {
            LogUtil.w(TAG, "onDownloadFinished not find taskId item:"+taskId);
        }
    }

    private void onHandleSendMsgToLua() {
        // Clears any queued delayed drain, because this call either drains now or schedules a
        // fresh one below.
        mThreadHandler.removeMessages(MSG_SEND_BATCH_MSG_TO_LUA);
        // 判断上次回调和这次回调时间间隔,切到lua线程不能太快
        long now = System.currentTimeMillis();
        int interval = getNotifyInterval();
        boolean isPassiveAndNetworkStop = EjoySDK.getInstance().isPassiveMode() && EjoySDK.getInstance().isStopped();
        // Defers when passive and stopped, or when the last drain was at most 100 ms ago and fewer
        // than 20 results are waiting. Example: last drain at t=1000, now t=1080 with 5 results:
        // 80 <= 100 and 5 < 20, so it reschedules after the interval (500 ms by default). At
        // t=1080 with 20 results, it drains at once.
        if (isPassiveAndNetworkStop || (now - mLastSendMsgTime <= 100 && mCallbackActionCache.size() < 20)) {
            mThreadHandler.sendEmptyMessageDelayed(MSG_SEND_BATCH_MSG_TO_LUA, interval);
            return;
        }
        mLastSendMsgTime = now;
        // 按照提交cbid分组
        Map<Integer, List<BatchLuaCallbackAction>> cbidToListMap = new HashMap<>();
        // Results are grouped first and events second, so in each group's list results come before
        // events; order within each cache follows map iteration and is not defined.
        synchronized (mCallbackActionCache) {
            if (!mCallbackActionCache.isEmpty()) {
                Set<Integer> keys = mCallbackActionCache.keySet();
                for (int cb : keys) {
                    BatchLuaCallbackAction action = mCallbackActionCache.get(cb);
                    List<BatchLuaCallbackAction> submitActionList = cbidToListMap.get(action.batchSubmitCbid);
                    if (null == submitActionList) {
                        submitActionList = new ArrayList<>();
                        cbidToListMap.put(action.batchSubmitCbid, submitActionList);
                    }
                    submitActionList.add(action);
                }
                // Clears inside the lock so a result put between the copy and the clear cannot be
                // lost.
                mCallbackActionCache.clear();
            }
        }
        // Events use their own lock, which matches the writers in onLuaCallback and
        // onAsyncCallResponse.
        synchronized (mEventActionCache) {
            if (!mEventActionCache.isEmpty()) {
                Set<Integer> keys = mEventActionCache.keySet();
                for (int cb : keys) {
                    BatchLuaCallbackAction action = mEventActionCache.get(cb);
                    List<BatchLuaCallbackAction> actionList = cbidToListMap.get(action.batchSubmitCbid);
                    if (null == actionList) {
                        actionList = new ArrayList<>();
                        cbidToListMap.put(action.batchSubmitCbid, actionList);
                    }
                    actionList.add(action);
                }
                mEventActionCache.clear();
            }
        }
        LogUtil.d(TAG, "onHandleSendMsgToLua send to lua, passive:"+EjoySDK.getInstance().isPassiveMode()+", isStop:"+EjoySDK.getInstance().isStopped());
        if (!cbidToListMap.isEmpty()) {
            Set<Integer> keys = cbidToListMap.keySet();
            // Sends one BATCH_SUBMIT_EVENT per submit cbid, with the list of {cb_type, cbid, msg}
            // entries and type download_progress_changed.
            for (int batchCbid: keys) {
                List<BatchLuaCallbackAction> actionList = cbidToListMap.get(batchCbid);
                JSONArray ret = new JSONArray();
                for (BatchLuaCallbackAction action: actionList) {
                    JSONObject itemObj = new JSONObject();
                    JsonUtil.putString(itemObj, "cb_type", action.cb_type);
                    JsonUtil.putInt(itemObj, "cbid", action.cbid);
                    JsonUtil.putString(itemObj, "msg", action.msg);
                    ret.put(itemObj);
                }
                JSONObject params = new JSONObject();
                LogUtil.d(TAG, "onHandleSendMsgToLua size:"+ret.length()+", for submit_cbid:"+batchCbid+", size:"+ret.length());
                JsonUtil.putObject(params, "list", ret);
                JsonUtil.putObject(params, "type", "download_progress_changed");
                EjoySDK.getInstance().onLuaCallback(BATCH_SUBMIT_EVENT, batchCbid, params, null);
            }
        }
    }

     /**
      * Drops every pending result and event; drains already posted will then find both caches
      * empty and send nothing.
      */
     public void clearCallbackMsg() {
         LogUtil.d(TAG, "clearCallbackMsg received");
        synchronized (mCallbackActionCache) {
            mCallbackActionCache.clear();
        }
        synchronized (mEventActionCache) {
            mEventActionCache.clear();
        }
     }


    /**
     * 缓存异步回调结果,收集之后统一发送给Lua
     * @param batchSubmitCbid
     * @param cbid
     * @param json
     */
    public void onAsyncCallResponse(int batchSubmitCbid, int cbid, JSONObject json) {
        BatchLuaCallbackAction action;
        synchronized (mCallbackActionCache) {
            // The JSON is stored as a string, so later changes to the passed object are not
            // reflected.
            action = new BatchLuaCallbackAction(batchSubmitCbid, "ASYNC_CALL", cbid, json.toString(), null);
            mCallbackActionCache.put(cbid, action);
        }
        synchronized (mEventActionCache) {
            // Removes any pending progress event for this child so the final result is not
            // followed by a stale progress entry in the same drain.
            mEventActionCache.remove(cbid);
        }
        mThreadHandler.post(new Runnable() {
            public void run() {
                onHandleSendMsgToLua();
            }
        });
        // An async response is the last message for this child, so its caches are cleared right
        // after queueing.
        onDownloadFinished(cbid);
    }

    /**
     * Only clears the child's caches; nothing is queued for Lua, and batchSubmitCbid is not used.
     */
    public void onDownloadCancelled(int batchSubmitCbid, int cbid) {
        onDownloadFinished(cbid);
    }

    public void onLuaCallback(int batchSubmitCbid, String cbType, int cbid, JSONObject params) {
        BatchLuaCallbackAction action;
        // 下载进度走缓存,统一播发
        synchronized (mEventActionCache) {
            action = new BatchLuaCallbackAction(batchSubmitCbid, cbType, cbid, params.toString(), null);
            // Keyed by child cbid, so repeated progress for one child between drains keeps only
            // the latest event.
            mEventActionCache.put(cbid, action);
        }
        mThreadHandler.post(new Runnable() {
            public void run() {
                onHandleSendMsgToLua();
            }
        });
    }

    // 网络切换到移动网络时,停止仅wifi下载的批量任务
    @Override
    public void onNetworkStatusChanged(EjoyNetworkInfo info) {
        int networkType = DeviceInfoUtil.getNetworkType(EjoySDK.getInstance().getAppCtx());
        boolean isMobileNetWork = isMobileNetwork(networkType);
        if (mLastIsMobileNetwork == isMobileNetWork) {
            return;
        }
        LogUtil.d(TAG, "onNetworkStatusChanged:"+networkType+", last is mobile net:"+mLastIsMobileNetwork + ", cur ismobile:"+isMobileNetWork);
        // The state is updated before the mobile check, so a later return to non-mobile is also
        // recorded.
        mLastIsMobileNetwork = isMobileNetWork;
        // Only a non-mobile to mobile transition goes further; a switch back to non-mobile does
        // nothing more.
        if (!isMobileNetWork) {
            return;
        }
        /**移动网络下
         * 1.停止网络策略为wifi_only的下载队列
         * 2.记录被停止的multiTaskId,onResume时通知Lua
         */
        boolean processMobileNetworkChangeInNative = EjoySDK.getInstance().isPassiveMode() && EjoySDK.getInstance().isStopped();
        LogUtil.d(TAG, "onNetworkStatusChanged its mobile network, processMobileNetworkChangeInNative:"+processMobileNetworkChangeInNative);
        // Outside passive and stopped mode this method stops nothing.
        if (processMobileNetworkChangeInNative) {
            Set<String> waitStopMultiTaskIds = mWifiOnlyMultiTaskIds.keySet();
            for (String multiTaskId: waitStopMultiTaskIds) {
                // Removing the set first means on_submit_cancelled and onDownloadFinished no
                // longer find it; the id stays in mWifiOnlyMultiTaskIds, and its item caches are
                // kept.
                Set<String> taskIdSet = mMultiTaskIdSetMap.remove(multiTaskId);      //多任务的大队列
                if (taskIdSet != null && taskIdSet.size() > 0) {
                    synchronized(taskIdSet){
                        // The iterator is handed over while the set's lock is held, so no other
                        // thread changes the set during the stop call.
                        EjoyHttp.batchStopDownloadRequest(multiTaskId, taskIdSet.iterator());//批量停多任务
                    }
                }
                synchronized(mNativeStoppedMultiTaskIds) {
                    // Recorded even when no set was found, so Lua is still told about this batch
                    // on resume.
                    mNativeStoppedMultiTaskIds.put(multiTaskId, true);
                }
            }
        } else {
            LogUtil.d(TAG, "no need process mobile network in native");
        }
    }

     public void onResume() {
         LogUtil.d(TAG, "onResume received");
         synchronized (mNativeStoppedMultiTaskIds) {
             // Each recorded id is reported once, then removed.
             Set<String> multiTaskIds = mNativeStoppedMultiTaskIds.keySet();
             if (multiTaskIds.size() == 0) {
                 LogUtil.d(TAG, "onResume mNativeStoppedMultiTaskIds size is 0");
                 return;
             }
             for (String multiTaskId: multiTaskIds) { //通知Lua被停止的批量任务
                 JSONObject msg = new JSONObject();
                 JSONObject data = new JSONObject();
                 JsonUtil.putObject(data, "stop_reason", "net_strategy_not_satisfied");
                 JsonUtil.putString(data, "multi_task_id", multiTaskId);
                 JsonUtil.putObject(msg, "data", data);
                 JsonUtil.putObject(msg, "state", "stopped");
                 JsonUtil.putObject(msg, "type", "download_state_changed");
                 // The message goes out with cbid 0 and reports state stopped with reason
                 // net_strategy_not_satisfied for each id.
                 EjoySDK.getInstance().onLuaCallback(BATCH_SUBMIT_EVENT, 0, msg, null);
                 LogUtil.d(TAG, "onResume and send back multiTaskId:"+multiTaskId);
                 // Removing while iterating is allowed on a ConcurrentHashMap key set.
                 mNativeStoppedMultiTaskIds.remove(multiTaskId);
             }
         }
     }

    /**
     * 整个批量队列提交取消
     * @param multiTaskId
     */
     public void on_submit_cancelled(String multiTaskId) {
         // Empty ids are ignored, so a batch submitted without multi_task_id cannot be cancelled
         // here.
         if(TextUtils.isEmpty(multiTaskId)){
            return;
         }
        // Removing the submitting flag is what makes the worker's cancellation checks fail and
        // stop the loop; this method does not stop any running download.
        mSubmittingMultiTaskIdState.remove(multiTaskId);
         mMultiTaskIdCbidMap.remove(multiTaskId);
         LogUtil.d(TAG, "on_submit_cancelled: multiTaskId:"+multiTaskId);
         if(!TextUtils.isEmpty(multiTaskId)){               //删除大队列
             Set<String> taskIdSet = mMultiTaskIdSetMap.remove(multiTaskId);
             synchronized(mWifiOnlyMultiTaskIds) {
                 mWifiOnlyMultiTaskIds.remove(multiTaskId);
             }
             if(taskIdSet != null){
                 // Cleans the three item caches for every taskId still in the set; finished
                 // children were already removed by onDownloadFinished.
                 synchronized (taskIdSet){          //删除map里存的每个子任务
                     for(String taskId : taskIdSet){
                         RequestItem item = mInCompleteRequestItemMap.remove(taskId);
                         if (item != null) {     //已完成的子任务已被移除
                             mInCompleteToPathTaskIdMap.remove(item.to);
                             mInCompleteCbidTaskIdMap.remove(item.cbid);
                         }
                     }
                 }
             }
         }
     }



     /**
      * Linear scan over multiTaskId to cbid pairs; returns the first match or null when no
      * submission has this cbid.
      */
     public String queryMultiTaskId(int cbid){        //根据cbid查multiTaskId
         String multiTaskId=null;
         Set<String> sets = mMultiTaskIdCbidMap.keySet();
         for(String key :sets){
             if(mMultiTaskIdCbidMap.get(key) == cbid)   return key;
         }
         return multiTaskId;
     }

    /**
     * 批量提交下载列表
     * @param cbid
     * @param data
     * opts: {
     *      "multi_task_id": "",
     *      "network_strategy": "",    //wifi_only
     *    }
     */
     public void submit_download_list(final int cbid, final JSONObject data) {   //data: list或file, opts, file_ext
        // Starts the handler thread and network monitoring on the first submit; later calls return
        // at once.
        init();
        JSONObject opts = data.optJSONObject("opts");
        if (opts == null) {
            opts = new JSONObject();
        }
        // An absent multi_task_id becomes an empty string through optString.
        final String multiTaskId = opts.optString("multi_task_id");
        // Marked before posting the task, so a cancel that arrives before the worker starts is
        // seen by the first check.
        mSubmittingMultiTaskIdState.put(multiTaskId, true);
         mMultiTaskIdCbidMap.put(multiTaskId,cbid);
        final JSONObject finalOpts = opts;
        TaskPool.postNetworkTaskHigh(new Runnable() {       //网络任务线程
            @Override
            public void run() {
                // First cancellation check: a cancel before the worker ran returns error 7011001
                // without reading the list.
                if (!mSubmittingMultiTaskIdState.containsKey(multiTaskId) || !mSubmittingMultiTaskIdState.get(multiTaskId)) {
                    LogUtil.d(TAG, "submit_download_list cancelled1:"+cbid);
                    JSONObject errObj = new JSONObject();
                    JsonUtil.putObject(errObj, "ret", false);
                    JsonUtil.putInt(errObj, "code", 7011001);
                    JsonUtil.putString(errObj, "msg", "submit cancelled");
                    LuaCall.onAsyncCallResponse(cbid, errObj, null);
                    return;
                }
                JSONArray list = data.optJSONArray("list");   //获取列表
                if (list == null) {
                    // Without an inline list, file names a file whose content is read as the JSON
                    // array.
                    String fileName = data.optString("file");
                    ResultInfo result = FileUtil.readFileContent(fileName);
                    if (!result.isSucc()) {
                        LogUtil.e(TAG, "submit_download_list failed, content is empty:"+fileName);
                        JSONObject errObj = new JSONObject();
                        JsonUtil.putObject(errObj, "ret", false);
                        // The failure code and message come from the ResultInfo of the read.
                        JsonUtil.putInt(errObj, "code", result.code);
                        JsonUtil.putString(errObj, "msg", result.msg);
                        LuaCall.onAsyncCallResponse(cbid, errObj, null);
                        mMultiTaskIdCbidMap.remove(multiTaskId);
                        mSubmittingMultiTaskIdState.remove(multiTaskId);
                        return;
                    } else {
                        // The list file is deleted after a successful read, so it can be consumed
                        // only once.
                        FileUtil.removeFile(new File(fileName));
                        list = JsonUtil.toJSONArray((String)result.extObj);
                    }
                }
                // Reached when the file content does not parse into a JSON array.
                if (list == null) {
                    LogUtil.e(TAG, "submit_download_list failed, list is empty");
                    JSONObject errObj = new JSONObject();
                    JsonUtil.putObject(errObj, "ret", false);
                    JsonUtil.putInt(errObj, "code", 7016008);
                    JsonUtil.putObject(errObj, "msg", "list is empty");
                    mMultiTaskIdCbidMap.remove(multiTaskId);
                    mSubmittingMultiTaskIdState.remove(multiTaskId);
                    LuaCall.onAsyncCallResponse(cbid, errObj, null);
                    return;
                }
                // Missing file_ext leaves the base URL and parent path empty.
                String networkStrategy = finalOpts.optString("network_strategy");
                JSONObject extData = data.optJSONObject("file_ext");       //lua层传入
                String serverUrl = "";
                String parentPath = "";
                if (null != extData) {
                    serverUrl = extData.optString("base_url");
                    parentPath = extData.optString("dest_parent_path");
                }
                long beginTime = System.currentTimeMillis();
                int count = list.length();
                RequestItem item = null;
                final Set<String> taskIdSet = new HashSet<>();
                // Registered before the loop so a network stop or a cancel can reach tasks that
                // are already submitted.
                mMultiTaskIdSetMap.put(multiTaskId, taskIdSet);     //mMultiTaskIdSetMap是用来存储每组的task信息的
                for (int i = 0; i < count; i++) {
                    // 判断取消提交
                    if (!mSubmittingMultiTaskIdState.containsKey(multiTaskId) || !mSubmittingMultiTaskIdState.get(multiTaskId)) {
                        LogUtil.d(TAG, "submit_download_list cancelled2:"+cbid);
                        JSONObject errObj = new JSONObject();
                        JsonUtil.putObject(errObj, "ret", false);
                        JsonUtil.putInt(errObj, "code", 7011001);
                        JsonUtil.putString(errObj, "msg", "submit cancelled");
                        LuaCall.onAsyncCallResponse(cbid, errObj, null);
                        return;
                    }
                    JSONObject object = list.optJSONObject(i);
                    int childCbid = object.optInt("cbid");
                    String encodePath = object.optString("encode_path");
                    // Each child URL is the base URL joined with the item's encode_path.
                    String url = StringUtil.joinPath(serverUrl, encodePath);
                    JSONObject params = new JSONObject();
                    JsonUtil.putString(params, "url", url);
                    // The batch cbid travels with each child request under batch_submit_cbid.
                    JsonUtil.putObject(params, BATCH_SUBMIT_CBID_KEY, cbid);            //BATCH_SUBMIT_CBID_KEY => "batch_submit_cbid"     ==>  cbid设置为批量的cbid
                    JSONObject opt = new JSONObject();
                    // 拷贝opts中的字段和具体子item中的字段,子item中的key会覆盖
                    Iterator<String> optsKeys = finalOpts.keys();
                    while (optsKeys.hasNext()) {
                        String key = optsKeys.next();
                        JsonUtil.putObject(opt, key, finalOpts.opt(key));
                    }
                    Iterator<String> itemKeys = object.keys();
                    while (itemKeys.hasNext()) {
                        String key = itemKeys.next();
                        JsonUtil.putObject(opt, key, object.opt(key));
                    }
                    JsonUtil.putObject(opt, "use_independent_pool", true);
                    JsonUtil.putJSONObject(params, "params", opt);

                    // The item is cached before its request is fired, so lookups by path or cbid
                    // work while it downloads.
                    item = cacheIncompleteRequest(object,  parentPath, multiTaskId);       //缓存请求信息

                    // 下载taskId增加到multiTaskId map中,用于批量停止下载
                    synchronized(taskIdSet) {
                        taskIdSet.add(item.taskId);
                    }

                    // 提交子下载请求
                    EjoyHttp.request(HttpRequestMethod.GET, childCbid, params, null);
                }
                // The strategy is recorded only after every item is submitted, so a network switch
                // during submission does not stop this batch.
                updateMultiTaskIdStrategy(multiTaskId, networkStrategy);
                // Ends the submitting state, which lets onDownloadFinished drop the set once it
                // empties.
                mSubmittingMultiTaskIdState.remove(multiTaskId);
                long endTime = System.currentTimeMillis();
                LogUtil.d(TAG, "submit_download_list complete size>:"+count+", cost:"+(endTime-beginTime));
                JSONObject retObj = new JSONObject();
                JsonUtil.putObject(retObj, "ret", true);
                LuaCall.onAsyncCallResponse(cbid, retObj, null);
            }
        });
    }


     /**
      * A wifi_only strategy adds the id; any other strategy removes it, so resubmitting an id with
      * another strategy clears its wifi-only mark.
      */
     public void updateMultiTaskIdStrategy(String multiTaskId, String strategy) {
        if (NETWORK_STRATEGY_WIFI_ONLY.equals(strategy)) {      //wifiOnly
            synchronized (mWifiOnlyMultiTaskIds) {
                if (!mWifiOnlyMultiTaskIds.containsKey(multiTaskId)) {
                    LogUtil.d(TAG, "cache wifionly multitask id:"+multiTaskId);
                    mWifiOnlyMultiTaskIds.put(multiTaskId, true);
                }
            }
        } else {
            LogUtil.d(TAG, "not wifionly skip multitask id:"+multiTaskId+", networkStrategy:"+strategy);
            synchronized (mWifiOnlyMultiTaskIds) {
                mWifiOnlyMultiTaskIds.remove(multiTaskId);
            }
        }
     }

    /**
     * Adds the submit cbid to a Lua callback so the drain can group callbacks by batch.
     */
    private static class BatchLuaCallbackAction extends EjoySDK.LuaCallbackAction {
        public int batchSubmitCbid;

        public BatchLuaCallbackAction(int batchSubmitCbid, String cbType, int cbid, String msg, byte[] data) {
            super(cbType, cbid, msg, data);
            this.batchSubmitCbid = batchSubmitCbid;
        }
    }
}
