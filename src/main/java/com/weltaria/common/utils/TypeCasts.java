/*
 * Unchecked casts of an Object to list-of-map or map types with String keys; the same object comes
 * back uncopied, null passes through, and a wrong element type fails only when an entry is read.
 */
package com.weltaria.common.utils;

import java.util.List;
import java.util.Map;

/**
 * @Description: 不复制的类型转换，返回同一个对象
 */
@SuppressWarnings("unchecked")
public class TypeCasts {

	public static List<Map<String, String>> CastToList_SS(Object obj) {
		return (List<Map<String, String>>) obj;
	}

	public static List<Map<String, Object>> CastToList_SO(Object obj) {
		return (List<Map<String, Object>>) obj;
	}

	public static Map<String, String> CastToMap_SS(Object obj) {
		return (Map<String, String>) obj;
	}

	public static Map<String, Object> CastToMap_SO(Object obj) {
		return (Map<String, Object>) obj;
	}
}
