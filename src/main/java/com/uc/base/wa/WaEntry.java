/*
 * Routes analytics records to a per-category cache and drives upload and flush work for the whole
 * wa system. Each public entry point resolves a category id through getCache, which finds or
 * creates that id's cache under a lock and refreshes its config for the given item. The record
 * then goes to the cache's putData, pushTime/pullTime or uploadData. init must set the adapter and
 * app name first, and the static initializer and getCache both call makeSureInit. handleMsg runs
 * lifecycle work: throttled uploads of stored directories, a user callback at most once per day,
 * and cache flushes. An instance from create or createEv keeps one cache and config, so its stat
 * calls skip the lookup.
 */
package com.uc.base.wa;

import android.os.Looper;

import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.adapter.WaAdapterInterface;
import com.uc.base.wa.cache.WaBody;
import com.uc.base.wa.cache.WaCache;
import com.uc.base.wa.cache.WaCacheConfig;
import com.uc.base.wa.cache.WaCacheCreater;
import com.uc.base.wa.cache.WaCacheInterface;
import com.uc.base.wa.cache.WaCacheItemInterface;
import com.uc.base.wa.cache.WaOperStrategyInterface;
import com.uc.base.wa.cache.WaSystemDataHelper;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.config.WaConfigItem;
import com.uc.base.wa.model.WaModel;
import com.uc.base.wa.net.WaNet;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Wa system's entry.
 */
public class WaEntry {

    /**
     * Codes accepted by handleMsg; any other value matches no case and handleMsg returns true
     * without doing anything.
     */
    public static final int MSG_UPLOAD_FILE    = 1;
    public static final int MSG_UPLOAD_UC_INFO = 2;
    public static final int MSG_PAUSED         = 3;
    public static final int MSG_EXITED         = 4;
    public static final int MSG_CRASHED        = 5;



    // global config type
    /**
     * 全局禁用部分wa业务的id
     */
    public static final int CFG_TYPE_DISABLE_ID = 1;

    /**
     * Codes passed as errCode to the WaNet upload callback in handleMsg; only E_SUCCESS moves the
     * uploaded file, and every other value is recorded as the "sv_upfail" value.
     */
    public static class WaErrorCode {
        public static final int E_SUCCESS                = 0;
        public static final int E_FAIL                   = 1;
        public static final int E_FAIL_NETWORK_CHANGED   = 2;
        public static final int E_FAIL_NETWORK_FAIL      = 3;
        public static final int E_FAIL_RESPONSE_FAIL     = 4;
        public static final int E_FAIL_VNO_NULL          = 5;
        public static final int E_FAIL_DATA_NULL         = 6;
        public static final int E_FAIL_RESPONSE_NULL     = 7;
    }

    /**
     * 上传UCInfo最短间隔时间
     */
    private static final long DAY_TIME = 86400000L;

    /**
     * Zero means the UC info callback has not run yet, so the first MSG_UPLOAD_UC_INFO always runs
     * it.
     */
    private static long gLastUploadUcInfoTime = 0;
    private static Runnable gRunnable;

    static {
        // init adapter class
        WaAdapterHelper.makeSureInit();
    }

    /**
     * Must run before any record is stored. The last upload time is set back so that it plus one
     * interval equals now plus the startup delay. Example: with an interval of 3600000 and a delay
     * of 60000, the stored time is 3540000 ms in the past, so a full interval from it ends one
     * minute after startup.
     */
    public static void init(WaAdapterInterface adapterImpl, String appName) {
        WaConfig.setAdapter(adapterImpl);
        WaConfig.setAppName(appName);

        // init upload time
        WaNet.initLastUploadedTime(System.currentTimeMillis() - WaConfig.getUploadTimeInterval() + WaConfig.getUploadStartupDelayTime());
    }

    /**
     * 注册分类id
     *
     * @param id
     */
    public static void initPutCategorieId(String id) {
        // A null config is passed on to WaConfig for this id.
        WaConfig.putCategorieId(id, null);
    }

