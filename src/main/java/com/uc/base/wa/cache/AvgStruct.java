/*
 * Pairs a double value with an int count n; set replaces both, and toString prints them as
 * value(n=count).
 */
package com.uc.base.wa.cache;

public class AvgStruct {
	private double mValue;
	private int mN;
	
	public AvgStruct(double value, int n) {
		mValue = value;
		mN = n;
	}
	
	public double getValue() {
		return mValue;
	}
	
	public int getN() {
		return mN;
	}
	
	public void set(int n, double value) {
		mN = n;
		mValue = value;
	}
	
	@Override
	public String toString() {
		return mValue + "(n=" + mN + ")";
	}
}
