/*
 * Drives WaEntry the way an app would, with one behaviour per test, and checks what lands in saved
 * files and in TestAdapter's uploads. The expected strings follow WaModel.write: ct first, then
 * the head map, then the row, joined by '`'. Upload checks also rely on WaUploadProtoctol's head
 * line and listener lines.
 */
package com.uc.base.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.model.WaModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** One test a job, through WaEntry as an app calls it. */
public class WaEntryTest extends WaTestBase {

    @Test
    public void startInstallsTheAdapterAndHoldsTheFirstUploadBack() throws Exception {
        WaEntry.stat("start", new Item(), "m");
        assertEquals(1, inits);
        assertSame(adapter, WaAdapterHelper.getInstance());
        // If an upload falls due one interval after the last, this seed of now − interval +
        // startup delay makes the first one due a startup delay from now. The 5000 ms slack covers
        // the time between start and this line.
        long seed = System.currentTimeMillis() - WaConfig.getUploadTimeInterval() + WaConfig.getUploadStartupDelayTime();
        assertTrue(Math.abs(adapter.uploadedTime - seed) < 5000);

        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // The message is accepted, yet after drain no line has reached the adapter, which shows
        // that the first upload waits.
        assertTrue(WaEntry.handleMsg(WaEntry.MSG_UPLOAD_FILE));
        drain();
        assertTrue(adapter.lines.isEmpty());
    }

    @Test
    public void registeredCategoriesSaveAtTheirLevelWithTheirAutoKeys() throws Exception {
        // The registered category gets LEVEL_IMPORTANT and the auto key m, so the stat below needs
        // no keys. The unregistered one lands in LEVEL_OTHER.
        WaEntry.initPutCategorieId("reg", new WaConfig().init(WaConfig.LEVEL_IMPORTANT).buildAutoWaKeys("m"));
        WaEntry.stat("reg", new Item());
        WaEntry.stat("unreg", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);

        assertEquals(1, files(WaModel.genDirsPath(WaConfig.LEVEL_IMPORTANT)).length);
        assertEquals(1, files(WaModel.genDirsPath(WaConfig.LEVEL_OTHER)).length);
        assertEquals("ct=reg`m=vm", saved("reg").get(0));
    }

    @Test
    public void globalForcedKeysAreAlwaysGathered() throws Exception {
        WaEntry.initSetGlobalAutoCfg(new String[] {"sh"}, new String[] {"sb"});
        try {
            WaEntry.stat("forcedkeys", new Item(), "m");
            drain();
        } finally {
            // The forced keys are global, so they are cleared even on failure to keep them out of
            // later tests.
            WaEntry.initSetGlobalAutoCfg(null, null);
        }
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // sh and sb were not named in the stat, so their presence shows the forced keys were
        // added.
        assertEquals("ct=forcedkeys`sh=sys-sh`m=vm`sb=sys-sb", saved("forcedkeys").get(0));
    }

    @Test
    public void systemDataIsGatheredWhenNamed() throws Exception {
        WaEntry.stat("sysdata", new Item(), "sh", "sb");
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        assertEquals("ct=sysdata`sh=sys-sh`sb=sys-sb", saved("sysdata").get(0));
    }

    @Test
    public void statCachesHeadAndBodyRows() throws Exception {
        Item item = new Item();
        WaEntry.stat("rows", item, WaBodyBuilder.newInstance().build("b", "1"), "h", "w");
        drain();
        // A second stat with the same item adds a second row. Each row repeats h=vh, so the head
        // is written on both lines.
        WaEntry.stat("rows", item, "s");
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);

