package com.uc.base.wa;

import com.uc.base.wa.cache.WaBody;
import com.uc.base.wa.cache.WaTmpBody;

import java.util.HashMap;

/**
 * Fluent builder that owns one WaBody. Every build method returns this, so calls chain. A null key
 * or null map is ignored rather than rejected.
 */
public class WaBodyBuilder {

    private WaBody mWaBody;

    /**
     * Package-private, so code outside the package goes through newInstance().
     */
    WaBodyBuilder() {
        mWaBody = new WaBody();
    }

    public static WaBodyBuilder newInstance() {
        return new WaBodyBuilder();
    }

    /**
     * Returns the same WaBody this builder keeps filling, so later build calls on the builder
     * still change it.
     */
    public WaBody getWaBodyInstance() {
        return mWaBody;
    }

    /**
     * Build this body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder build(String key, String value) {
        if (key == null) {
            return this;
        }
        // A repeated key replaces the earlier value.
        mWaBody.getBody().put(key, value);
        return this;
    }

    /**
     * Build this body
     *
     * @param body
     */
    public WaBodyBuilder build(HashMap<String, String> body) {
        if (body == null) {
            return this;
        }
        // Entries from the argument replace keys already present with the same name.
        mWaBody.getBody().putAll(body);
        return this;
    }

    /**
     * Build the last body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder buildLast(String key, String value) {
        if (key == null) {
            return this;
        }
        // The buildLast/Avg/Sum/Max/Min methods write into getTmpBody(), apart from the plain map
        // filled by build(). How values for one key combine is decided in WaTmpBody.
        WaTmpBody.mergeLast(mWaBody.getTmpBody(), key, value);
        return this;
    }

    /**
     * Build the last body
     *
     * @param lastTmpBody
     */
    public WaBodyBuilder buildLast(HashMap<String, String> lastTmpBody) {
        if (lastTmpBody == null) {
            return this;
        }
        WaTmpBody.mergeLast(mWaBody.getTmpBody(), lastTmpBody);
        return this;
    }

    /**
     * Build the avg body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder buildAvg(String key, double value) {
        if (key == null) {
            return this;
        }
        WaTmpBody.mergeAvg(mWaBody.getTmpBody(), key, value);
        return this;
    }

    /**
     * Build this avg body
     *
     * @param avgTmpBody
     */
    public WaBodyBuilder buildAvg(HashMap<String, Double> avgTmpBody) {
        if (avgTmpBody == null) {
            return this;
        }
        WaTmpBody.mergeAvg(mWaBody.getTmpBody(), avgTmpBody);
        return this;
    }

    /**
     * Build the sum body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder buildSum(String key, long value) {
        if (key == null) {
            return this;
        }
        WaTmpBody.mergeSum(mWaBody.getTmpBody(), key, value);
        return this;
    }

    /**
     * Build this sum body
     *
     * @param sumTmpBody
     */
    public WaBodyBuilder buildSum(HashMap<String, Long> sumTmpBody) {
        if (sumTmpBody == null) {
            return this;
        }
        WaTmpBody.mergeSum(mWaBody.getTmpBody(), sumTmpBody);
        return this;
    }

    /**
     * Build the max body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder buildMax(String key, long value) {
        if (key == null) {
            return this;
        }
        WaTmpBody.mergeMax(mWaBody.getTmpBody(), key, value);
        return this;
    }

    /**
     * Build this max body
     *
     * @param maxTmpBody
     */
    public WaBodyBuilder buildMax(HashMap<String, Long> maxTmpBody) {
        if (maxTmpBody == null) {
            return this;
        }
        WaTmpBody.mergeMax(mWaBody.getTmpBody(), maxTmpBody);
        return this;
    }

    /**
     * Build the Min body
     *
     * @param key
     * @param value
     */
    public WaBodyBuilder buildMin(String key, long value) {
        if (key == null) {
            return this;
        }
        WaTmpBody.mergeMin(mWaBody.getTmpBody(), key, value);
        return this;
    }

    /**
     * Build this min body
     *
     * @param minTmpBody
     */
    public WaBodyBuilder buildMin(HashMap<String, Long> minTmpBody) {
        if (minTmpBody == null) {
            return this;
        }
        WaTmpBody.mergeMin(mWaBody.getTmpBody(), minTmpBody);
        return this;
    }

}
