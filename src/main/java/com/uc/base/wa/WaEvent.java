/*
 * Marks a record as an event: the body field "lt" is "ev" for the user type and "sv" for the
 * system type. createWaItem hands out one shared instance per type, with empty head and body
 * strategies and null data for every key. As a result, an event item adds nothing to the record
 * except that marker.
 */
package com.uc.base.wa;

import android.util.Log;

import java.util.HashMap;

/**
 * 记录wa的事件
 */
public abstract class WaEvent implements WaEntry.WaItemInterface {

    public static final int TYPE_USER   = 1;
    public static final int TYPE_SYSTEM = 2;

    public WaEvent() {
        this(TYPE_USER);
    }

    public WaEvent(int type) {
        mType = type;
    }

    private int mType;

    /**
     * Any type other than TYPE_USER or TYPE_SYSTEM logs a stack trace and returns null.
     */
    public static WaEntry.WaItemInterface createWaItem(int type) {
        if (type == TYPE_USER) {
            return mWaUserItem;
        } else if (type == TYPE_SYSTEM) {
            return mWaSystemItem;
        } else {
            Log.e("gzm_wa_WaEvent", "", new Throwable());
            return null;
        }
    }


    @Override
    public HashMap<String, String> genProtocolBodyData() {

        HashMap<String, String> bodyData = new HashMap<String, String>();
        // An item built with any other type logs a stack trace and gives a null body.
        if (mType == TYPE_USER) {
            bodyData.put("lt", "ev");
        } else if (mType == TYPE_SYSTEM) {
            bodyData.put("lt", "sv");
        } else {
            Log.e("gzm_wa_WaEvent", "", new Throwable());
            return null;
        }
        return bodyData;
    }

    private static WaEntry.WaItemInterface mWaUserItem = new WaEvent(TYPE_USER) {
        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {

        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {

        }

        @Override
        public String getData(String key) {
            return null;
        }

    };

    private static WaEntry.WaItemInterface mWaSystemItem = new WaEvent(TYPE_SYSTEM) {
        @Override
        public void initBodyOperationsStrategy(HashMap<String, Integer> map) {

        }

        @Override
        public void initHeadOperationsStrategy(HashMap<String, Integer> map) {

        }

        @Override
        public String getData(String key) {
            return null;
        }
    };

}