    /**
     * 注册分类id
     * <p>
     *
     * @param id
     * @param config
     */
    public static void initPutCategorieId(String id, WaConfig config) {
        WaConfig.putCategorieId(id, config);
    }

    /**
     * 全局强制自定义wa信息的head和body信息的采集策略
     *
     * @param head 自定义头部的key
     * @param body 自定义body中的key
     */
    public static void initSetGlobalAutoCfg(String[] head, String[] body) {

        // Forces these head and body keys for every item, whatever each item's own strategy says.
        WaConfigItem.setForceCfg(head, body);
    }

    /**
     * 设置上传ucinfo数据的回调函数
     *
     * @param run
     */
    public static void initSetUploadUcInfo(Runnable run) {
        // Stored, not run; handleMsg(MSG_UPLOAD_UC_INFO) runs it at most once per DAY_TIME.
        gRunnable = run;
    }

    /**
     * 设置 系统数据impl。
     */
    public static void initSetSystemDataImpl(WaSystemDataInterface impl) {
        WaSystemDataHelper.getInstance().setWaSystemDataImpl(impl);
    }

    /**
     * 采集数据并入缓存队列
     * <p>
     *
     * @param id
     * @param waItem 生成公共自定义头部和wa头统配
     */
    public static void stat(String id, WaItemInterface waItem, WaBodyBuilder waBodyBuilder, String... statKey) {
        // A null item is dropped silently, and no cache is created for the id.
        if (waItem == null) {
            return;
        }
        // Refreshes the id's cache config for this item on every call before the data is stored.
        CacheStruct cs = getCache(id, waItem);

        WaBody body = null;
        if (waBodyBuilder != null) {
            body = waBodyBuilder.getWaBodyInstance();
        }
        // A null body means only the item's own protocol data and the stat keys are recorded.
        cs.cache.putData(waItem, cs.config, body, statKey);
    }

    /**
     * 采集数据并入缓存队列
     * <p>
     *
     * @param id
     * @param waItem 生成公共自定义头部和wa头统配
     */
    public static void stat(String id, WaItemInterface waItem, String... statKey) {
        stat(id, waItem, null, statKey);
    }

    /**
     * 开始时间计时器
     * <p>
     *
     * @param id
     * @param key
     */
    public static void timeBegin(String id, String key) {
        // No item is given, so the config update in getCache receives null.
        CacheStruct cs = getCache(id, null);
        cs.cache.pushTime(key);
    }

    /**
     * 结束时间计时器
     * <p>
     *
     * @param id
     * @param key
     *
     * @return 时间差
     */
    public static long timeEnd(String id, String key) {
        CacheStruct cs = getCache(id, null);
        // Pairs with timeBegin on the same id and key, and returns whatever difference the cache
        // computes.
        return cs.cache.pullTime(key);
    }

    /**
     * 记录事件
     * <p>
     *
     * @param id
     * @param body
     */
    public static void statEv(String id, WaBodyBuilder body) {
        statEv(id, body, null);
    }

    /**
     * 记录事件
     * <p>
     *
     * @param id
     * @param statKey
     */
    public static void statEv(String id, String... statKey) {
        statEv(id, null, statKey);
    }

    /**
     * 记录事件
     * <p>
     *
     * @param id
     * @param body
     * @param statKey
     */
    public static void statEv(String id, WaBodyBuilder body, String... statKey) {
        // All public statEv overloads record TYPE_USER events; the system type can only reach the
        // private overload.
        statEv(id, WaEvent.TYPE_USER, body, statKey);
    }

    private static void statEv(String id, int type, WaBodyBuilder body, String... statKey) {
        WaBody waBody = null;
        if (body != null) {
            waBody = body.getWaBodyInstance();
        }
        // Returns the shared singleton for the type, so every event of one type uses the same item
        // object.
        WaItemInterface item = WaEvent.createWaItem(type);
        CacheStruct cs = getCache(id, item);
        cs.cache.putData(item, cs.config, waBody, statKey);
    }

