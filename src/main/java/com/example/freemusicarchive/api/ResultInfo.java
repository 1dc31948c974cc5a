package com.example.freemusicarchive.api;

import android.util.Log;

import com.google.a.e;

public class ResultInfo {
    private int total;
    private int totalPages;
    private int page;
    private int limit;

    private ResultInfo() {

    }

    /**
     * Reads the four paging fields and logs the whole response at debug level. Only page and
     * totalPages have getters.
     */
    public static ResultInfo parse(e json) {
        Log.d("INFO", json.toString());
        ResultInfo info = new ResultInfo();
        info.total = json.b("total").c();
        info.totalPages = json.b("total_pages").c();
        info.page = json.b("page").c();
        info.limit = json.b("limit").c();
        return info;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getPage() {
        return page;
    }
}
