package com.brirazo.toolkits;

public class MathUtil {
	// how many units cover value (value rounded up to a multiple of unit, counted in units)
	public static int UP(int value, int unit) {
		return -Math.floorDiv(-value, unit);
	}
}
