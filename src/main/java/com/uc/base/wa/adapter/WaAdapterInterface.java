/*
 * Declares the host services the logging code calls into: posting a byte buffer to a URL and
 * reporting the result, and remembering the last upload time. It also covers network type checks,
 * header and id strings, server URL and payload encoding, file encode and decode, the save
 * directory and a failure hook.
 */
package com.uc.base.wa.adapter;

import java.io.File;

public interface WaAdapterInterface {
	public interface IWaLogHelper {
		public byte[] getLogBuf();
	}
	
	public static class WaUploadRetStruct {
		public int statusCode;
		public int uploadedSize;
		public byte[] retByteArray;

		public Exception exception;
	}
	
	public WaUploadRetStruct upload(String url, byte[] logBuf);
	public void onUpload(int ret, IWaLogHelper waLogHelper);
	
	public void setWaUploadedTime(long value);
	public long getWaUploadedTime();
	
	public boolean isWifiNetwork();
	public boolean isMobileNetwork();
	
	public String getPublicHead();
	public String getUUID();
	
	public String getWaServerUrl();
	public String getEncodedTypeForUploading();
	public String fillUcParamInUrl(String url);
	public byte[] encodeForUploading(byte[] dataByteArray);
	
	public byte[] decodeFile2Data(File file);
	public boolean encodeData2File(byte[] dataByteArray, File file);

	public String getSavedDir();
	
	public void assertFail(String why);
}
