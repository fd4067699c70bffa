/*
 * Runs the library end to end from the app's side against an HTTP server. An initer installs
 * ExampleAdapter, which posts uploads over HttpURLConnection and keeps saved files as raw bytes
 * under target/wa-example. run() records several stats, pauses to save them, and prints the files
 * per level. It then waits out the startup delay, uploads, lists the uploaded batches, and sends
 * one record with blockUpload. waitForWaThread lets the Robolectric main looper and the wa thread
 * finish after each step.
 */
package com.uc.base.wa.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uc.base.wa.WaBodyBuilder;
import com.uc.base.wa.WaEntry;
import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.adapter.WaAdapterInterface;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, run with Robolectric as its host: mvn -q test -Dtest=WaExample
 * It uploads to the URL in the system property wa.server (start stubs/WaServer.java first).
 */
@RunWith(RobolectricTestRunner.class)
public class WaExample {
    /**
     * Falls back to a local address when the wa.server property is unset.
     */
    static final String SERVER = System.getProperty("wa.server", "http://localhost:8990/wa");
    /**
     * A path relative to the working directory; run() empties it first.
     */
    static final File SAVED_DIR = new File("target/wa-example");

    /** The app's adapter: on wifi, files under target/wa-example, uploads posted over HTTP. */
    static class ExampleAdapter implements WaAdapterInterface {
        /**
         * Starts at 0 and changes only through setWaUploadedTime.
         */
        long uploadedTime;

