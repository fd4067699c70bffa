/*
 * Gives an item's value for a head or body key, plus extra body fields.
 */
package com.uc.base.wa.cache;

import java.util.HashMap;

public interface WaCacheItemInterface {
	
	public String getData(String key);
	
	public HashMap<String, String> genProtocolBodyData();
	
}
