/*
 * Turns one genre JSON object into a Serializable record whose colour is stored as a packed ARGB
 * int that Android drawing calls can use directly.
 */
package com.example.freemusicarchive.model;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Genre implements Serializable {
    private int id;
    /**
     * 0 when the parent key is absent or JSON null.
     */
    private int parentId;
    private String title;
    private String handle;
    private int color;

    private Genre() {}

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public static Genre fromJson(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        Genre genre = new Genre();
        genre.id = object.get("genre_id").getAsInt();
        if (object.get("genre_parent_id") != null && !object.get("genre_parent_id").isJsonNull()) {
            genre.parentId = object.get("genre_parent_id").getAsInt();
        }
        genre.title = object.get("genre_title").getAsString();
        genre.handle = object.get("genre_handle").getAsString();
        // Color.parseColor accepts forms such as "#RRGGBB": "#FF0000" gives 0xFFFF0000, opaque
        // red. An unrecognised string throws IllegalArgumentException, which is not caught here.
        genre.color = Color.parseColor(object.get("genre_color").getAsString());

        return genre;
    }
}
