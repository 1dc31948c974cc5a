/*
 * One argumentless callback; the implementer decides which page comes next.
 */
package com.example.freemusicarchive.util;

/**
 * Asked by the adapters for the next page once one of the last rows is bound.
 */
public interface LoadMoreListener {
    void onLoadMore();
}
