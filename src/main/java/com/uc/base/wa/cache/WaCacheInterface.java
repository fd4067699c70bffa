/*
 * Contract for a per-category cache that saves or uploads items using a WaCacheConfig and body,
 * and keeps named timestamps through pushTime and pullTime.
 */
package com.uc.base.wa.cache;

import com.uc.base.wa.WaEntry;

import java.util.HashMap;

public interface WaCacheInterface {
	
	//保存数据
	public void putData(WaCacheItemInterface waItem, final WaCacheConfig config
			, final WaBody wabody, String... params);
	
	//保存并上传数据
	public void uploadData(final WaCacheItemInterface waItem, WaEntry.WaUploadCallback callback
			, final WaCacheConfig config, final WaBody wabody, String... params);
	
	public void pushTime(String key);
	
	public long pullTime(String key);
	
	public HashMap<String, String> getTmpData();
}
