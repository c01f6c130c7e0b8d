package com.obrinex.core.service;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for serialization/deserialization objects by {@link DataContract}/{@link DataMember} annotations.
 * <p>
 * <b>Note:</b> Supports only {@link String} and {@link Map} fields marked with the {@link DataMember} annotation.
 * Maps are serialized as arrays of Key/Value objects.
 * <p>
 * 1. Declaring DataContract object:
 * <pre>
 *  {@code
 *      @DataContract
 *      public class AppSettings {
 *
 *          @DataMember
 *          private Map<String, String> values;
 *
 *          public Map<String, String> getValues() {
 *              return values;
 *          }
 *
 *          public void setValues(Map<String, String> values) {
 *              this.values = values;
 *          }
 *       }
 *  }
 * </pre>
 * 2. Serialization:
 *  <pre>
 *  {@code
 *      Map<String, String> map1 = new HashMap<String, String>();
 *      map1.put("k1", "v1");
 *      appSettings.setValues(map1);
 *      DataContractSerializer<AppSettings> serializer = new DataContractSerializer<>(AppSettings.class);
 *      String json = serializer.serialize(appSettings);
 *  }
 * </pre>
 * 3. Deserialization:
 *  <pre>
 *  {@code
 *      DataContractSerializer<AppSettings> serializer = new DataContractSerializer<>(AppSettings.class);
 *      AppSettings appSettings = serializer.deserialize(json);
 *  }
 * </pre>
 */
public class DataContractSerializer<T> {

    // Message keys while serialization to json format
    private static final String PARAMETER_KEY = "Key";
    private static final String PARAMETER_VALUE = "Value";

    /**
     * Gson's internal accessor is used to open private and protected fields for reading and
     * writing.
     */
    private final ReflectionAccessor accessor = ReflectionAccessor.getInstance();

    private Class<T> type;

    /**
     * Prepare class fields for serialization/deserialization.
     *
     * @param type the type to serialize/deserialize.
     */
    public DataContractSerializer(Class<T> type) {
        // The check relies on DataContract having RUNTIME retention; a type without the annotation
        // is rejected at construction.
        if (!type.isAnnotationPresent(DataContract.class)) {
            throw new IllegalStateException("Type " + type + " must be data contract");
        }

        this.type = type;
    }

    /**
     * Return JSON string data representation of the object of the serializer's type.
     *
     * @param obj the type instance.
     * @return JSON string data representation.
     * @throws IllegalAccessException serialize error.
     * @throws JSONException serialize error.
     */
    public String serialize(T obj) throws IllegalAccessException, JSONException {
        JSONObject json = new JSONObject();

        // getDeclaredFields returns only fields declared on the type itself, so inherited members
        // are never serialized.
        for (Field field : type.getDeclaredFields()) {

            if (field.isAnnotationPresent(DataMember.class)) {
                // allow access this field, for private and protected
                accessor.makeAccessible(field);

                // Null members are omitted from the JSON, so deserializing the result leaves those
                // fields at their default values.
                if (field.get(obj) == null) {
                    continue;
                }

                Class fieldClass = field.getType();
                String fieldName = field.getName();

                // Field types are compared exactly. A member declared as HashMap or any other type
                // hits the exception below and aborts the whole call.
                if (fieldClass == String.class) {
                    // add field name and value to JSON object
                    json.put(fieldName, field.get(obj));
                } else if (fieldClass == Map.class) {

                    // add parameters to JSONObject
                    json.put(fieldName, getSerializableObject((Map) field.get(obj)));
                } else {
                    throw new UnsupportedOperationException("Data member does not support type " + fieldClass);
                }
            }
        }

        return json.toString();
    }

