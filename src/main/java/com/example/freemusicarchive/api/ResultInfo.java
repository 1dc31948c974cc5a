/*
 * Holds the paging fields of a list response, read once by parse from its top-level JSON; only the
 * page count and current page are exposed.
 */
package com.example.freemusicarchive.api;

import android.util.Log;

import com.google.gson.JsonObject;

public class ResultInfo {
    private int total;
    private int totalPages;
    private int page;
    private int limit;

    /**
     * Private, so instances come only from parse.
     */
    private ResultInfo() {

    }

    public static ResultInfo parse(JsonObject json) {
        Log.d("INFO", json.toString());
        ResultInfo info = new ResultInfo();
        info.total = json.get("total").getAsInt();
        info.totalPages = json.get("total_pages").getAsInt();
        info.page = json.get("page").getAsInt();
        info.limit = json.get("limit").getAsInt();
        return info;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getPage() {
        return page;
    }
}
