/*
 * Checks JsonPatch against each patch operation and against the empty path. json() and apply() let
 * documents and patches be written with single quotes, which are turned into double quotes before
 * Gson parses them. The result is compared with an expected tree.
 */
package so.plotline.insights.JsonPatch;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonPatchTest {
    static JsonElement json(String s) {
        // Every single quote is replaced, so a string in a test cannot contain an apostrophe.
        return JsonParser.parseString(s.replace('\'', '"'));
    }

    static JsonElement apply(String doc, String patch) {
        return JsonPatch.parse(patch.replace('\'', '"')).apply(json(doc));
    }

    @Test
    public void appliesEveryOperation() {
        String doc = "{'a':{'b':1},'list':[1,2],'x/y':'s','t~':true}";
        // JSON Pointer writes ~0 for ~ and ~1 for /. Traced, list goes from [1,2] to [1,9,2], then
        // [1,9,2,3], then [9,2,3]; b moves out of a, and a then receives a copy of the list.
        String patch = "[{'op':'test','path':'/t~0','value':true},"
                + "{'op':'add','path':'/list/1','value':9},"
                + "{'op':'add','path':'/list/-','value':3},"
                + "{'op':'remove','path':'/list/0'},"
                + "{'op':'replace','path':'/x~1y','value':'r'},"
                + "{'op':'move','from':'/a/b','path':'/moved'},"
                + "{'op':'copy','from':'/list','path':'/a/copy'}]";
        assertEquals(json("{'a':{'copy':[9,2,3]},'list':[9,2,3],'x/y':'r','t~':true,'moved':1}"), apply(doc, patch));
        // "" is the whole document
        assertEquals(json("[1]"), apply("{'a':1}", "[{'op':'replace','path':'','value':[1]}]"));
    }
}
