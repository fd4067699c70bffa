/*
 * Checks, through WaEntry's static entry points, the rules the library's jobs rest on. It covers
 * which item keys are read and on which thread, when cached records reach files, and when file
 * uploads may run and on which network. It also covers how failed uploads are reported and
 * retried, the order and expiry of saved files, and how categories are disabled. Each test runs on
 * WaTestBase, which installs a fresh TestAdapter. Before asserting on saved level files or on
 * lines the adapter received, each test calls drain() so the main looper and the wa thread finish.
 */
package com.uc.base.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.uc.base.wa.WaEntry.WaErrorCode;
import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.model.WaModel;
import com.uc.base.wa.thread.WaThreadHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class WaRulesTest extends WaTestBase {

    @Test
    public void onlyNamedKeysAreRead() throws Exception {
        Item item = new Item();
        // Only "m" is in Item's body strategy, so "unknown" is passed but expected never to reach
        // getData; readOn's key set records which keys were read.
        WaEntry.stat("filter", item, "m", "unknown");
        drain();
        assertEquals(Set.of("m"), item.readOn.keySet());
    }

    @Test
    public void eachKeyIsReadOnItsThread() throws Exception {
        Item item = new Item();
        // stat runs on its own thread so the "s" key, read on the calling thread, can be told
        // apart from the main thread. join makes sure the posts for the other keys are queued
        // before drain runs them.
        Thread caller = new Thread(() -> WaEntry.stat("threads", item, "h", "m", "w", "s"));
        caller.start();
        caller.join();
        drain();
        Thread main = Looper.getMainLooper().getThread();
        assertSame(main, item.readOn.get("h"));
        assertSame(main, item.readOn.get("m"));
        assertSame(WaThreadHelper.getWaLooper().getThread(), item.readOn.get("w"));
        assertSame(caller, item.readOn.get("s"));
    }

    @Test
    public void pastTheTotalMaxCachesAboveTheCycleMinimumAreSaved() throws Exception {
        WaConfig roomy = new WaConfig();
        roomy.setMax(5000);
        WaEntry.initPutCategorieId("many", roomy);
        // The small categories get 5 and 12 records and "many" gets 1000 with its max raised to
        // 5000. The asserts expect no saved line for the 5, all 12 saved, and more than 900 of the
        // 1000.
        for (int i = 0; i < 17; i++) {
            WaEntry.stat(i < 5 ? "few" : "some", new Item(), "m");
        }
        for (int i = 0; i < 1000; i++) {
            WaEntry.stat("many", new Item(), "m");
        }
        drain();
        assertTrue(saved("few").isEmpty());
        assertEquals(12, saved("some").size());
        assertTrue(saved("many").size() > 900);
    }

    @Test
    public void uploadsWaitForTheIntervalAndANetwork() throws Exception {
        WaEntry.stat("throttle", new Item(), "m");
        // A pause first, so the record is written out before any upload is tried.
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // A last upload one second ago: handleMsg still returns true, yet the adapter reports no
        // result.
        adapter.uploadedTime = System.currentTimeMillis() - 1000;
        assertTrue(WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE));
        drain();
        assertTrue(adapter.results.isEmpty());

        adapter.uploadedTime = 0;
        // With the interval passed but wifi off, handleMsg returns false, nothing is sent, and the
        // stored upload time stays 0.
        adapter.wifi = false;
        assertFalse(WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE));
        drain();
        assertTrue(adapter.results.isEmpty());
        assertEquals(0, adapter.uploadedTime);

        // a last upload in the future, as after the clock moved back, does not block
        adapter.wifi = true;
        adapter.uploadedTime = System.currentTimeMillis() + 60000;
        assertTrue(WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE));
        drain();
        assertEquals(1, uploaded("throttle").size());
    }

    @Test
    public void failedUploadsReportTheirCodeAndKeepTheFilesForTheNextTry() throws Exception {
        // An upload with nothing to send yet; its result is the first of the six codes asserted
        // below.
        uploadFiles();
        WaEntry.stat("retry", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // Each fault is set, one upload is tried under it, then heal() clears it. After the empty
        // upload's code, the results list therefore gains one code per fault, in array order.
        Runnable[] faults = {
            () -> adapter.noData = true,
            () -> adapter.failing = true,
            () -> adapter.switchNetwork = true,
            () -> adapter.status = 500,
            () -> adapter.noBody = true,
        };
        for (Runnable fault : faults) {
            fault.run();
            uploadFiles();
            adapter.heal();
        }
        assertEquals(List.of(WaErrorCode.E_FAIL_VNO_NULL, WaErrorCode.E_FAIL_DATA_NULL, WaErrorCode.E_FAIL_NETWORK_FAIL,
                WaErrorCode.E_FAIL_NETWORK_CHANGED, WaErrorCode.E_FAIL_RESPONSE_FAIL, WaErrorCode.E_FAIL_RESPONSE_NULL),
                adapter.results);
        // the record and the logged result of the empty upload wait in the staging folder
        assertEquals(2, files(WaConfig.getWifiPath()).length);

        // A healthy upload: the seventh result is success, the retried record shows up four times
        // across the tries, and the staging folder is removed.
        uploadFiles();
        assertEquals(WaErrorCode.E_SUCCESS, (int) adapter.results.get(6));
        assertEquals(4, uploaded("retry").size());
        assertFalse(new File(WaConfig.getWifiPath()).exists());
        // each result is logged: the first one went out with the retried files
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // Results not yet uploaded sit in saved files, so both the uploaded and the saved lines
        // are searched for codes 2 to 7.
        List<String> logged = uploaded("forced");
        logged.addAll(saved("forced"));
        for (int code = 2; code <= 7; code++) {
            assertTrue(logged.contains("ct=forced`lt=ev`sv_upfail=" + code));
        }

        // one record's upload returns after a failure too
        adapter.failing = true;
        // blockUpload under a network failure adds an eighth result, at index 7.
        WaEntry.blockUpload("retry", new Item(), null, "s");
        assertEquals(WaErrorCode.E_FAIL_NETWORK_FAIL, (int) adapter.results.get(7));
    }

    @Test
    public void mobileUploadsKeepToTheirSizeAndWifiOnlyFilesWait() throws Exception {
        WaEntry.initPutCategorieId("wifionly", new WaConfig().buildUploadOnlyWifi(true));
        for (String id : new String[] {"big1", "big2", "big3", "wifionly"}) {
            // Four records, each with a 4000-character body, so that the mobile upload cannot take
            // them all at once.
            WaEntry.stat(id, new Item(), WaBodyBuilder.newInstance().build("b", "x".repeat(4000)));
        }
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        List<String> info = new ArrayList<>();
        // Collects the uploaded info strings, one per finished upload, in order.
        WaEntry.registerListener("size", (type, id, helper) -> {
            if (type == WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADED_RET) {
                info.add(helper.getUploadedInfo());
            }
        });
        assertTrue(WaConfig.isEnableMobileUpload());
        try {
            adapter.wifi = false;
            adapter.mobile = true;
            uploadFiles();
            // Two records fit the mobile upload, counted as adapter.lines minus one. The wifi-only
            // record is left waiting.
            assertEquals(2, adapter.lines.size() - 1);
            assertTrue(uploaded("wifionly").isEmpty());

            // heal() brings wifi back, so the second upload sends the rest; each big record goes
            // out exactly once over the two uploads.
            adapter.heal();
            uploadFiles();
        } finally {
            // Listeners are static state, so the listener is removed even when an assert fails.
            WaEntry.unRegisterListener("size");
        }
        assertEquals(List.of("of_mobile", "of_ok_wifi"), info);
        assertEquals(1, uploaded("wifionly").size());
        assertEquals(3, uploaded("big1").size() + uploaded("big2").size() + uploaded("big3").size());
    }

    @Test
    public void filesGoOutByFirstCharacterThenByTime() throws Exception {
        WaAdapterHelper.makeSureInit();
        File dir = new File(WaModel.genDirsPath(WaConfig.LEVEL_OTHER));
        dir.mkdirs();
        // Name order and expected order disagree. As strings "1x_200" sorts before "1x_30", yet
        // the expected order is first character 1 before 2, then 30 before 200 as numbers.
        for (String name : new String[] {"2x_5.wa", "1x_200.wa", "1x_30.wa"}) {
            Files.write(new File(dir, name).toPath(), ("ct=order`f=" + name + "\n").getBytes());
        }
        uploadFiles();
        assertEquals(List.of("ct=order`f=1x_30.wa", "ct=order`f=1x_200.wa", "ct=order`f=2x_5.wa"), uploaded("order"));
    }

    @Test
    public void filesPastTheKeepTimeAreCleared() throws Exception {
        WaEntry.initPutCategorieId("waiting", new WaConfig().buildUploadOnlyWifi(true));
        WaEntry.stat("waiting", new Item(), "m");
        WaEntry.stat("sendable", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        File fresh = null;
        for (File file : files(WaModel.genDirsPath(WaConfig.LEVEL_OTHER))) {
            if (Files.readString(file.toPath()).startsWith("ct=waiting")) {
                fresh = file;
            }
        }
        // A minute beyond the keep time, so both the stale file and the old batch folder count as
        // expired.
        long old = System.currentTimeMillis() - WaConfig.getKeepTime() - 60000;
        // Keeps the fresh file's name up to its first underscore and puts a time of 1 after it;
        // for example "x_500.wa" becomes "x_1.wa".
        File stale = new File(fresh.getParent(), fresh.getName().replaceAll("_.*", "_1.wa"));
        Files.write(stale.toPath(), "ct=waiting`m=old\n".getBytes());
        stale.setLastModified(old);
        File oldBatch = new File(WaConfig.getUploadedPath(), "1");
        oldBatch.mkdirs();
        oldBatch.setLastModified(old);

        // Only mobile is up. The wifi-only "waiting" file must stay, while the upload still clears
        // what has expired.
        adapter.wifi = false;
        adapter.mobile = true;
        uploadFiles();
        assertEquals(1, uploaded("sendable").size());
        assertTrue(fresh.exists());
        assertFalse(stale.exists());
        assertFalse(oldBatch.exists());
        // Only the batch folder made by this upload remains.
        assertEquals(1, files(WaConfig.getUploadedPath()).length);
    }

    @Test
    public void disablingReachesNewCategoriesAndRejectsANullList() throws Exception {
        // A null list is refused with false and exactly one assertFail call to the adapter.
        assertFalse(WaEntry.updateConfig(WaEntry.CFG_TYPE_DISABLE_ID, null));
        assertEquals(1, adapter.asserts.size());

        // Disabled before the category has ever been used, so the rule has to reach a new
        // category.
        WaEntry.updateConfig(WaEntry.CFG_TYPE_DISABLE_ID, "offnew");
        WaEntry.stat("offnew", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // The list is replaced with "" before the assert, so a failing assert cannot skip this
        // step.
        WaEntry.updateConfig(WaEntry.CFG_TYPE_DISABLE_ID, "");
        assertTrue(saved("offnew").isEmpty());
    }
}
