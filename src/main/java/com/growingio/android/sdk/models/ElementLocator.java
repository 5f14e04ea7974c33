/*
 * Holds the strings that locate a page element and converts them to and from a JSONObject. toJson
 * puts domain and path unconditionally and adds each other field only when it is non-empty.
 * fromJson reads the same keys back, and copy duplicates the eight string fields into a new
 * instance.
 */
package com.growingio.android.sdk.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementLocator {
    public String path;
    public String xpath;
    public String domain;
    public String index;
    public String query;

    public String content;
    public String href;

    public String nodeType;

    public boolean pending = false;

    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null domain or path is
            // left out of the JSON rather than written as null.
            obj.put("domain", domain);
            obj.put("path", path);
            // Skipping empty strings pairs with fromJson's optString, which turns an absent key
            // back into an empty string, so empty and absent survive a round trip as the same
            // value.
            if (!TextUtils.isEmpty(xpath)) {
                obj.put("xpath", xpath);
            }
            if (!TextUtils.isEmpty(content)) {
                obj.put("content", content);
            }
            if (!TextUtils.isEmpty(index)) {
                obj.put("index", index);
            }
            if (!TextUtils.isEmpty(query)) {
                obj.put("query", query);
            }
            if (!TextUtils.isEmpty(href)) {
                obj.put("href", href);
            }
            if (!TextUtils.isEmpty(nodeType)) {
                obj.put("nodeType", nodeType);
            }
        } catch (JSONException ignored) {
        }
        return obj;
    }

    public static ElementLocator fromJson(final JSONObject obj) {
        final ElementLocator locator = new ElementLocator();

        try {
            // getString throws when "domain" is missing. Because domain is read first, the empty
            // catch then returns a locator with every field still null.
            locator.domain = obj.getString("domain");
            // optString returns "" for an absent key, so after a successful parse these fields are
            // non-null even when the JSON lacks them.
            locator.xpath = obj.optString("xpath");
            locator.path = obj.optString("path");
            locator.content = obj.optString("content");
            locator.index = obj.optString("index");
            locator.query = obj.optString("query");
            locator.href = obj.optString("href");
            locator.nodeType = obj.optString("nodeType");
        } catch (JSONException ignored) {
        }

        return locator;
    }

    public ElementLocator copy() {
        final ElementLocator locator = new ElementLocator();
        locator.xpath = xpath;
        locator.path = path;
        locator.content = content;
        locator.domain = domain;
        locator.index = index;
        locator.query = query;
        locator.href = href;
        locator.nodeType = nodeType;
        return locator;
    }
}
