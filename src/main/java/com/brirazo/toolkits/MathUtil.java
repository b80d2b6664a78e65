package com.brirazo.toolkits;

public class MathUtil {
	// round value up to a multiple of unit
	public static int UP(int value, int unit) {
		return -Math.floorDiv(-value, unit) * unit;
	}
}
