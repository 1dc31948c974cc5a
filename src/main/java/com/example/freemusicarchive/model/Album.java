/*
 * Builds an album record from one JSON object and keeps it as Serializable data made of ints and
 * Strings. The private constructor makes fromJson the only way to create one; from outside, only
 * the id, title, artist name and image file can be read.
 */
package com.example.freemusicarchive.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Album implements Serializable {
    private int id;
    private String title;
    private String handle;
    private String url;
    private String type;
    private String artistName;
    private String artistUrl;
    private String producer;
    private String engineer;
    private String information;
    private String dateReleased;
    private int comments;
    private int favourites;
    private int tracks;
    private int listens;
    private String dateCreated;
    /**
     * Null when the source gave the generic placeholder image, so a null check shows a missing
     * cover.
     */
    private String imageFile;

    private Album() {}

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getImageFile() {
        return imageFile;
    }

    /**
     * Required keys are read without checks: Gson's get returns null for an absent key, giving a
     * NullPointerException, and a JSON null makes getAsString or getAsInt throw. Nothing is
     * caught. Optional keys are copied only when present and not JSON null; otherwise the field
     * stays null, or 0 for favourites.
     */
    public static Album fromJson(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        Album album = new Album();
        album.id = object.get("album_id").getAsInt();
        album.title = object.get("album_title").getAsString();
        album.handle = object.get("album_handle").getAsString();
        album.url = object.get("album_url").getAsString();

        if (object.has("album_type") && !object.get("album_type").isJsonNull()) {
            album.type = object.get("album_type").getAsString();
        }

        album.artistName = object.get("artist_name").getAsString();
        album.artistUrl = object.get("artist_url").getAsString();

        if (object.has("album_producer") && !object.get("album_producer").isJsonNull()) {
            album.producer = object.get("album_producer").getAsString();
        }

        if (object.has("album_engineer") && !object.get("album_engineer").isJsonNull()) {
            album.engineer = object.get("album_engineer").getAsString();
        }

        if (object.has("album_information") && !object.get("album_information").isJsonNull()) {
            album.information = object.get("album_information").getAsString();
        }

        if (object.has("album_date_released") && !object.get("album_date_released").isJsonNull()) {
            album.dateReleased = object.get("album_date_released").getAsString();
        }

        album.comments = object.get("album_comments").getAsInt();
        // Uses get() != null instead of has(); both skip an absent key.
        if (object.get("album_favourites") != null && !object.get("album_favourites").isJsonNull()) {
            album.favourites = object.get("album_favourites").getAsInt();
        }
        album.tracks = object.get("album_tracks").getAsInt();
        album.listens = object.get("album_listens").getAsInt();
        album.dateCreated = object.get("album_date_created").getAsString();
        // Must be present and non-null, because equals is called on it next.
        album.imageFile = object.get("album_image_file").getAsString();

        // The generic placeholder image counts as no image
        if (album.imageFile.equals("https://freemusicarchive.org/img/generic/album-default-lp-transparent.png"))
            album.imageFile = null;

        return album;
    }
}
