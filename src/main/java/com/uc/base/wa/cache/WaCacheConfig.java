/*
 * Holds up to three job configs, for main-thread, cache-thread and sync work. filterConfig narrows
 * a caller's config to the keys an event actually carries. It collects the given keys, the
 * category's auto keys and the forced system head and body keys. It returns null when nothing
 * beyond the forced keys is asked for and the body is empty, and otherwise returns a clone with
 * every unwanted entry set to null.
 */
package com.uc.base.wa.cache;

import com.uc.base.wa.config.WaConfig;
import com.uc.base.wa.config.WaConfigItem;

import java.util.Collection;
import java.util.HashSet;

public class WaCacheConfig implements Cloneable {
	private WaConfigItem mMainThreadJobConfig;
	
	private WaConfigItem mCacheThreadJobConfig;

	private WaConfigItem mSyncThreadJobConfig;//同步
	
	public static WaCacheConfig filterConfig(WaCacheConfig cacheConfig, WaConfig config, WaBody waBody, String ... keys) {
		if(config == null) {
			return null;
		}
		
		if(keys == null) {
			keys = new String[0];
		}
		
		HashSet<String> keySet = new HashSet<String>(keys.length);
		for(String key : keys) {
			keySet.add(key);
		}
		
		Collection<String> autoKeys = config.getAutoWaKeys();
		if(autoKeys != null) {
			keySet.addAll(autoKeys);
		}
		
		// keySize counts forced keys with repeats. Example: with no auto keys, two forced head
		// keys and one body key give 3, and keys {"a"} make a set of 4, so filtering goes on. A
		// key equal to a forced one leaves 3, which returns null unless the body holds data.
		int keySize = 0;
		String[] systemHeadKey = WaConfigItem.getForceSystemHead();
		if(systemHeadKey != null) {
			for(String key : systemHeadKey) {
				keySet.add(key);
			}
			keySize += systemHeadKey.length;
		}
		
		String[] systemBodyKey = WaConfigItem.getForceSystemBody();
		if(systemBodyKey != null) {
			for(String key : systemBodyKey) {
				keySet.add(key);
			}
			keySize += systemBodyKey.length;
		}
		
		// Reaching this test needs a non-null waBody.
		if(keySet.size() <= keySize && !waBody.isBodyInited() && !waBody.isTmpBodyInited()) {
			return null;
		}
		
		WaCacheConfig realCacheConfig = cacheConfig.clone();
		for(WaConfigItem waConfigItem : new WaConfigItem[] {
				realCacheConfig.mMainThreadJobConfig, 
				realCacheConfig.mCacheThreadJobConfig, 
				realCacheConfig.mSyncThreadJobConfig}){
			
			if(waConfigItem != null) {
				for(String[] configs : new String[][]{waConfigItem.getHeadConfig(), 
						waConfigItem.getBodyConfig(), 
						waConfigItem.getSystemHeadConfig(),
						waConfigItem.getSystemBodyConfig()}) {
					if(configs != null) {
						// Entries are nulled in place rather than removed, so array lengths and
						// positions stay as they were.
						for(int i = 0; i < configs.length; i ++) {
							if(!keySet.contains(configs[i])) {
								configs[i] = null;
							} 
						}
					}
				}
			}
		}
		
		return realCacheConfig;
	}

	public boolean isEmpty() {
		return mMainThreadJobConfig == null
				&& mCacheThreadJobConfig == null
				&& mSyncThreadJobConfig == null;
	}
	
	public WaConfigItem getMainThreadJobConfig() {
		return mMainThreadJobConfig;
	}
	
	public void setMainThreadJobConfig(WaConfigItem config) {
		mMainThreadJobConfig = config;
	}
	
	public WaConfigItem getCacheThreadJobConfig() {
		return mCacheThreadJobConfig;
	}
	
	public void setCacheThreadJobConfig(WaConfigItem config) {
		mCacheThreadJobConfig = config;
	}
	
	public WaConfigItem getSyncThreadJobConfig() {
		return mSyncThreadJobConfig;
	}
	
	public void setSyncThreadJobConfig(WaConfigItem config) {
		mSyncThreadJobConfig = config;
	}

	@Override
	protected WaCacheConfig clone() {
		WaCacheConfig config = new WaCacheConfig();
		if(mMainThreadJobConfig != null) {
			config.mMainThreadJobConfig = mMainThreadJobConfig.clone();
		}
		if(mCacheThreadJobConfig != null) {
			config.mCacheThreadJobConfig = mCacheThreadJobConfig.clone();
		}
		if(mSyncThreadJobConfig != null) {
			config.mSyncThreadJobConfig = mSyncThreadJobConfig.clone();
		}
		
		return config;
	}
}
