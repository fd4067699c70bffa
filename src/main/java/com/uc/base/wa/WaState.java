/*
 * Marks a record as a page view: each createWaItem call returns a new item whose body field "lt"
 * is "pv", with empty strategies and null data for every key.
 */
package com.uc.base.wa;

import java.util.HashMap;

/**
 * 记录wa的状态
 */
public abstract class WaState implements WaEntry.WaItemInterface {


    public static WaEntry.WaItemInterface createWaItem() {

        return new WaState() {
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

    @Override
    public HashMap<String, String> genProtocolBodyData() {

        HashMap<String, String> bodyData = new HashMap<String, String>();
        bodyData.put("lt", "pv");
        return bodyData;
    }
}