        assertEquals(List.of("ct=rows`h=vh`b=1`w=vw", "ct=rows`h=vh`s=vs"), saved("rows"));
    }

    @Test
    public void aggregatesMergeAcrossCalls() throws Exception {
        for (int i = 1; i <= 2; i++) {
            WaEntry.stat("agg", new Item(), WaBodyBuilder.newInstance().buildLast("last", "v" + i)
                    .buildAvg("avg", i).buildSum("sum", i).buildMax("max", i).buildMin("min", i));
        }
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // the aggregates alone build no row
        assertEquals(1, saved("agg").size());
        String line = saved("agg").get(0);
        // Two calls with 1 and 2 give avg 1.5, sum 3, max 2 and min 1, and last keeps the later
        // value, v2. All of them share the single aggregates line that WaModel.save appends.
        for (String pair : new String[] {"last=v2", "avg=1.5", "sum=3", "max=2", "min=1"}) {
            assertTrue(line, line.contains("`" + pair));
        }
    }

    @Test
    public void timersMeasureFromBeginToEnd() throws Exception {
        // Ending a timer that was never begun returns 0.
        assertEquals(0, WaEntry.timeEnd("timer", "load"));
        WaEntry.timeBegin("timer", "load");
        Thread.sleep(30);
        assertTrue(WaEntry.timeEnd("timer", "load") >= 30);
    }

    @Test
    public void eventsAndPageViewsCarryTheirType() throws Exception {
        WaEntry.statEv("ev", "m");
        WaEntry.statEpv("epv", "click");
        WaEntry.statEpv("epv", "click");
        WaEntry.statPv("pv", WaBodyBuilder.newInstance().build("page", "home"));
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);

        assertEquals("ct=ev`lt=ev", saved("ev").get(0));
        // Two identical page-view events collapse into one row with the count 2.
        assertEquals("ct=epv`click=2", saved("epv").get(0));
        assertEquals("ct=pv`lt=pv`page=home", saved("pv").get(0));
    }

    @Test
    public void boundEntriesStatIntoTheirCategory() throws Exception {
        WaEntry.create("bound", new Item()).stat("m");
        WaEntry.createEv("boundev", WaEvent.TYPE_SYSTEM).stat(WaBodyBuilder.newInstance().build("k", "1"));
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);

        assertEquals("ct=bound`m=vm", saved("bound").get(0));
        assertTrue(saved("boundev").get(0).contains("lt=sv"));
    }

    @Test
    public void cachesAreSavedAtTheirMaxAndOnExitAndCrash() throws Exception {
        String dir = WaModel.genDirsPath(WaConfig.LEVEL_OTHER);
        // Thirty rows fill the cache, and it is saved as one file with no pause message. Exit and
        // crash then each save the one row left, giving 32.
        for (int i = 0; i < 30; i++) {
            WaEntry.stat("full", new Item(), "m");
        }
        drain();
        assertEquals(1, files(dir).length);
        assertEquals(30, saved("full").size());

        WaEntry.stat("full", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_EXITED);
        WaEntry.stat("full", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_CRASHED);
        assertEquals(32, saved("full").size());
    }

    @Test
    public void immediateUploadsSendOneRecord() throws Exception {
        WaEntry.blockUpload("now", new Item(), WaBodyBuilder.newInstance().build("b", "1").getWaBodyInstance(), "m");
        // blockUpload sends at once, with no drain.
        assertEquals(1, uploaded("now").size());

        WaEntry.upload("now", new Item(), null, "s");
        drain();
        // The second record comes from the queued upload. Its head line is genUploadedHeadData
        // with this adapter's uuid and public head.
        assertEquals(List.of("ct=now`s=vs"), uploaded("now").subList(1, 2));
        assertTrue(adapter.lines.contains("app=test`uuid=uuid-1`ver=1.0"));
    }

    @Test
    public void savedFilesAreUploadedAndMovedToTheUploadedFolder() throws Exception {
        WaEntry.stat("file", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        assertTrue(uploadFiles());

        assertEquals(List.of("ct=file`m=vm"), uploaded("file"));
        assertTrue(saved("file").isEmpty());
        assertEquals(1, files(WaConfig.getUploadedPath()).length);
        assertTrue(System.currentTimeMillis() - adapter.uploadedTime < 5000);
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        // the result is logged as a forced event: no failure, the head and the file's bytes sent
        assertEquals(List.of("ct=forced`lt=ev`sv_upfail=0`sv_upsize=42"), saved("forced"));
    }

    @Test
    public void listenersWriteIntoTheUploadAndHearTheResult() throws Exception {
        List<String> heard = new ArrayList<>();
        WaEntry.registerListener("lis", (type, id, helper) -> {
            heard.add(type + ":" + id);
            if (type == WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADING) {
                helper.writeLine("k=v");
            } else if (type == WaEntry.WaListenerInterface.INVOKED_TYPE_UPLOADED_RET) {
                heard.add(helper.getUploadedRet() + ":" + helper.getUploadedInfo());
            }
        });
        // one registered while the upload is out hears nothing of it, and the others still do
        adapter.duringUpload = () -> WaEntry.registerListener("late", (type, id, helper) -> heard.add(type + ":" + id));
        try {
            uploadFiles();
            WaEntry.unRegisterListener("lis");
            assertEquals(List.of("1:lis", "2:lis", "3:lis", "true:of_ok_wifi"), heard);
            // writeLine(String) prefixes "lt=ev`ct=" and the key the listener was registered
            // under.
            assertEquals(List.of("lt=ev`ct=lis`k=v"), uploaded("lis"));

            adapter.duringUpload = null;
            // By now "lis" is gone and "late" is registered before onFill, so it takes part in all
            // three passes.
            uploadFiles();
        } finally {
            WaEntry.unRegisterListener("lis");
            WaEntry.unRegisterListener("late");
        }
        assertEquals(List.of("1:lis", "2:lis", "3:lis", "true:of_ok_wifi", "1:late", "2:late", "3:late"), heard);
    }

    @Test
    public void disabledCategoriesDropTheirData() throws Exception {
        WaEntry.stat("off", new Item(), "m");
        drain();
        // The list is '`'-separated. The row staged before disabling is dropped too, since nothing
        // is saved for it.
        assertTrue(WaEntry.updateConfig(WaEntry.CFG_TYPE_DISABLE_ID, "off`other"));
        WaEntry.stat("off", new Item(), "m");
        drain();
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        assertTrue(saved("off").isEmpty());

        // An empty list lifts the ban, and the next stat is saved again.
        WaEntry.updateConfig(WaEntry.CFG_TYPE_DISABLE_ID, "");
        WaEntry.stat("off", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        assertEquals(1, saved("off").size());
    }

    @Test
    public void theDailyCallbackRunsOncePerDay() {
        int[] runs = new int[1];
        WaEntry.initSetUploadUcInfo(() -> runs[0]++);
        WaEntry.handleMsg(WaEntry.MSG_UPLOAD_UC_INFO);
        // A second message on the same day must not run the callback again.
        WaEntry.handleMsg(WaEntry.MSG_UPLOAD_UC_INFO);
        assertEquals(1, runs[0]);
    }

    @Test
    public void savedFileNamesTellTheirCategoryBack() throws Exception {
        WaEntry.stat("names", new Item(), "m");
        WaEntry.handleMsg(WaEntry.MSG_PAUSED);
        String name = files(WaModel.genDirsPath(WaConfig.LEVEL_OTHER))[0].getName();
        String encoded = name.substring(0, name.lastIndexOf('_'));
        // The file name does not hold the category behind a one-character prefix, yet
        // name2Category maps it back. The same lookup on the part before the last '_' is what
        // isUploadOnlyWifi uses.
        assertNotEquals("names", encoded.substring(1));
        assertEquals("names", WaConfig.name2Category(encoded));
    }
}