        @Override
        public WaUploadRetStruct upload(String url, byte[] logBuf) {
            // Any IOException is stored in ret.exception and ret is returned instead of throwing.
            // In that case statusCode, retByteArray and uploadedSize keep their defaults.
            WaUploadRetStruct ret = new WaUploadRetStruct();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(logBuf);
                }
                ret.statusCode = connection.getResponseCode();
                // Below 400 the body comes from the input stream, otherwise from the error stream.
                // getErrorStream may give null, which leaves retByteArray null.
                try (InputStream in = ret.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ret.retByteArray = in == null ? null : in.readAllBytes();
                }
                // Set only once a status code has been read.
                ret.uploadedSize = logBuf.length;
                System.out.println("POST " + url + " -> " + ret.statusCode + " "
                        + (ret.retByteArray == null ? "" : new String(ret.retByteArray)));
            } catch (IOException e) {
                ret.exception = e;
                System.out.println("POST " + url + " failed: " + e);
            }
            return ret;
        }

        @Override
        public void onUpload(int ret, IWaLogHelper waLogHelper) {
            // Prints the outcome only; it neither retries nor changes state.
            System.out.println("upload result: " + ret + (ret == WaEntry.WaErrorCode.E_SUCCESS ? " (success)" : " (failed)"));
        }

        @Override
        public void setWaUploadedTime(long value) {
            uploadedTime = value;
        }

        @Override
        public long getWaUploadedTime() {
            return uploadedTime;
        }

        @Override
        public boolean isWifiNetwork() {
            // Always reports wifi and never mobile, so uploads are not held back by the network
            // type.
            return true;
        }

        @Override
        public boolean isMobileNetwork() {
            return false;
        }

        @Override
        public String getPublicHead() {
            return "ver=1.0";
        }

        @Override
        public String getUUID() {
            return "example-device";
        }

        @Override
        public String getWaServerUrl() {
            return SERVER;
        }

        @Override
        public String getEncodedTypeForUploading() {
            // Matches encodeForUploading, which returns the bytes unchanged.
            return "none";
        }

        @Override
        public String fillUcParamInUrl(String url) {
            return url;
        }

        @Override
        public byte[] encodeForUploading(byte[] dataByteArray) {
            return dataByteArray;
        }

        @Override
        public byte[] decodeFile2Data(File file) {
            // Saved files hold raw bytes, so run() can print them as text. A read failure yields
            // null, and a write failure in encodeData2File yields false.
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public boolean encodeData2File(byte[] dataByteArray, File file) {
            try {
                Files.write(file.toPath(), dataByteArray);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public String getSavedDir() {
            return SAVED_DIR.getPath();
        }

        @Override
        public void assertFail(String why) {
            // Prints instead of throwing, so run() goes on after a failed check.
            System.out.println("assert: " + why);
        }
    }

    /** System data: the os in the head, the network in the body. */
    static class ExampleSystemData implements WaEntry.WaSystemDataInterface {
        @Override
        public String getSystemData(String key) {
            // Every key other than "os" gets "wifi", "net" included.
            return "os".equals(key) ? "android" : "wifi";
        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {
            // "os" is read on the wa thread and "net" on the calling thread, matching the screen
            // category's auto keys.
            map.put("os", THREAD_WA);
        }

        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {
            map.put("net", THREAD_SYNC);
        }
    }

    /** A screen of the app: its title is read on the main thread. */
    static class ScreenItem implements WaEntry.WaItemInterface {
        final String title;

        ScreenItem(String title) {
            this.title = title;
        }

        @Override
        public String getData(String key) {
            // Any key other than "title" yields null.
            return "title".equals(key) ? title : null;
        }

        @Override
        public HashMap<String, String> genProtocolBodyData() {
            return null;
        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {
        }

        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {
            // "title" is the item's only key, and it is read on the main thread, so
            // waitForWaThread must idle the main looper.
            map.put("title", THREAD_MAIN);
        }
    }

    @Test
    public void run() throws Exception {
        // Clears files left by earlier runs so they are neither printed nor uploaded again.
        delete(SAVED_DIR);
        final ExampleAdapter adapter = new ExampleAdapter();
        WaAdapterHelper.registerIniter(new WaEntry.IWaIniter() {
            @Override
            public void onInit() {
                // Runs when makeSureInit is called below, giving the library its adapter and the
                // name "example".
                WaEntry.init(adapter, "example");
            }
        });
        WaEntry.initSetSystemDataImpl(new ExampleSystemData());
        // "screen" is at the business level and carries the os and net system keys.
        WaEntry.initPutCategorieId("screen", new WaConfig().init(WaConfig.LEVEL_BUSINESS).buildAutoWaKeys("os", "net"));
        // started is taken right after init, because the upload's startup delay counts from init.
        WaAdapterHelper.makeSureInit();
        long started = System.currentTimeMillis();

        // Two "screen" records with the same body builders, differing only in their title.
        WaEntry.stat("screen", new ScreenItem("home"), WaBodyBuilder.newInstance().buildSum("opens", 1).buildAvg("load_ms", 120), "title");
        WaEntry.stat("screen", new ScreenItem("settings"), WaBodyBuilder.newInstance().buildSum("opens", 1).buildAvg("load_ms", 80), "title");
        WaEntry.statEv("action", WaBodyBuilder.newInstance().build("name", "share").buildMax("items", 3));
        WaEntry.statEpv("click", "like");
        WaEntry.statEpv("click", "like");
        WaEntry.statPv("page", WaBodyBuilder.newInstance().build("name", "home").buildLast("scroll", "bottom"));
        // The titles are read on the main thread, so that thread must run before the pause saves
        // anything.
        waitForWaThread();

        // Writes the records to per-level files under the save path, which the loop prints.
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        System.out.println("saved files:");
        for (int level : WaConfig.LEVELS) {
            for (File file : list(new File(WaConfig.getSavePath(), String.valueOf(level)))) {
                System.out.println("  " + file + ":\n    " + new String(Files.readAllBytes(file.toPath())).trim().replace("\n", "\n    "));
            }
        }

        // the first file upload is held back for the startup delay after init
        long wait = started + WaConfig.getUploadStartupDelayTime() + 500 - System.currentTimeMillis();
        System.out.println("waiting " + wait + " ms for the startup delay");
        // Math.max keeps sleep from getting a negative time. For a delay of, say, 3000 ms with
        // 1200 ms gone, wait is 3000 + 500 - 1200 = 2300.
        Thread.sleep(Math.max(0, wait));
        WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE);
        waitForWaThread();
        System.out.println("uploaded folder " + WaConfig.getUploadedPath() + ":");
        // Each folder under the uploaded path is one batch, printed with the names it holds.
        for (File batch : list(new File(WaConfig.getUploadedPath()))) {
            System.out.println("  " + batch.getName() + ": " + Arrays.toString(batch.list()));
        }

        System.out.println("one record at once:");
        // Sends one record directly instead of through saved files; its POST is printed by upload.
        WaEntry.blockUpload("screen", new ScreenItem("about"), WaBodyBuilder.newInstance().build("reason", "feedback").getWaBodyInstance(), "title");
    }

    /** Runs what the main looper and the wa thread have queued. */
    static void waitForWaThread() throws InterruptedException {
        // Three rounds, because work run on one thread can queue more work on the other.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            // The latch is queued behind the wa thread's pending work, and await has no time
            // limit.
            WaThreadHelper.post(WaThreadHelper.THREAD_WA, latch::countDown);
            latch.await();
        }
    }

    static File[] list(File dir) {
        // listFiles gives null for a missing folder or a plain file; an empty array is returned
        // instead.
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        // Sorted so that the printed order is the same on every run.
        Arrays.sort(files);
        return files;
    }

    static void delete(File file) {
        // Children go first, since File.delete does not remove a folder that still has entries.
        for (File child : list(file)) {
            delete(child);
        }
        file.delete();
    }
}
