/*
 * Process-wide singleton that forwards system data lookups and head and body thread strategies to
 * the implementation given to setWaSystemDataImpl. Each forwarding method dereferences that
 * implementation, so it must be set before any other call.
 */
package com.uc.base.wa.cache;

import com.uc.base.wa.WaEntry;

import java.util.HashMap;

public class WaSystemDataHelper {
	
	private static WaSystemDataHelper mInstance = new WaSystemDataHelper();
	private WaEntry.WaSystemDataInterface mWaSystemData;
	
	private WaSystemDataHelper() {}
	
	public static WaSystemDataHelper getInstance() {
		return mInstance;
	}
	
	public void setWaSystemDataImpl(WaEntry.WaSystemDataInterface waSystemData) {
		mWaSystemData = waSystemData;
	}
	
	public String getSystemData(String key) {
		return mWaSystemData.getSystemData(key);
	}
	
	public void initHeadOperationsStrategy(HashMap<String, Integer> map) {
		mWaSystemData.initHeadOperationsStrategy(map);
	}
	
	public void initBodyOperationsStrategy(HashMap<String, Integer> map) {
		mWaSystemData.initBodyOperationsStrategy(map);
	}
}
