/*
 * Converts between JSON text (org.json) and Java objects by reflection. toJson dispatches on List,
 * Map, Object[] or a plain object, and the helpers recurse through nested values. From plain
 * objects they write only fields marked with TrackField whose required() is false, under the
 * annotation's value or else the field name. fromJson parses a JSON object into a Map, with nested
 * arrays and objects turned into Lists and Maps, or into a new instance of the class, filling
 * every declared field through setFieldValue. Failures are swallowed and logged or printed, so a
 * null result can mean bad input as well as empty data.
 */
package com.netease.leihuo.tracker.util;

import com.netease.leihuo.tracker.annotation.TrackField;
import com.netease.leihuo.tracker.internal.AdLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json序列化工具
 */

public final class JsonUtil {

    /**
     * 把json字符串转换为对象
     */
    public static <T> T fromJson(String json, Class<T> tClass) {
        if (json == null) return null;
        try {
            // Text that is not a JSON object, such as a top-level array, throws here and yields
            // null.
            JSONObject jsonObject = new JSONObject(json);
            // This is true when tClass is Map or a supertype such as Object, so fromJson(json,
            // Object.class) also yields a HashMap; HashMap.class does not take this path.
            if (tClass.isAssignableFrom(Map.class)) {
                Map<String, Object> map = new HashMap<>();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    Object javaObject = jsonObject.get(next);
                    // Nested values are converted recursively, so {"a":[1,{"b":2}]} gives a ->
                    // List[1, Map{b=2}].
                    javaObject = toJavaValue(javaObject);
                    map.put(next, javaObject);
                }
                return (T) map;
            }
            // Needs an accessible no-argument constructor; without one, the exception is caught
            // and null is returned.
            T model = tClass.newInstance();
            // Only fields declared by tClass itself are filled, not inherited ones. Unlike
            // toJsonObject, fields without TrackField are read as well, under their own names.
            Field[] declaredFields = tClass.getDeclaredFields();
            for (Field field : declaredFields) {
                TrackField trackField = field.getAnnotation(TrackField.class);
                String mappedName = trackField == null ? "" : trackField.value();
                field.setAccessible(true);
                // An annotation whose value is empty falls back to the field name.
                if (mappedName == null || mappedName.length() == 0) {
                    mappedName = field.getName();
                }
                setFieldValue(model, field, jsonObject, mappedName);
            }
            return model;
        } catch (Exception e) {
            // Any parse or reflection failure gives null, the same result as null input.
            return null;
        }
    }

    public static String toJson(Object data) {
        if (data == null) return null;
        try {
            // List and Map are tested before Object[], and anything else goes through field
            // reflection, so a bare String or number gives null, because toJsonObject rejects
            // simple values.
            if (data instanceof List) {
                JSONArray array = listToJsonArray((List)data);
                // An empty list gives null rather than "[]", because listToJsonArray returns null
                // for an empty list.
                return array == null ? null : array.toString();
            } else if (data instanceof Map) {
                JSONObject object = mapToJsonObject(data);
                return object == null ? null : object.toString();
            } else if (data instanceof Object[]) {
                JSONArray array = arrayToJsonArray((Object[])data);
                return array == null ? null : array.toString();
            } else {
                JSONObject object = toJsonObject(data);
                return object == null ? null : object.toString();
            }
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
        return null;
    }

    /**
     * Null elements are dropped, and nested containers that convert to null are skipped, so
     * positions can shift: [1, null, [], "a"] becomes [1,"a"] because the empty inner list gives
     * null.
     */
    private static JSONArray listToJsonArray(List data) {
        if (data == null || data.isEmpty()) return null;
        try {
            JSONArray array = new JSONArray();
            for (Object obj : data) {
                if (obj == null) continue;
                if (obj instanceof List) {
                    JSONArray objArray = listToJsonArray((List) obj);
                    if (objArray != null) array.put(objArray);
                } else if (obj instanceof Map) {
                    JSONObject objObject = mapToJsonObject(obj);
                    if (objObject != null) array.put(objObject);
                } else if (obj instanceof Object[]) {
                    JSONArray objArray = arrayToJsonArray((Object[])obj);
                    if (objArray != null) array.put(objArray);
                } else if (isSimpleValue(obj)) {
                    array.put(obj);
                } else {
                    JSONObject objObject = toJsonObject(obj);
                    if (objObject != null) array.put(objObject);
                }
            }
            return array;
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
        return null;
    }

    /**
     * Unlike the list version, an empty array gives []. A null element fails every check and
     * reaches toJsonObject, where data.getClass() throws inside its try, so null comes back and
     * nothing is added.
     */
    private static JSONArray arrayToJsonArray(Object[] obj) {
        if (obj == null) return null;
        try {
            JSONArray array = new JSONArray();
            for (Object aObj: obj) {
                if (aObj instanceof List) {
                    JSONArray objArray = listToJsonArray((List) aObj);
                    if (objArray != null) array.put(objArray);
                } else if (aObj instanceof Map) {
                    JSONObject objObject = mapToJsonObject(aObj);
                    if (objObject != null) array.put(objObject);
                } else if (isSimpleValue(aObj)) {
                    array.put(aObj);
                } else if (aObj instanceof Object[]) {
                    JSONArray objArray = arrayToJsonArray((Object[])aObj);
                    if (objArray != null) array.put(objArray);
                } else {
                    JSONObject objObject = toJsonObject(aObj);
                    if (objObject != null) array.put(objObject);
                }
            }
            return array;
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
        return null;
    }

    /**
     * Sets one field from the JSON key mappedName, choosing the conversion by the field's declared
     * type. A missing key gives 0 for numbers, "" for String (optString's default) and null for
     * List, Map and arrays. Fields of any other type, such as boolean or a nested model, keep the
     * value the constructor gave them. A field declared as Object or Number takes the first
     * branch, because those types are assignable from Integer, and receives optInt.
     */
    private static void setFieldValue(Object model, Field field, JSONObject jsonObject, String mappedName) {
        if (field == null) return;
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        try {
            if (fieldType.isAssignableFrom(Integer.class) || fieldType.isAssignableFrom(int.class)) {
                // optInt coerces numbers and numeric strings, truncating 3.7 to 3; a missing or
                // non-numeric value becomes 0.
                field.set(model, jsonObject.optInt(mappedName, 0));
            } else if (fieldType.isAssignableFrom(Float.class) || fieldType.isAssignableFrom(float.class)) {
                // Read as a double and narrowed, so digits beyond float precision are lost.
                field.set(model, (float) jsonObject.optDouble(mappedName, 0));
            } else if (fieldType.isAssignableFrom(Long.class) || fieldType.isAssignableFrom(long.class)) {
                field.set(model, jsonObject.optLong(mappedName, 0));
            } else if (fieldType.isAssignableFrom(Double.class) || fieldType.isAssignableFrom(double.class)) {
                field.set(model, jsonObject.optDouble(mappedName, 0));
            } else if (fieldType.isAssignableFrom(String.class)) {
                field.set(model, jsonObject.optString(mappedName));
            } else if (fieldType.isAssignableFrom(List.class)) {
                JSONArray array = jsonObject.optJSONArray(mappedName);
                if (array == null) {
                    field.set(model, null);
                } else {
                    int length = array.length();
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        // Elements keep their org.json form, so a nested array or object stays a
                        // JSONArray or JSONObject here, unlike in the Map branch below.
                        Object obj = array.get(i);
                        list.add(obj);
                    }
                    field.set(model, list);
                }
            } else if (fieldType.isAssignableFrom(Map.class)) {
                JSONObject object = jsonObject.optJSONObject(mappedName);
                if (object == null) {
                    field.set(model, null);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key != null) {
                            Object obj = object.opt(key);
                            // A JSON null arrives as JSONObject.NULL, which is not null, so it is
                            // kept. Nested arrays and objects become Lists and Maps, as in fromJson's
                            // Map path, so that toJson writes them out again.
                            if (obj != null) map.put(key, toJavaValue(obj));
                        }
                    }
                    field.set(model, map);
                }
            } else if (fieldType.isArray()) {
                JSONArray array = jsonObject.optJSONArray(mappedName);
                if (array == null) {
                    field.set(model, null);
                } else {
                    int length = array.length();
                    // The array has the field's own component type, so a JSON number stored into a
                    // String[] throws ArrayStoreException. For a primitive array such as int[],
                    // the cast to Object[] throws instead. Either way the catch below leaves the
                    // field unset.
                    Object[] objects = (Object[]) Array.newInstance(fieldType.getComponentType(), length);
                    for (int i = 0; i < length; i++) {
                        Object obj = array.get(i);
                        objects[i] = obj;
                    }
                    field.set(model, objects);
                }
            }
        } catch (Exception e) {
            // A failure on one field is printed and does not stop fromJson from filling the
            // others.
            e.printStackTrace();
        }
    }

    /**
     * A null value is written as "", while an empty list, an empty List or Object[] element chain,
     * or any container that converts to null is left out entirely.
     */
    private static void putJsonValue(JSONObject object, String key, Object value) {
        if (key == null || key.length() == 0) return;
        try {
            if (value == null) {
                object.put(key, "");
            } else if (value instanceof Map) {
                JSONObject valueObject = mapToJsonObject(value);
                if (valueObject != null) object.put(key, valueObject);
            } else if (value instanceof List) {
                JSONArray valueArray = listToJsonArray((List) value);
                if (valueArray != null) object.put(key, valueArray);
            } else if (value instanceof Object[]) {
                JSONArray valueArray = arrayToJsonArray((Object[]) value);
                if (valueArray != null) object.put(key, valueArray);
            } else if (isSimpleValue(value)) {
                // Simple values are stored as they are, which keeps numbers as JSON numbers and
                // booleans as JSON booleans.
                object.put(key, value);
            } else {
                JSONObject valueObject = toJsonObject(value);
                if (valueObject != null) object.put(key, valueObject);
            }
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
    }

    /**
     * Recursively turns JSONArray into ArrayList and JSONObject into HashMap; anything else,
     * including JSONObject.NULL, is returned unchanged. An element that fails to read is printed
     * and skipped, so a list can come back shorter than the array.
     */
    private static Object toJavaValue(Object javaObject) {
        if (javaObject == null) {
            return null;
        } else if (javaObject instanceof JSONArray) {
            JSONArray array = (JSONArray) javaObject;
            List list = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    Object value = toJavaValue(array.get(i));
                    list.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        } else if (javaObject instanceof JSONObject) {
            JSONObject object = (JSONObject) javaObject;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    Object value = toJavaValue(object.get(key));
                    map.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return map;
        }
        return javaObject;
    }

    private static JSONObject toJsonObject(Object data) {
        // Callers drop this null, so a simple value never becomes a nested object.
        if (isSimpleValue(data)) return null;
        try {
            JSONObject object = new JSONObject();
            // Only fields declared by data's own class are written, so inherited fields are not.
            Field[] fields = data.getClass().getDeclaredFields();
            for (Field field : fields) {
                TrackField trackField = field.getAnnotation(TrackField.class);
                if (trackField == null || trackField.required()) continue;
                String mappedName = trackField.value();
                field.setAccessible(true);
                if (mappedName == null || mappedName.length() == 0) {
                    mappedName = field.getName();
                }
                // An exception while reading any one field aborts the whole object and returns
                // null, unlike setFieldValue, which continues field by field.
                Object value = field.get(data);
                putJsonValue(object, mappedName, value);
            }
            return object;
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
        return null;
    }

    private static JSONObject mapToJsonObject(Object map) {
        if (map == null) return null;
        if (!(map instanceof Map)) return null;
        try {
            Map<?, ?> map1 = (Map<?, ?>) map;
            JSONObject object = new JSONObject();
            Set<? extends Map.Entry<?, ?>> entries = map1.entrySet();
            for (Map.Entry<?, ?> entry : entries) {
                // Entries with a null key or null value are skipped, so unlike a null field value
                // they do not become "".
                if (entry.getKey() == null || entry.getValue() == null) continue;
                // Keys become strings through toString, so a map holding both 1 and "1" produces a
                // single key, and the entry iterated later overwrites the earlier one.
                putJsonValue(object, entry.getKey().toString(), entry.getValue());
            }
            return object;
        } catch (Exception e) {
            AdLogger.getLogger().info("JsonUtil", e.getMessage());
        }
        return null;
    }

    /**
     * Decides which values go into JSON as they are. Other types such as Short, Byte or BigDecimal
     * count as objects and pass through toJsonObject, where no TrackField fields are found, so a
     * Short value is written as {}.
     */
    private static boolean isSimpleValue(Object data) {
        try {
            // Because these classes are final, this holds only when data's class is exactly
            // Integer, Float, Double, Long, Character, Boolean or String.
            return data != null && (data.getClass().isAssignableFrom(Integer.class)
                    || data.getClass().isAssignableFrom(int.class)
                    || data.getClass().isAssignableFrom(Float.class)
                    || data.getClass().isAssignableFrom(float.class)
                    || data.getClass().isAssignableFrom(Double.class)
                    || data.getClass().isAssignableFrom(double.class)
                    || data.getClass().isAssignableFrom(long.class)
                    || data.getClass().isAssignableFrom(Long.class)
                    || data.getClass().isAssignableFrom(char.class)
                    || data.getClass().isAssignableFrom(Character.class)
                    || data.getClass().isAssignableFrom(Boolean.class)
                    || data.getClass().isAssignableFrom(String.class));
        } catch (Exception e) {
            return false;
        }
    }
}
