/*
 * Static null and emptiness checks for objects, strings, collections, arrays and maps, each
 * returning a boxed Boolean; the isEmpty forms are true for null and the isNotEmpty forms false,
 * so callers need no null check of their own.
 */
package com.velridex.android.base.util;

import java.util.Collection;
import java.util.Map;

public class NullUtils {
	//---------------- Object --------------------------------
	public static Boolean isNull(Object obj) {
		return obj == null ? true:false;
	}

	public static Boolean isNotNull(Object obj) {
		return obj != null ? true:false;
	}
	//---------------- String --------------------------------
	public static Boolean isEmpty(String str) {
		// Whitespace is trimmed first, so "  " counts as empty and " a " does not.
		return isNull(str) || str.trim().length() == 0 ? true:false;
	}

	public static Boolean isNotEmpty(String str) {
		return isNotNull(str) && str.trim().length() > 0 ? true:false;
	}
	
	//---------------- Collection --------------------------------
	public static Boolean isEmpty(Collection<?> collection) {
		return isNull(collection) || collection.size() == 0 ? true:false;
	}

	public static Boolean isNotEmpty(Collection<?> collection) {
		return isNotNull(collection) && collection.size() > 0 ? true:false;
	}
	
	//---------------- Array --------------------------------
	public static Boolean isEmpty(Object[] array) {
		return isNull(array) || array.length == 0 ? true:false;
	}

	public static Boolean isNotEmpty(Object[] array) {
		return isNotNull(array) && array.length > 0 ? true:false;
	}
	
	//---------------- Map --------------------------------
	public static Boolean isEmpty(Map<?, ?> map) {
		return isNull(map) || map.isEmpty() ? true:false;
	}

	public static Boolean isNotEmpty(Map<?, ?> map) {
		return isNotNull(map) && !map.isEmpty() ? true:false;
	}
}