    /**
     * 记录event pv事件
     * <p>
     *
     * @param id
     * @param statKey
     */
    public static void statEpv(String id, String statKey) {
        // Each call adds 1 under statKey, so three calls with "click" sum to 3 in the cache. A
        // null statKey leaves the builder empty because buildSum ignores null keys.
        WaBodyBuilder builder = WaBodyBuilder.newInstance().buildSum(statKey, 1);
        // The null passed here becomes a null statKey array, not an array holding null.
        statEv(id, builder, null);
    }


    /**
     * 记录页面pv事件
     *
     * @param id
     * @param builder
     * @param statKey
     */
    public static void statPv(String id, WaBodyBuilder builder, String... statKey) {
        WaBody waBody = null;
        if (builder != null) {
            waBody = builder.getWaBodyInstance();
        }
        // Unlike events, each page view gets a new item from WaState.
        WaItemInterface item = WaState.createWaItem();
        CacheStruct cs = getCache(id, item);
        cs.cache.putData(item, cs.config, waBody, statKey);
    }

    /**
     * Called once with the result of a forced upload; blockUpload relies on that call to stop
     * waiting.
     */
    public interface WaUploadCallback {
        void onUploaded(boolean uploadRet);
    }

    /**
     * 强制上传所有wa信息
     */
    public static void upload(String id, WaItemInterface item, WaBody body, String... statKey) {

        // async
        WaUploadCallback wuc = new WaUploadCallback() {
            // Empty callback: upload does not wait and ignores the result.
            @Override
            public void onUploaded(boolean ret) {
            }
        };

        doUpload(id, wuc, item, body, statKey);
    }

    /**
     * 强制上传所有wa信息(阻塞)
     */
    public static void blockUpload(String id, WaItemInterface item, WaBody body, String... statKey) {

        // On the wa looper's own thread the wait below would block that looper. The case is
        // reported through assertFail, and what follows depends on the adapter.
        if (WaThreadHelper.getWaLooper() == Looper.myLooper()) {
            WaAdapterHelper.getInstance().assertFail("dead lock");
        }

        // Starts with zero permits, so acquire blocks until onUploaded releases one. If the
        // callback runs first, the permit is kept and acquire returns at once.
        final Semaphore sem = new Semaphore(0);
        // sync
        WaUploadCallback wuc = new WaUploadCallback() {
            @Override
            public void onUploaded(boolean ret) {
                sem.release();
            }
        };

        doUpload(id, wuc, item, body, statKey);
        // Interrupts do not end this wait; only the callback's release does.
        sem.acquireUninterruptibly();
    }

    private static void doUpload(String id, WaUploadCallback wuc, WaItemInterface item, WaBody body, String... statKey) {
        // A null item reports false at once, so blockUpload gets its release and does not block.
        if (item == null) {
            wuc.onUploaded(false);
            return;
        }

        CacheStruct cs = getCache(id, item);
        cs.cache.uploadData(item, wuc, cs.config, body, statKey);
    }

    /**
     * 注册监听器
     * <p>
     *
     * @param id
     * @param listener
     */
    public static void registerListener(String id, WaListenerInterface listener) {
        // A null listener is ignored and nothing is registered for the id.
        if (listener == null) {
            return;
        }
        WaNet.registerListener(id, listener);
    }

    /**
     * 反注册监听器
     *
     * @param id
     */
    public static void unRegisterListener(String id) {
        WaNet.unRegisterListener(id);
    }


    /**
     * 创建一个打点方法。
     *
     * @param id
     * @param waItem 生成公共自定义头部和wa头统配
     */
    public static WaEntry create(String id, WaItemInterface waItem) {
        // Null id or item gives null, so callers must check the result before calling stat.
        if (id == null || waItem == null) {
            return null;
        }

        // The config is read once here, and later instance stat calls reuse this snapshot.
        CacheStruct cs = getCache(id, waItem);

        return new WaEntry(id, cs, waItem);
    }

