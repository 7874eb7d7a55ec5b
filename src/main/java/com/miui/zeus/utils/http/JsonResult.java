/*
 * A result built from a JSON body: the constructor parses the text and passes it to parse,
 * throwing JSONException on bad JSON; parse runs before the subclass's field initializers.
 */
package com.miui.zeus.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResult {
    public JsonResult(String body) throws JSONException {
        parse(new JSONObject(body));
    }

    protected abstract void parse(JSONObject result);

    public abstract boolean hasContent();
}
