/*
 * Writes a named field of an object by reflection, searching from its runtime class up through its
 * superclasses.
 */
package com.velridex.android.base.util;

import java.lang.reflect.Field;

public class BeanUtils {

	/**
	 * Sets a field by reflection, private ones and those declared in superclasses too. A field
	 * that the class doesn't have is left alone.
	 */
	public static void setFieldValue(Object object, String fieldName,
			Object value) {
		// The walk goes upward, so the nearest declaration wins and a subclass field hides a
		// same-named superclass field. The loop ends after Object, whose superclass is null.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(object, value);
				return;
			} catch (NoSuchFieldException e) {
				// 在父类中继续查找
			} catch (IllegalAccessException e) {
				// Access failures become unchecked, so callers don't have to declare reflection
				// exceptions.
				throw new IllegalStateException(e);
			}
		}
	}
}