    /**
     * 创建事件打点接口
     *
     * @param id
     * @param type
     */
    public static WaEntry createEv(String id, int type) {

        if (id == null) {
            return null;
        }

        // An unknown type gives a null item, which is passed to getCache and kept in the new
        // entry.
        WaEntry.WaItemInterface item = WaEvent.createWaItem(type);

        CacheStruct cs = getCache(id, item);

        return new WaEntry(id, cs, item);
    }

    /**
     * 采集数据并入缓存队列
     * <p>
     *
     * @param body
     */
    public void stat(WaBodyBuilder body) {
        stat(body, null);
    }

    /**
     * 采集数据并入缓存队列
     * <p>
     *
     * @param statKey
     */
    public void stat(String... statKey) {
        stat(null, statKey);
    }

    /**
     * 采集数据并入缓存队列
     * <p>
     *
     * @param body
     * @param statKey
     */
    public void stat(WaBodyBuilder body, String... statKey) {
        WaBody waBody = null;
        if (body != null) {
            waBody = body.getWaBodyInstance();
        }
        // Uses the cache and config captured by create or createEv, with no new getCache lookup.
        mCacheStruct.cache.putData(mWaItem, mCacheStruct.config, waBody, statKey);
    }


    public interface IWaIniter {
        void onInit();
    }

    public interface ConfigIniter {
        boolean init(String wa_id, WaConfig waConfig);
    }

    /**
     * Joins the cache item contract with the strategy contract so one object can supply both
     * protocol data and head/body strategies.
     */
    public interface WaItemInterface extends WaCacheItemInterface, WaOperStrategyInterface {

    }

    /**
     * 系统数据：头部与body的系统key及其采集线程
     */
    public interface WaSystemDataInterface extends WaOperStrategyInterface {
        /**
         * Returns the system value for a head or body key.
         */
        String getSystemData(String key);
    }

    /**
     * 更新配置
     *
     * @param type
     */
    public static boolean updateConfig(int type, String cfg) {

        // Unknown types leave ret true, so only a failed parse reports false.
        boolean ret = true;
        switch (type) {
            case CFG_TYPE_DISABLE_ID: {
                try {
                    // The config is a list separated by backquotes: "a`b`c" becomes {"a","b","c"}.
                    // A null cfg throws inside the try, so assertFail is called and the method
                    // returns false.
                    String[] split = cfg.split("`");
                    HashSet<String> set = new HashSet<String>(split.length);
                    for (String str : split) {
                        set.add(str);
                    }
                    // The same set object is given to both WaConfig and WaCache.
                    WaConfig.setDisableWaCategoryIds(set);
                    WaCache.setDisableWaCategoryIds(set);
                } catch (Exception e) {
                    e.printStackTrace();
                    WaAdapterHelper.getInstance().assertFail(e.toString());
                    ret = false;
                }
            }
            break;

        }

        return ret;
    }

