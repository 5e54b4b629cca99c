/*
 * Copies values from a flat JSON object into an object's public fields by reflection, matching
 * JSON keys to field names without regard to case. create() builds the target with its no-argument
 * constructor and then runs fill(). Only fields of type String, or primitive or boxed boolean,
 * byte, int, long, float and double, are set; fields of any other type are skipped.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBeanBinder {
	public static Object create(JSONObject jsonObject, Class<?> clz) throws JSONException {
		Object object = null;
		try {
			object = clz.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
		fill(jsonObject, object);
		return object;
	}

	/**
	 * Every public field, inherited ones included, is checked against every key, so a later key
	 * that differs only in case overwrites an earlier one. Values are read as strings and parsed
	 * by field type: {"Heading":"90.5"} sets a double field heading to 90.5. A parse failure is
	 * swallowed and the field keeps its prior value.
	 */
	public static void fill(JSONObject jsonObject, Object object) throws JSONException {
		for (Field field : object.getClass().getFields()) {
			String type = field.getType().getName();
			String tag = field.getName();
			// An empty object has length 0, so the null that names() returns for it is never
			// indexed.
			int length = jsonObject.length();
			JSONArray names = jsonObject.names();
			for (int j = 0; j < length; j++) {
				String name = names.getString(j);
				String value = jsonObject.getString(name);
				if (name.equalsIgnoreCase(tag)) {
					try {
						if (type.equals("boolean")) {
							field.setBoolean(object, Boolean.parseBoolean(value));
						} else if (type.equals(Boolean.class.getName())) {
							field.set(object, new Boolean(value));
						} else if (type.equals("byte")) {
							field.setByte(object, Byte.parseByte(value));
						} else if (type.equals("int")) {
							field.setInt(object, Integer.parseInt(value));
						} else if (type.equals(Byte.class.getName())) {
							field.set(object, new Byte(value));
						} else if (type.equals(Integer.class.getName())) {
							field.set(object, new Integer(value));
						} else if (type.equals(String.class.getName())) {
							field.set(object, value);
						} else if (type.equals("double")) {
							field.setDouble(object, Double.parseDouble(value));
						} else if (type.equals("float")) {
							field.setFloat(object, Float.parseFloat(value));
						} else if (type.equals(Float.class.getName())) {
							field.set(object, new Float(value));
						} else if (type.equals(Double.class.getName())) {
							field.set(object, new Double(value));
						} else if (type.equals("long")) {
							field.setLong(object, Long.parseLong(value));
						} else if (type.equals(Long.class.getName())) {
							field.set(object, new Long(value));
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
