/*
 * Each operation is an object with op and path, plus value or from, and its path becomes tokens
 * under a one-element holder so the document sits at index 0. add and remove do the edits;
 * replace, move and copy are built from them, and get walks a token path through child. Operations
 * run in order on one copy, so each sees the ones before it, and the caller's document is never
 * changed, even when an operation throws.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON Patch (RFC 6902) on Gson trees: add, remove, replace, move, copy and test, with JSON
 * Pointer paths (RFC 6901). apply works on a copy; any failing operation throws.
 */
public class JsonPatch {
    /**
     * Kept as given, not copied.
     */
    public final JsonArray ops;

    public JsonPatch(JsonArray ops) {
        this.ops = ops;
    }

    public static JsonPatch parse(String patch) {
        return new JsonPatch(JsonParser.parseString(patch).getAsJsonArray());
    }

    public JsonElement apply(JsonElement document) {
        // A one-element holder lets the root ("") be replaced like any other child.
        JsonArray root = new JsonArray();
        root.add(document.deepCopy());
        for (JsonElement e : ops) {
            JsonObject op = e.getAsJsonObject();
            // A missing op, path, value or from field makes get return null, and the next call
            // throws NullPointerException.
            String name = op.get("op").getAsString();
            List<String> path = pointer(op.get("path").getAsString());
            switch (name) {
                case "add": add(root, path, op.get("value").deepCopy()); break;
                case "remove": remove(root, path); break;
                // The path must already exist. On an array the new value lands in the same slot:
                // replace /1 on [x,y,z] removes y to give [x,z], then inserts v at 1 to give
                // [x,v,z].
                case "replace": remove(root, path); add(root, path, op.get("value").deepCopy()); break;
                case "move": {
                    List<String> from = pointer(op.get("from").getAsString());
                    // The removal comes first, so array indices in path are read after it: moving
                    // /0 to /2 on [x,y,z] gives [y,z] and then [y,z,x].
                    add(root, path, remove(root, from));
                    break;
                }
                // The deep copy keeps the two locations from sharing one tree.
                case "copy": add(root, path, get(root, pointer(op.get("from").getAsString())).deepCopy()); break;
                case "test":
                    // Gson elements compare by value, so equal objects and arrays pass.
                    if (!get(root, path).equals(op.get("value")))
                        throw new IllegalStateException("test failed at " + op.get("path").getAsString());
                    break;
                default: throw new IllegalArgumentException("unknown op " + name);
            }
        }
        return root.get(0);
    }

    // "" is the whole document; "/a/b" -> [a, b], with ~1 -> / and ~0 -> ~. The leading "0"
    // points into the holder array.
    public static List<String> pointer(String p) {
        if (!p.isEmpty() && !p.startsWith("/")) throw new IllegalArgumentException("bad pointer " + p);
        List<String> tokens = new ArrayList<>();
        tokens.add("0");
        if (p.isEmpty()) return tokens;
        // The split limit of -1 keeps trailing empty tokens, so "/a/" gives [0, a, ""]. ~1 is
        // replaced before ~0, so "~01" becomes "~1" and not "/".
        for (String t : p.substring(1).split("/", -1))
            tokens.add(t.replace("~1", "/").replace("~0", "~"));
        return tokens;
    }

    public static JsonElement get(JsonElement node, List<String> path) {
        for (String t : path) node = child(node, t);
        return node;
    }

    public static JsonElement child(JsonElement node, String token) {
        JsonElement res = null;
        if (node != null && node.isJsonObject()) res = node.getAsJsonObject().get(token);
        else if (node != null && node.isJsonArray()) res = node.getAsJsonArray().get(index(node.getAsJsonArray(), token, false));
        // Primitives, nulls and missing keys all leave res null and throw here.
        if (res == null) throw new IllegalStateException("no value at " + token);
        return res;
    }

    public static int index(JsonArray array, String token, boolean forAdd) {
        // "-" appends, but only for add.
        if (forAdd && token.equals("-")) return array.size();
        // Leading zeros such as "01" and signs are rejected. A long run of digits passes here, but
        // parseInt then throws NumberFormatException.
        if (!token.matches("0|[1-9][0-9]*")) throw new IllegalArgumentException("bad index " + token);
        int i = Integer.parseInt(token);
        // For an array of size 3, add accepts 0 to 3 and the other operations accept 0 to 2.
        if (i > array.size() || (!forAdd && i == array.size())) throw new IndexOutOfBoundsException("index " + token);
        return i;
    }

    public static void add(JsonArray root, List<String> path, JsonElement value) {
        // A path of only the holder token is the whole document, which add replaces outright.
        if (path.size() == 1) { root.set(0, value); return; }
        JsonElement parent = get(root, path.subList(0, path.size() - 1));
        String last = path.get(path.size() - 1);
        if (parent.isJsonObject()) {
            // An existing member with the same key is overwritten.
            parent.getAsJsonObject().add(last, value);
        } else if (parent.isJsonArray()) {
            JsonArray array = parent.getAsJsonArray();
            int i = index(array, last, true);
            // JsonArray has no insert: rebuild the tail.
            List<JsonElement> tail = new ArrayList<>();
            while (array.size() > i) tail.add(array.remove(i));
            // The tail comes off and goes back after the value: inserting v at 1 into [a,b,c]
            // takes off [b,c], then gives [a,v] and [a,v,b,c].
            array.add(value);
            for (JsonElement t : tail) array.add(t);
        } else {
            throw new IllegalStateException("cannot add into a value");
        }
    }

    public static JsonElement remove(JsonArray root, List<String> path) {
        // Removing "" on its own leaves the document as it was.
        if (path.size() == 1) return root.get(0); // the root: a following add replaces it
        JsonElement parent = get(root, path.subList(0, path.size() - 1));
        String last = path.get(path.size() - 1);
        // A primitive parent gives null, and so does a missing object key; the next line turns
        // both into an exception.
        JsonElement removed = parent.isJsonArray()
                ? parent.getAsJsonArray().remove(index(parent.getAsJsonArray(), last, false))
                : parent.isJsonObject() ? parent.getAsJsonObject().remove(last) : null;
        if (removed == null) throw new IllegalStateException("no value to remove at " + last);
        return removed;
    }
}
