/*
 * Holds one JSON text and turns it into a map, a list or an object of a given type, and turns
 * objects back into text. All of this goes through one shared Gson instance.
 */
package appnet.hstp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * JSON 文本与对象的转换，由 Gson 完成
 */
public class JSON {
    /**
     * serializeNulls keeps null fields in the output. LONG_OR_DOUBLE reads untyped numbers inside
     * a Map or List as Long when they are integral, so 1 becomes 1L and 1.5 becomes 1.5d; without
     * it, Gson would turn every such number into a Double.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final String text;

    public JSON(String text) {
        this.text = text;
    }

    public JSON(InputStream in) throws IOException {
        // The caller's stream is read to its end and then closed by try-with-resources, so it
        // cannot be used again afterwards.
        try (in) {
            this.text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public Map<String, Object> createMap() {
        return GSON.fromJson(text, Map.class);
    }

    public List<Object> createList() {
        return GSON.fromJson(text, List.class);
    }

    public boolean validateMap() {
        // validate runs first so that bad text returns false instead of letting the parse
        // exception escape. The text is then parsed a second time to check the kind of its root.
        return validate() && JsonParser.parseString(text).isJsonObject();
    }

    public boolean validateList() {
        return validate() && JsonParser.parseString(text).isJsonArray();
    }

    private boolean validate() {
        try {
            JsonParser.parseString(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public <T> T create(Type type) {
        return GSON.fromJson(text, type);
    }

    public static String mapToString(Map<?, ?> map) {
        return GSON.toJson(map);
    }

    public static String listToString(List<?> list) {
        return GSON.toJson(list);
    }

    public static String toString(Object object) {
        return GSON.toJson(object);
    }
}
