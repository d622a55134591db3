// Stand-in for persistentsearch's SearchResult: one suggestion under the box (the stand-in offers none).
package com.quinny898.library.persistentsearch;

public class SearchResult {

    public final String title;

    public SearchResult(String title) {
        this.title = title;
    }
}