    /**
     * 系统处理函数
     *
     * @param what
     *
     * @return 是否处理成功
     */
    public static boolean handleMsg(int what) {
        // Makes sure the adapter is ready even if no record was stored before this message.
        WaAdapterHelper.makeSureInit();

        boolean result = true;
        switch (what) {
            case MSG_UPLOAD_FILE: {
                // 上传wa信息

                // 时间检查
                long uploadTime = WaAdapterHelper.getInstance().getWaUploadedTime();
                // A stored time of zero or less counts as no earlier upload. A non-positive gap,
                // such as a clock set back, does not block either. Example: with an interval of
                // 3600000 and a last upload 600000 ms ago, the method returns true and uploads
                // nothing.
                if (uploadTime > 0) {
                    long timeSpace = System.currentTimeMillis() - uploadTime;
                    if (timeSpace > 0 && timeSpace < WaConfig.getUploadTimeInterval()) {
                        return result;
                    }
                }

                // force (level 1 is the forced directory)
                String forcedPath = WaModel.genDirsPath(WaConfig.LEVEL_FORCE);
                // levels
                ArrayList<String> pathList = new ArrayList<String>();
                // Every other level's directory is collected in WaConfig.LEVELS order.
                for (int level : WaConfig.LEVELS) {
                    if (level == WaConfig.LEVEL_FORCE) {
                        continue;
                    }
                    String path = WaModel.genDirsPath(level);
                    pathList.add(path);
                }

                // result is what WaNet.upload returns when the upload starts; the callback reports
                // the outcome later. After either branch the callback calls checkAndClearFile and
                // records the current time as the upload time, so a failed attempt also waits a
                // full interval before the next one.
                result = WaNet.upload(forcedPath, pathList, new WaNet.WaNetUploadCallback<File>() {
                    @Override
                    public void onUploadFinished(int errCode, int uploadedSize, File forceFile) {

                        // On success, the upload and its size are recorded as a "forced" event
                        // before the file is moved.
                        if (errCode == WaErrorCode.E_SUCCESS) {
                            // success
                            // upload stat info
                            WaEntry.statEv("forced", WaBodyBuilder.newInstance().build("sv_upfail", String.valueOf(WaErrorCode.E_SUCCESS)).build("sv_upsize", String.valueOf(uploadedSize)));

                            // move file to upload directory
                            String myUploadedDir = WaConfig.getUploadedPath();
                            // Creates the uploaded directory so the rename has a target. The
                            // rename's boolean result is ignored.
                            new File(myUploadedDir).mkdirs();
                            // The moved file is named by the current time in milliseconds.
                            forceFile.renameTo(new File(myUploadedDir + "/" + System.currentTimeMillis()));

                            // clear directory
                            File uploadCacheDir = new File(myUploadedDir);
                            // listFiles returns null if the directory cannot be read, which the
                            // check below guards.
                            File[] files = uploadCacheDir.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    // Runs for every file in the uploaded directory, including the
                                    // one just moved there.
                                    WaModel.clearUploadedFile(file);
                                }
                            }
                        } else {
                            // upload fail
                            WaEntry.statEv("forced", WaBodyBuilder.newInstance().build("sv_upfail", String.valueOf(errCode)));
                        }

                        // check and clear dir
                        WaModel.checkAndClearFile();

                        // set uploaded time
                        WaAdapterHelper.getInstance().setWaUploadedTime(System.currentTimeMillis());
                    }
                });
            }
            break;
            case MSG_UPLOAD_UC_INFO: {
                // Without a callback nothing runs, and the last-run time stays unchanged.
                if (gRunnable == null) {
                    return result;
                }

                long curTime = System.currentTimeMillis();
                // Example: if the callback last ran at T, a message at T+86400001 runs it again
                // but one at T+86400000 does not. The time is saved before run, so a call that
                // throws still counts as the day's run.
                if (gLastUploadUcInfoTime == 0 || curTime - gLastUploadUcInfoTime > DAY_TIME) {
                    gLastUploadUcInfoTime = curTime;
                    gRunnable.run();
                }
            }
            break;
            case MSG_PAUSED: {
                // Flushes cached records when the app pauses.
                WaCache.flush();
            }
            break;
            case MSG_EXITED: {
                long waConsumeTime = WaThreadHelper.getWaConsumeTime();
                // Wa thread time over 10000 ms is recorded as an event before the flush, so it is
                // written out with the rest.
                if (waConsumeTime > 10000) {
                    statEv("forced", WaBodyBuilder.newInstance().build("sv_thread_time", String.valueOf(WaThreadHelper.getWaConsumeTime())));
                }
                WaCache.flush();
            }
            break;
            case MSG_CRASHED: {
                // Same as on exit: a long wa thread time is recorded, then the cache is flushed.
                long waConsumeTime = WaThreadHelper.getWaConsumeTime();
                if (waConsumeTime > 10000) {
                    statEv("forced", WaBodyBuilder.newInstance().build("sv_thread_time", String.valueOf(WaThreadHelper.getWaConsumeTime())));
                }
                WaCache.flush();
            }
            break;
        }

        return result;
    }

    /**
     * WaNet calls onInvoked with one of the INVOKED_TYPE codes and the wa id the listener was
     * registered under.
     */
    public interface WaListenerInterface {
        /**
         * 上传中
         */
        int INVOKED_TYPE_UPLOADING = 1;

        /**
         * 上传完成
         */
        int INVOKED_TYPE_UPLOADING_END = 2;

        /**
         * 上传回调结果
         */
        int INVOKED_TYPE_UPLOADED_RET = 3;

        /**
         * 注册打包回调
         *
         * @param invokedType
         * @param helper      辅助
         */
        void onInvoked(int invokedType, String wa_id, InvokeHelper helper);

        /**
         * Passed to onInvoked so the listener can report progress, add lines to the wa file and
         * read the upload result.
         */
        public interface InvokeHelper {

            /**
             * 上报的进度信息
             *
             * @param uploadedSize
             * @param uploadedProgress
             */
            void setUploadParams(long uploadedSize, int uploadedProgress);

            /**
             * 向wa file文件中添加信息
             *
             * @param str
             */
            boolean writeLine(String str);

            /**
             * 向wa file文件中添加信息
             *
             * @param body
             */
            boolean writeLine(Map<String, String> body);

            /**
             * 是否上传成功
             */
            boolean getUploadedRet();

            /**
             * 上传的信息
             */

            String getUploadedInfo();

            /**
             * 上传结果添加额外信息
             */
            String E_INFO_OVERFLOW_INVALID   = "of_invalid";
            String E_INFO_OVERFLOW_NONE      = "of_none";
            String E_INFO_OVERFLOW_OK_MOBILE = "of_ok_mobile";
            String E_INFO_OVERFLOW_OK_WIFI   = "of_ok_wifi";
            String E_INFO_OVERFLOW_MOBILE    = "of_mobile";
            String E_INFO_OVERFLOW_WIFI      = "of_wifi";

        }
    }

    // -----------------------------------------------   私有方法   ---------------------------------------------------

    /**
     * 根据id获得cache
     * <p>
     *
     * @param id
     */
    private static CacheStruct getCache(String id, WaOperStrategyInterface item) {

        // make sure init
        WaAdapterHelper.makeSureInit();

        // create cache interface
        WaCacheInterface cacheInterface = null;
        // Creating and looking up a cache happen under one lock on the map, so two threads asking
        // for a new id share one cache.
        WaCacheConfig curCacheConfig = null;

        // 为不同的id创建不同的缓存cache
        synchronized (gWaCacheMapping) {

            cacheInterface = gWaCacheMapping.get(id);
            if (cacheInterface == null) {
                cacheInterface = WaCacheCreater.create(id);
                gWaCacheMapping.put(id, cacheInterface);
            }

            // Runs on every lookup, for new and existing caches alike, and may get a null item
            // from the timer methods.
            curCacheConfig = WaCacheCreater.updateCacheConfig(id, cacheInterface, item);
        }

        // A new holder is built each call, pairing the shared cache with the config returned just
        // now.
        return new CacheStruct(cacheInterface, curCacheConfig);
    }

    // -----------------------------------------------   私有成员   ---------------------------------------------------

    // 缓存的映射
    private static HashMap<String, WaCacheInterface> gWaCacheMapping = new HashMap<String, WaCacheInterface>();

    /**
     * Pairs an id's shared cache with the config returned by one getCache call.
     */
    private static class CacheStruct {

        private CacheStruct(WaCacheInterface cache, WaCacheConfig config) {
            this.cache = cache;
            this.config = config;
        }

        private WaCacheInterface cache;
        private WaCacheConfig    config;
    }

    /**
     * Fixed at construction; instance stat calls always write to this cache with this config.
     */
    private CacheStruct mCacheStruct;

    private WaItemInterface mWaItem;

    private WaEntry(String category, CacheStruct cacheStruct, WaItemInterface waItem) {
        mCacheStruct = cacheStruct;
        mWaItem = waItem;
    }
}
