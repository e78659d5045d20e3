/*
 * Parses JSON into one object or a list of objects of a given class through a single shared Gson
 * instance.
 */
package com.pellanex.sdk.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * json解析工具类
 */
public final class JsonUtils {

    public final static Gson GSON = new Gson();

    /**
     * Parse failures are logged and return null, so null means either bad input or a null JSON
     * value.
     */
    public static <T> T parseJsonObject(Class<T> clazz, String jsonData) {
        try {
            return GSON.fromJson(jsonData, clazz);
        } catch (Exception e) {
            LogUtils.error("jsonUtil", "stringToObject failed", e);
            return null;
        }

    }

    public static ArrayList parseJsonList(Class clazz, String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return new ArrayList();
        }
        ArrayList resultList = new ArrayList();
        // Input that is not a JSON array throws from getAsJsonArray, and that is not caught here.
        for (JsonElement element : new JsonParser().parse(jsonData).getAsJsonArray()) {
            Object objBean = GSON.fromJson(element, clazz);
            resultList.add(objBean);
        }
        return resultList;
    }
}
