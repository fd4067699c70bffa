package com.uc.base.wa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.cache.WaCache;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.model.WaModel;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts like a new process: the initer is registered and installs a fresh adapter on
 * the library's first call. The library's state is static, so every test uses its own ids.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WaTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TestAdapter adapter;
    int inits;

    /** System data: head key "sh" read on the wa thread, body key "sb" on the calling thread. */
    static final WaEntry.WaSystemDataInterface SYSTEM = new WaEntry.WaSystemDataInterface() {
        @Override
        public String getSystemData(String key) {
            return "sys-" + key;
        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {
            map.put("sh", THREAD_WA);
        }

        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {
            map.put("sb", THREAD_SYNC);
        }
    };

    /** An app item: head key "h" and body key "m" on the main thread, "w" on the wa thread, "s" on the calling one. */
    static class Item implements WaEntry.WaItemInterface {
        final Map<String, Thread> readOn = new ConcurrentHashMap<>();

        @Override
        public String getData(String key) {
            readOn.put(key, Thread.currentThread());
            return "v" + key;
        }

        @Override
        public HashMap<String, String> genProtocolBodyData() {
            return null;
        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {
            map.put("h", THREAD_MAIN);
        }

        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {
            map.put("m", THREAD_MAIN);
            map.put("w", THREAD_WA);
            map.put("s", THREAD_SYNC);
        }
    }

    @Before
    public void start() {
        adapter = new TestAdapter(tmp.getRoot());
        WaAdapterHelper.registerIniter(() -> {
            inits++;
            WaEntry.init(adapter, "test");
        });
        WaConfig.setAdapter(null);
        WaEntry.initSetSystemDataImpl(SYSTEM);
    }

    @After
    public void stop() throws Exception {
        drain();
        WaCache.flush();
    }

    /** Runs what the main looper and the wa thread have queued, and what that queues in turn. */
    static void drain() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            WaThreadHelper.post(WaThreadHelper.THREAD_WA, latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }

    static File[] files(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    /** The saved lines of one category, from every level folder. */
    static List<String> saved(String category) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int level : WaConfig.LEVELS) {
            for (File file : files(WaModel.genDirsPath(level))) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if ((line + "`").startsWith("ct=" + category + "`")) {
                        lines.add(line);
                    }
                }
            }
        }
        return lines;
    }

    /** The uploaded lines of one category. */
    List<String> uploaded(String category) {
        List<String> lines = new ArrayList<>();
        for (String line : adapter.lines) {
            if (line.contains("ct=" + category + "`")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** MSG_UPLOAD_FILE as the app sends it, long after the last upload. */
    boolean uploadFiles() throws InterruptedException {
        WaAdapterHelper.makeSureInit();
        adapter.uploadedTime = 0;
        boolean ret = WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE);
        drain();
        return ret;
    }
}
