/*
 * Turns JSON text into an instance of a given class with one shared Gson instance that reads
 * primitive boolean fields leniently. Parse failures are logged and give a null result.
 */
package kr.co.mk.mbntv.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import kr.co.mk.mbntv.utils.CommonUtils;

public class JsonParser {

    /**
     * Registered for boolean.class, the primitive type, so fields of type Boolean keep Gson's
     * default handling. A number is true only when its int value is 1, so 2 or 0 give false. A
     * string is true only when it is exactly "Y", so "y" and "N" give false. Arrays and objects
     * throw.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(boolean.class, (JsonDeserializer<Boolean>) (json, typeOfT, context) -> {
                if (json.isJsonPrimitive()) {

                    JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();

                    if (jsonPrimitive.isBoolean()) {
                        return jsonPrimitive.getAsBoolean();
                    }

                    else if (jsonPrimitive.isNumber()) {
                        return jsonPrimitive.getAsInt() == 1;
                    }

                    else if (jsonPrimitive.isString()) {
                        return "Y".equals(jsonPrimitive.getAsString());
                    }
                }

                throw new JsonParseException("Wrong boolean value :" + json);

            }).create();


    /**
     * Returns null for a null source and for any exception from Gson, including the adapter's
     * JsonParseException.
     */
    public <T> T parseJson(String source, Class<T> clazz) {
        if (source == null)
            return null;

        T result = null;

        try {
            result = gson.fromJson(source, clazz);
        }
        catch (Exception e) {
            CommonUtils.debug(e);
        }

        return result;
    }
}
