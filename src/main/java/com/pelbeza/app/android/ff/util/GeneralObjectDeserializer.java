/*
 * Turns JSON text or a parsed tree into plain Java values: null, String, Number, Boolean, Object[]
 * for arrays and HashMap<String,Object> for objects, nested to any depth. The static fromJson
 * methods parse the input and pass the tree straight to deserialize, which calls itself for each
 * element. The type and context arguments are never read, so null is accepted for both.
 */
package com.pelbeza.app.android.ff.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GeneralObjectDeserializer implements JsonDeserializer<Object>{
    
    /**
     * A Gson instance with this deserializer registered for Object; the fromJson helpers below do
     * not use it.
     */
    public static final Gson generalGson = new GsonBuilder().registerTypeAdapter(Object.class, new GeneralObjectDeserializer()).create();

    // Gson keeps its own adapter for Object ahead of registered ones, so the tree goes through
    // deserialize directly.
    public static Object fromJson(String json) throws JsonParseException {
        return new GeneralObjectDeserializer().deserialize(JsonParser.parseString(json), Object.class, null);
    }
    
    /**
     * Does the same as the String variant but parses from a Reader; malformed input throws
     * JsonSyntaxException, a subclass of JsonParseException.
     */
    public static Object fromJson(Reader json) throws JsonParseException{
        return new GeneralObjectDeserializer().deserialize(JsonParser.parseReader(json), Object.class, null);
    }
    
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
          // JSON null maps to Java null, so in a result map an explicit null value and an absent
          // key both read back as null from get.
          if(json.isJsonNull())
              return null;
          else if( json.isJsonPrimitive()) {
              JsonPrimitive prim = json.getAsJsonPrimitive();
              // Numbers come back as Gson's Number rather than Integer or Double, so callers
              // convert them; parsing 3 gives a Number whose intValue is 3.
              if(prim.isString())
                  return prim.getAsString();
              else if( prim.isNumber())
                  return prim.getAsNumber();
              else if( prim.isBoolean())
                  return prim.getAsBoolean();
              else
                  return null;
          } else if( json.isJsonArray()) {
              JsonArray array = json.getAsJsonArray();
              // Elements keep their positions: [1, "a", null] becomes a three-slot array holding a
              // Number, "a" and null.
              Object[] result = new Object[array.size()];
              int i = 0;
              for( JsonElement entry : array) {
                  result[i++] = deserialize( entry, null, context);
              }
              return result;
          } else if( json.isJsonObject()) {
              JsonObject obj = json.getAsJsonObject();
              // HashMap does not keep key order, so {"b":1,"a":2} may iterate in either order.
              Map<String, Object> result = new HashMap<String, Object>();
              for( Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                  Object value = deserialize(entry.getValue(), null, context);
                  result.put(entry.getKey(), value);
              }
              return result;
          } else {
              throw new JsonParseException("Unknown JSON type for JsonElement " + json.toString());
          }
    }
}