    /**
     * Deserialize JSON string to the serializer's type.
     *
     * @param jsonString JSON string.
     * @return Object of the type passed to the constructor.
     * @throws Exception deserializer error.
     */
    public T deserialize(String jsonString) throws Exception {
        JSONObject jsonResponse = new JSONObject(jsonString);
        // newInstance needs an accessible no-argument constructor on the contract type.
        T instance = this.type.newInstance();

        for (Field field : this.type.getDeclaredFields()) {
            String name = field.getName();

            // JSON keys with no annotated field are ignored, and absent keys leave the field
            // untouched.
            if (!jsonResponse.has(name) || !field.isAnnotationPresent(DataMember.class)) {
                continue;
            }

            Object value = jsonResponse.get(name);
            // allow access this field, for private and protected
            accessor.makeAccessible(field);

            Class fieldClass = field.getType();

            if (fieldClass == String.class) {
                // The JSON value is assigned as is. A number or JSON null in a String member makes
                // field.set throw IllegalArgumentException.
                field.set(instance, value);
            } else if (fieldClass == Map.class) {
                // A Map member whose JSON value is not an array is skipped and stays at its
                // default.
                if (value instanceof JSONArray) {
                    field.set(instance, deserializeMapType((JSONArray) value));
                }
            } else {
                throw new UnsupportedOperationException("Data member does not support type " + fieldClass);
            }
        }

        return instance;
    }

    /**
     * Deserialize {@link JSONArray} to {@link Map}&lt;Object, Object&gt;.<br/>
     * @param jsonArray {@link JSONArray} to deserialize.
     * @return Deserialize collection.
     * @throws JSONException
     */
    public Map<Object, Object> deserializeMapType(JSONArray jsonArray) throws JSONException {
        // Entries without a Key are dropped, and a missing Value is stored as null. With a
        // repeated Key the last entry wins: [{"Key":"a","Value":1},{"Key":"a","Value":2}] gives
        // {a=2}.
        Map<Object, Object> map = new HashMap<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Throws JSONException if an array element is not an object.
            JSONObject item = jsonArray.getJSONObject(i);
            Object key = item.opt(PARAMETER_KEY);
            if (key != null) {
                Object value = item.opt(PARAMETER_VALUE);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * The method for converting data to serializable object.<br/>
     * The following method is used for converting data to serializable object.
     *
     * @param parameters the parameters.
     * @return JSONArray
     * @throws JSONException any exception in json
     */
    public JSONArray getSerializableObject(Map<Object, Object> parameters) throws JSONException {
        // Each entry becomes one Key/Value object, so {k1=v1} gives [{"Key":"k1","Value":"v1"}].
        // Array order follows the map's iteration order.
        JSONArray parametersJson = new JSONArray();

        for (Map.Entry<Object, Object> parameter : parameters.entrySet()) {
            JSONObject parameterJson = new JSONObject();
            parameterJson.put(PARAMETER_KEY, parameter.getKey());
            parameterJson.put(PARAMETER_VALUE, parameter.getValue());

            parametersJson.put(parameterJson);
        }

        return parametersJson;
    }

    /**
     * <b>Designation:</b> Deserialize json as array to Map.<br/>
     * <b>Note:</b> Use following method for deserializing message with specific field{@code MessageJSON [ { .. }, { .. } ..]}.
     * <pre>{@code
     *      String json = {"EntitySchemaName" : "SomeEntity",
     *                     "MessageJSON" : [ {
     *                                        "Key" : "ColumnLabel1",
     *                                        "Value" : "Value1",
     *                                      },
     *                                      {
     *                                         "Key" : "ColumnLabel2",
     *                                         "Value" : "Value2",
     *                                      } ]
     *                     }
     *      Map<String, String> deserializedMap = DataContractSerializer.deserializeMapMessage(json, "MessageJSON");
     * }</pre>
     * @param json source json.
     * @param keyMapArray array field in json to deserialize.
     * @param <K> map key type.
     * @param <V> map value type.
     * @return Map with filled values.
     * @throws JSONException
     */
    public static <K, V> Map<K, V> deserializeMapMessage(String json, String keyMapArray) throws JSONException {
        // Static variant that does not need a contract type. getJSONArray throws when the named
        // field is missing or not an array.
        Map<K, V> map = new HashMap<>();

        JSONArray array = new JSONObject(json).getJSONArray(keyMapArray);

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // The casts are unchecked, so a mismatched K or V only fails later in the caller, as
            // ClassCastException.
            K key = (K) item.opt(PARAMETER_KEY);
            if (key != null) {
                map.put(key, (V) item.opt(PARAMETER_VALUE));
            }
        }

        return map;
    }
}
