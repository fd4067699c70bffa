package com.uc.base.wa.model;

import com.uc.base.wa.adapter.WaAdapterHelper;
import com.uc.base.wa.cache.AvgStruct;
import com.uc.base.wa.cache.WaTmpBody;
import com.uc.base.wa.config.WaConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saved wa files: one folder per level under WaConfig.getSavePath(), one file per save, named
 * category2Name(category) + "_" + time + ".wa", holding one wa line per body row and one for the
 * aggregates.
 */
public class WaModel {

	public static String genDirsPath(int level) {
		return WaConfig.getSavePath() + "/" + level;
	}

	/**
	 * Writes the rows through the adapter and returns how many body rows were written, 0 when the
	 * file could not be written.
	 */
	public static int save(long time, String dir, String category, HashMap<String, String> head,
			ArrayList<HashMap<String, String>> body, WaTmpBody tmpBody) {
		String name = WaConfig.category2Name(category);
		if (name == null) {
			return 0;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rows = 0;
		if (body != null) {
			for (HashMap<String, String> row : body) {
				write(out, category, head, row);
				rows++;
			}
		}

		if (tmpBody != null) {
			HashMap<String, String> aggregates = new HashMap<String, String>();
			aggregates.putAll(tmpBody.getLastBody());
			for (Map.Entry<String, AvgStruct> entry : tmpBody.getAvgBody().entrySet()) {
				aggregates.put(entry.getKey(), String.valueOf(entry.getValue().getValue()));
			}
			for (HashMap<String, Long> longs : Arrays.asList(tmpBody.getSumBody(),
					tmpBody.getMaxBody(), tmpBody.getMinBody())) {
				for (Map.Entry<String, Long> entry : longs.entrySet()) {
					aggregates.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			write(out, category, head, aggregates);
		}

		File file = new File(dir, name + "_" + time + ".wa");
		if (!WaAdapterHelper.getInstance().encodeData2File(out.toByteArray(), file)) {
			return 0;
		}
		return rows;
	}

	private static void write(ByteArrayOutputStream out, String category,
			HashMap<String, String> head, HashMap<String, String> row) {
		LinkedHashMap<String, String> line = new LinkedHashMap<String, String>();
		line.put("ct", category);
		if (head != null) {
			line.putAll(head);
		}
		line.putAll(row);
		byte[] bytes = convertWaLineData(line);
		out.write(bytes, 0, bytes.length);
	}

	/**
	 * One wa line: k=v pairs joined by '`' and ended by '\n'.
	 */
	public static byte[] convertWaLineData(Map<String, String> data) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (builder.length() > 0) {
				builder.append('`');
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return builder.append('\n').toString().getBytes();
	}

	/**
	 * Deletes an uploaded file or folder once it is older than the keep time.
	 */
	public static void clearUploadedFile(File file) {
		if (isExpired(file)) {
			delete(file);
		}
	}

	/**
	 * Deletes the saved and staged files older than the keep time.
	 */
	public static void checkAndClearFile() {
		ArrayList<String> dirs = new ArrayList<String>();
		for (int level : WaConfig.LEVELS) {
			dirs.add(genDirsPath(level));
		}
		dirs.add(WaConfig.getWifiPath());
		dirs.add(WaConfig.getMobilePath());
		for (String dir : dirs) {
			File[] files = new File(dir).listFiles();
			if (files != null) {
				for (File file : files) {
					clearUploadedFile(file);
				}
			}
		}
	}

	private static boolean isExpired(File file) {
		return System.currentTimeMillis() - file.lastModified() > WaConfig.getKeepTime();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}
}
