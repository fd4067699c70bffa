/*
 * Holds the statistics module's configuration: global cache and upload limits, an upload check
 * interval chosen by the current network, and storage paths built under the adapter's saved
 * directory. Each category maps to a WaConfig whose level sets its cache size, cycle count and
 * cycle time. A static registry starts with forced, system and custom categories and can be
 * extended through putCategorieId. getInstance resolves each category once through getConfig and
 * caches the result, so registrations and disable lists must be in place before the first lookup.
 * It also rotates category names into a reversible encoded form and back.
 */
package com.uc.base.wa.config;

import android.util.Log;

import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.adapter.WaAdapterInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WaConfig {
	//wa 业务等级，数值越大信息越不重要。
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_FORCE = 1;
	public static final int LEVEL_IMPORTANT = 2;
	public static final int LEVEL_SYSTEM = 3;
	public static final int LEVEL_BUSINESS_CORE = 4;
	public static final int LEVEL_BUSINESS = 5;
	public static final int LEVEL_OTHER = 6;

	public static final boolean ENABLE_GRAY = false;

	public static final boolean ENABLE_UPLOAD_GZIP = true;

	//所有有效的业务等级。
	public static final int[] LEVELS = new int[] { LEVEL_FORCE,
			LEVEL_IMPORTANT, LEVEL_SYSTEM, LEVEL_BUSINESS_CORE, LEVEL_BUSINESS,
			LEVEL_OTHER };
	/**
	 * Must be set through setAppName before getAppName is called, otherwise getAppName throws an
	 * Error.
	 */
	public static String gAppName = null;

	//======================算法配置信息======================
	// 缓存数据总量上限。
	private static int gTotalMax = 1000;
	// 走流量的上传大小上限。
	private static long gUploadMobileSize = 10 * 1024;
	// 走wifi的流量上传大小上限。
	private static long gUploadWifiSize = 2 * 1024 * 1024;
	// wifi下30分钟检测一次上传。
	private static long mUploadWifiTimeInterval = 1800 * 1000;
	// 流量下3小时检测一次上传。
	private static long mUploadMobileTimeInterval = 3 * 3600 * 1000;

	/**
	 * Delay in milliseconds, 15000 here, read only through getUploadStartupDelayTime.
	 */
	private static long mUploadStartupDelayTime = 15 * 1000;

	private static long mKeepTime = 24 * 3600 * 1000 * 4; //4天
	//======================业务配置信息======================

	//业务类别ID对应配置, 如forced, 下面的mLevel等信息
	private static final HashMap<String, WaConfig> gCategory2Config = new HashMap<String, WaConfig>();

	static {
		// Seeds the registry: forced and system take their level defaults from init, while custom
		// starts from LEVEL_OTHER and then raises its limits to 300 entries, 100 cycles and one
		// hour.
		WaConfig waCofig = new WaConfig();
		waCofig.init(LEVEL_FORCE);
		gCategory2Config.put("forced", waCofig);

		waCofig = new WaConfig();
		waCofig.init(LEVEL_SYSTEM);
		gCategory2Config.put("system", waCofig);

		waCofig = new WaConfig();
		// 默认的最低配置
		waCofig.init(LEVEL_OTHER);
		waCofig.setMax(300);
		waCofig.setMaxCycleSaved(100);
		waCofig.setCycleSavedTime(60 * 60 * 1000);
		gCategory2Config.put("custom", waCofig);
	}

	/**
	 * Set either by setDisable or by create when the category is in the disable set.
	 */
	private boolean mIsDisable = false;

	//wa 业务等级。
	private int mLevel = LEVEL_NONE;

	//该业务等级下缓存最大值。
	private int mMax = 100;

	//该业务等级下保留的最大周期数。
	private int mMaxCycleSaved = 10;

	//该业务等级下需要保留的缓存最长时长。
	private long mCycleSavedTime = 30 * 60 * 1000;

	// 该业务是否执行仅wifi上传。
	private boolean mUploadOnlyWifi = false;

	/**
	 * Null until buildAutoWaKeys is called; getAutoWaKeys returns it as is.
	 */
	private List<String> mAutoWaKeys;

	public static void setAppName(String appName) {
		gAppName = appName;
	}

	public static void putCategorieId(String category, WaConfig waConfig) {
		// A duplicate category is reported through the adapter's assertFail, but if that call
		// returns, the new config still replaces the old one.
		if (gCategory2Config.containsKey(category)) {
			WaAdapterHelper.getInstance().assertFail("re-add category");
		}
		gCategory2Config.put(category, waConfig);
	}

	public static String getAppName() {
		if (gAppName == null)
			throw new Error("appName is null !!");
		return gAppName;
	}

	public static long getTotalMax() {
		return gTotalMax;
	}
	
	public static long getUploadMobileSize() {
		return gUploadMobileSize;
	}

	public static long getUploadWifiSize() {
		return gUploadWifiSize;
	}
	
	public static long getUploadTimeInterval() {
		// Decided on each call from the current network: 1,800,000 ms on Wi-Fi, otherwise
		// 10,800,000 ms.
		boolean isWifi = WaAdapterHelper.getInstance().isWifiNetwork();
		return isWifi ? mUploadWifiTimeInterval : mUploadMobileTimeInterval;
	}
	
	public static long getUploadStartupDelayTime() {
		return mUploadStartupDelayTime;
	}

	public static boolean isEnableMobileUpload() {
		// Mobile upload counts as enabled only while its size cap is above zero.
		return gUploadMobileSize > 0;
	}

	public static long getKeepTime() {
		return mKeepTime;
	}

	private static Set<String> mDisableWaCategorys = null;

	public static void setDisableWaCategoryIds(Set<String> disableWaCategorys) {
		// Only create reads this set, so it affects categories missing from the registry, and only
		// on their first lookup through getInstance.
		mDisableWaCategorys = disableWaCategorys;
	}

	// 字符到编号的映射，0-9、A-Z、a-z 依次对应 0-61，其余为 -1
	private static byte[] gChar2Id = new byte[] { -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3,
			4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1, -1, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
			32, 33, 34, 35, -1, -1, -1, -1, -1, -1, 36, 37, 38, 39, 40, 41, 42,
			43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
			60, 61, -1, -1, -1, -1, -1 };

	private static byte[] gId2Char = new byte[] { 48, 49, 50, 51, 52, 53, 54,
			55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
			79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
			101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
			114, 115, 116, 117, 118, 119, 120, 121, 122 };

	private static byte gCategoryKey = 0;

	public static String category2Name(String category) {
		try {
			if (category == null)
				return null;

			// getBytes uses the platform charset; a byte outside the table's index range, such as
			// a negative byte from a non-ASCII character, throws and the catch returns null.
			byte[] categoryB = category.getBytes();
			if (categoryB == null)
				return null;

			// The key steps through 1, 2, ... 9, 0, 1 across calls as shared static state, so two
			// encodings of the same name usually differ; it is always one decimal digit, which
			// name2Category relies on.
			gCategoryKey = (byte) (gCategoryKey + 1 < 10 ? gCategoryKey + 1 : 0);
			for (int i = 0; i < categoryB.length; i++) {
				byte c = categoryB[i];
				byte id = gChar2Id[c];
				if (id != -1) {
					// Each alphanumeric id is shifted forward by the key modulo 62, and other
					// bytes are kept; for example, id 60 with key 3 becomes id 1.
					categoryB[i] = gId2Char[(byte) ((id + gCategoryKey) % 62)];
				}
			}

			// The key is placed in front as its decimal digit so the name can be decoded later.
			return gCategoryKey + new String(categoryB);
		} catch (Exception e) {
			return null;
		}
	}

	public static String name2Category(String categoryName) {
		try {
			if (categoryName == null)
				return null;

			byte[] categoryNameB = categoryName.getBytes();
			if ((categoryNameB == null) || (categoryNameB.length < 1))
				return null;

			// The first character is parsed as the key; a non-digit makes Byte.valueOf throw, and
			// the method returns null.
			byte key = Byte
					.valueOf(new String(new byte[] { categoryNameB[0] }))
					.byteValue();
			for (int i = 1; i < categoryNameB.length; i++) {
				byte c = categoryNameB[i];
				byte id = gChar2Id[c];
				if (id != -1) {
					// Adding 62 before the subtraction keeps the result non-negative; id 1 with
					// key 3 gives (62 + 1 - 3) % 62 = 60, which undoes the shift in category2Name.
					categoryNameB[i] = gId2Char[(byte) ((62 + id - key) % 62)];
				}
			}
			// substring(1) drops the key digit.
			return new String(categoryNameB).substring(1);
		} catch (Exception e) {
			return null;
		}
	}

	public WaConfig() {
		// Every new config starts at LEVEL_OTHER with that level's limits, so a config built here
		// is never left at LEVEL_NONE.
		init(LEVEL_OTHER);
	}

	public boolean isDisable() {
		return mIsDisable;
	}

	public void setDisable(boolean isDisable) {
		mIsDisable = isDisable;
	}

	public int getLevel() {
		return mLevel;
	}

	public int getMax() {
		return mMax;
	}

	public int getMaxCycleSaved() {
		return mMaxCycleSaved;
	}

	public long getCycleSavedTime() {
		return mCycleSavedTime;
	}

	public boolean isUploadOnlyWifi() {
		return mUploadOnlyWifi;
	}

	public Collection<String> getAutoWaKeys() {
		return mAutoWaKeys;
	}

	private static String getAppPkgDir() {
		return WaAdapterHelper.getInstance().getSavedDir();
	}

	public static String getUploadPath() {
		// All paths sit under the adapter's saved directory plus /wa; the uploaded, Wi-Fi and
		// mobile folders are nested inside the upload folder.
		return getAppPkgDir() + "/wa/ul";
	}

	public static String getUploadedPath() {
		return getAppPkgDir() + "/wa/ul/uld";
	}

	public static String getWifiPath() {
		return getAppPkgDir() + "/wa/ul/wf";
	}

	public static String getMobilePath() {
		return getAppPkgDir() + "/wa/ul/mb";
	}

	public static String getSavePath() {
		return getAppPkgDir() + "/wa/sv";
	}

	public static File getWaDir() {
		return new File(getAppPkgDir() + "/wa");
	}

	private static HashMap<String, WaConfig> gWaConfig = new HashMap<String, WaConfig>();

	public static WaConfig getInstance(String category) {
		// A category is resolved only once, and later calls return the cached object, including a
		// null result from getConfig for a null category.
		synchronized (WaConfig.class) {
			WaConfig config = null;
			if (gWaConfig.containsKey(category)) {
				config = gWaConfig.get(category);
			} else {
				config = WaConfig.getConfig(category);
				gWaConfig.put(category, config);
			}
			return config;
		}
	}

	/**
	 * Sets the level and its preset limits; an unknown level is stored but leaves mMax,
	 * mMaxCycleSaved and mCycleSavedTime unchanged. Returns this for chaining.
	 */
	public WaConfig init(int level) {
		mLevel = level;
		switch (mLevel) {
		case LEVEL_FORCE:
			mMax = 200;
			mMaxCycleSaved = 50;
			mCycleSavedTime = 50 * 60 * 1000;
			break;
		case LEVEL_IMPORTANT:
			mMax = 150;
			mMaxCycleSaved = 40;
			mCycleSavedTime = 40 * 60 * 1000;
			break;
		case LEVEL_SYSTEM:
			mMax = 100;
			mMaxCycleSaved = 30;
			mCycleSavedTime = 30 * 60 * 1000;
			break;
		case LEVEL_BUSINESS_CORE:
			mMax = 80;
			mMaxCycleSaved = 20;
			mCycleSavedTime = 20 * 60 * 1000;
			break;
		case LEVEL_BUSINESS:
			mMax = 50;
			mMaxCycleSaved = 15;
			mCycleSavedTime = 15 * 60 * 1000;
			break;
		case LEVEL_OTHER:
			mMax = 30;
			mMaxCycleSaved = 10;
			mCycleSavedTime = 10 * 60 * 1000;
			break;
		default:
			break;
		}
		return this;
	}

	public static WaConfig getConfig(String category) {
		// A registered category returns the shared registry instance directly, so the disable set
		// is not applied to it here.
		WaConfig config = gCategory2Config.get(category);
		if (config == null) {
			config = create(category);
		}
		return config;
	}

	public WaConfig buildAutoWaKeys(String... keys) {
		// Arrays.asList gives a fixed-size list backed by the passed array.
		mAutoWaKeys = Arrays.asList(keys);
		return this;
	}

	public WaConfig buildUploadOnlyWifi(boolean isUploadOnlyWifi) {
		mUploadOnlyWifi = isUploadOnlyWifi;
		return this;
	}

	public void setMax(int max) {
		mMax = max;
	}

	public void setMaxCycleSaved(int maxCycleSaved) {
		mMaxCycleSaved = maxCycleSaved;
	}

	public void setCycleSavedTime(long cycleSavedTime) {
		mCycleSavedTime = cycleSavedTime;
	}

	private static WaConfig create(String categoryId) {
		if (categoryId == null)
			return null;

		// getConfig calls this only after the registry lookup failed, so this normally builds a
		// new LEVEL_OTHER config and logs the stack.
		WaConfig config = gCategory2Config.get(categoryId);
		if (config == null) {
			config = new WaConfig();
			Log.e("WaConfig", "config is null", new Throwable());
		}

		if (mDisableWaCategorys != null
				&& mDisableWaCategorys.contains(categoryId)) {
			config.mIsDisable = true;
		}

		if (config == null || config.mLevel == LEVEL_NONE) {
			// A config left at LEVEL_NONE is rejected with an Error instead of being returned.
			throw new Error();
		}

		return config;
	}

	private static IAdapterSetter gAdapterSetter = null;

	public static void setAdapterSetter(IAdapterSetter adapterSetter) {
		gAdapterSetter = adapterSetter;
	}

	public static void setAdapter(WaAdapterInterface adapter) {
		// Without a registered setter, the adapter is ignored.
		if (gAdapterSetter != null) {
			gAdapterSetter.setAdapter(adapter);
		}
	}

	public static interface IAdapterSetter {
		public void setAdapter(WaAdapterInterface adapter);
	}
}
