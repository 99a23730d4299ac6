/*
 * Holds a template's settings parsed from a JSON string: file lists, hidden-file masks, allowed
 * search files, name and a disabled flag. Malformed JSON fails the constructor, but missing keys
 * do not. A missing list becomes empty, a missing string becomes null and a missing flag becomes
 * false. isCustomDb counts the template as a custom database only when it is not disabled and its
 * name is exactly "custdb".
 */
package filebrowser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateConfig implements CustomDbCheck
{
    public String templateName;
    public ArrayList<String> templateFiles;
    public ArrayList<String> hiddenFilesMasks;
    public String allowedSearchFiles;
    public boolean disabled;


    public TemplateConfig() {
    }

    public TemplateConfig(String data) throws JSONException
    {
        JSONObject o = new JSONObject(data);
        templateFiles = readStringArray(o, "template_files");
        // ArrayList.remove(Object) drops only the first ".eds" entry. A second copy would remain.
        templateFiles.remove(".eds");

        String allowedExts = null;
        try {
            allowedExts = o.getString("allowed_search_files");
        } catch(JSONException ignored){}
        allowedSearchFiles = allowedExts;

        hiddenFilesMasks = readStringArray(o, "hidden_files_masks");

        String templateName = null;
        try {
            templateName = o.getString("template_name");
        } catch(JSONException ignored){}
        this.templateName = templateName;
        disabled = o.optBoolean("template_disabled");
    }

    /**
     * A missing or non-array key is swallowed and gives an empty list, never null, so callers can
     * iterate without checks.
     */
    public static ArrayList<String> readStringArray(JSONObject owner, String name)
    {
        ArrayList<String> ret = new ArrayList<>();
        JSONArray ja = null;
        try {
            ja = owner.getJSONArray(name);
        } catch(JSONException ignored){}

        if(ja!=null) {
            for (int i = 0; i < ja.length(); i++) {
                // Elements for which optString returns null are skipped rather than added.
                String v = ja.optString(i, null);
                if (v != null)
                    ret.add(v);
            }
        }
        return ret;
    }

    public boolean isCustomDb(){
        return !disabled && "custdb".equals(templateName);
    }
}
