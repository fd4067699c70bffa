package com.uc.base.wa.config;

/**
 * The keys one thread gathers: item head, item body, system head and system body. The forced
 * system keys are global and always pass WaCacheConfig.filterConfig.
 */
public class WaConfigItem implements Cloneable {
	private static String[] gForceSystemHead = null;
	private static String[] gForceSystemBody = null;

	private String[] mHeadConfig;
	private String[] mBodyConfig;
	private String[] mSystemHeadConfig;
	private String[] mSystemBodyConfig;

	public static void setForceCfg(String[] head, String[] body) {
		gForceSystemHead = head;
		gForceSystemBody = body;
	}

	public static String[] getForceSystemHead() {
		return gForceSystemHead;
	}

	public static String[] getForceSystemBody() {
		return gForceSystemBody;
	}

	public void buildHeadConfig(String[] config) {
		mHeadConfig = config;
	}

	public void buildBodyConfig(String[] config) {
		mBodyConfig = config;
	}

	public void buildSystemHeadConfig(String[] config) {
		mSystemHeadConfig = config;
	}

	public void buildSystemBodyConfig(String[] config) {
		mSystemBodyConfig = config;
	}

	public String[] getHeadConfig() {
		return mHeadConfig;
	}

	public String[] getBodyConfig() {
		return mBodyConfig;
	}

	public String[] getSystemHeadConfig() {
		return mSystemHeadConfig;
	}

	public String[] getSystemBodyConfig() {
		return mSystemBodyConfig;
	}

	/**
	 * True when no array holds a key; entries nulled by filterConfig hold none.
	 */
	public boolean isEmpty() {
		for (String[] config : new String[][] { mHeadConfig, mBodyConfig,
				mSystemHeadConfig, mSystemBodyConfig }) {
			if (config != null) {
				for (String key : config) {
					if (key != null) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Copies the arrays too, so nulling entries of the clone leaves this item and the shared
	 * system arrays untouched.
	 */
	@Override
	public WaConfigItem clone() {
		WaConfigItem item = new WaConfigItem();
		item.mHeadConfig = copy(mHeadConfig);
		item.mBodyConfig = copy(mBodyConfig);
		item.mSystemHeadConfig = copy(mSystemHeadConfig);
		item.mSystemBodyConfig = copy(mSystemBodyConfig);
		return item;
	}

	private static String[] copy(String[] config) {
		return config == null ? null : config.clone();
	}
}
