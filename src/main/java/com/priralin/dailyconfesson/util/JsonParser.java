package com.priralin.dailyconfesson.util;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads a reply body as UTF-8 JSON. A body that is not JSON gives null, so the caller's
 * parseJSON fails inside its try and reports its failure code.
 */
public class JsonParser {
    private HttpEntity mEntity;

    public JsonParser(HttpEntity entity) {
        mEntity = entity;
    }

    public JSONObject getJSONObject() throws IOException {
        try {
            return new JSONObject(EntityUtils.toString(mEntity, "UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
