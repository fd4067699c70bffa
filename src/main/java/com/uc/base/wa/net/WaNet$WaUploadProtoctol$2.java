package com.uc.base.wa.net;

import java.util.Comparator;

// Orders file names by their first character, then by the timestamp between the last '_' and ".wa".
class WaNet$WaUploadProtoctol$2 implements Comparator<String> {
	final WaNet.WaUploadProtoctol uploadProtoctol;

	WaNet$WaUploadProtoctol$2(WaNet.WaUploadProtoctol protoctol) {
		this.uploadProtoctol = protoctol;
	}
	/**
	 * Timestamps compare as numbers, so "a_5.wa" sorts before "a_12.wa". Nulls and names shorter
	 * than 2 count as equal. A missing '_' or ".wa", or a non-numeric timestamp, returns -1.
	 */
	public int compare(String str1, String str2) {
		try {
			int result;
			if ((str1 == null) || (str2 == null)
					|| (str1.length() < 2)
					|| (str2.length() < 2)) {
				result = 0;
			} else {
				byte[] p1 = str1.getBytes();
				byte[] p2 = str2.getBytes();
				if (p1[0] == p2[0]) {
					long time1 = Long.valueOf(str1.substring(
							str1.lastIndexOf("_") + 1,
							str1.indexOf(".wa")));
					long time2 = Long.valueOf(str2.substring(
							str2.lastIndexOf("_") + 1,
							str2.indexOf(".wa")));
					if (time1 == time2)
						result = 0;
					else if (time1 < time2)
						result = -1;
					else
						result = 1;
				} else if (p1[0] >= p2[0])
					result = 1;
				else
					result = -1;
			}

			return result;
		} catch (Exception e) {
		}
		return -1;
	}
}
