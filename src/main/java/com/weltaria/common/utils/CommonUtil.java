/*
 * Small helpers for dp-to-pixel conversion, format checks on strings (null always fails), and
 * decimal rounding.
 */
package com.weltaria.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import android.content.Context;

/**
 * @Description: 常用校验与换算
 */
public class CommonUtil {

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, which becomes
		// 15.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isEmail(String str) {
		return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** 中国大陆手机号 */
	public static boolean isMobile(String str) {
		return str != null && str.matches("1[3-9]\\d{9}");
	}

	public static boolean isNum(String str) {
		return str != null && str.matches("\\d+");
	}

	public static boolean isNumAlph(String str) {
		return str != null && str.matches("[0-9A-Za-z]+");
	}

	public static double round(double value, int scale) {
		// Going through Double.toString keeps the printed decimal value, so round(2.675, 2) gives
		// 2.68 rather than 2.67.
		return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
