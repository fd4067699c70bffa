/*
 * Plays the app's side for WaNet and WaModel. Files are stored as raw bytes under dir, and upload
 * gunzips the posted buffer, records each non-empty line in lines and replies with the line count.
 * Since encodeForUploading passes bytes through unchanged, upload only works while
 * WaConfig.ENABLE_UPLOAD_GZIP is on. A buffer that is not gzip throws AssertionError, which is not
 * an Exception, so WaNet's catch blocks let it fail the test. The boolean fields let a test pick
 * each failure path, and heal resets them.
 */
package com.uc.base.wa;

import com.uc.base.wa.adapter.WaAdapterInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The app's side in the tests: files kept under a temporary folder, and uploads answered from what
 * they carry (status 200, the number of lines as the body) unless a test sets a failure.
 */
class TestAdapter implements WaAdapterInterface {
    final File dir;
    boolean wifi = true;
    boolean mobile;
    long uploadedTime;
    int status = 200;
    boolean noBody;
    boolean noData;
    boolean failing;
    /**
     * Applied after the lines are read, so send sees flags unlike those captured in the protocol's
     * constructor and returns E_FAIL_NETWORK_CHANGED, although the data did arrive.
     */
    boolean switchNetwork;
    /**
     * Runs inside upload, which is after onFill has built the listener helpers. A listener it
     * registers therefore gets no helper for this upload.
     */
    Runnable duringUpload;
    final List<String> lines = new ArrayList<>();
    final List<Integer> results = new ArrayList<>();
    final List<String> asserts = new ArrayList<>();

    TestAdapter(File dir) {
        this.dir = dir;
    }

    /** Back on wifi, with a server that answers. */
    void heal() {
        wifi = true;
        mobile = noData = failing = switchNetwork = noBody = false;
        status = 200;
    }

    @Override
    public WaUploadRetStruct upload(String url, byte[] logBuf) {
        WaUploadRetStruct ret = new WaUploadRetStruct();
        if (duringUpload != null) {
            duringUpload.run();
        }
        // send turns the set exception into E_FAIL_NETWORK_FAIL, and no lines are recorded.
        if (failing) {
            ret.exception = new IOException("unreachable");
            return ret;
        }
        int count = 0;
        try {
            String text = new String(new GZIPInputStream(new ByteArrayInputStream(logBuf)).readAllBytes(),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                    count++;
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        if (switchNetwork) {
            wifi = !wifi;
            mobile = !mobile;
        }
        ret.statusCode = status;
        // For example, a head line plus one file line replies "2". With noBody set the body is
        // null and send returns E_FAIL_RESPONSE_NULL.
        ret.retByteArray = noBody ? null : String.valueOf(count).getBytes();
        return ret;
    }

    @Override
    public void onUpload(int ret, IWaLogHelper waLogHelper) {
        results.add(ret);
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
        return wifi;
    }

    @Override
    public boolean isMobileNetwork() {
        return mobile;
    }

    @Override
    public String getPublicHead() {
        return "ver=1.0";
    }

    @Override
    public String getUUID() {
        return "uuid-1";
    }

    @Override
    public String getWaServerUrl() {
        return "http://localhost/wa";
    }

    @Override
    public String getEncodedTypeForUploading() {
        return "none";
    }

    @Override
    public String fillUcParamInUrl(String url) {
        return url;
    }

    @Override
    public byte[] encodeForUploading(byte[] dataByteArray) {
        // A null buffer makes send return E_FAIL_DATA_NULL without calling upload.
        return noData ? null : dataByteArray;
    }

    @Override
    public byte[] decodeFile2Data(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // A null result makes writeDir skip the file and leave it in place.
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
        return dir.getPath();
    }

    @Override
    public void assertFail(String why) {
        asserts.add(why);
    }
}
