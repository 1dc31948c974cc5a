/*
 * Parses one artist JSON object into a Serializable record made of ints and Strings. The private
 * constructor makes fromJson the only way in. Outside code can read only the id, name and image
 * file; the other parsed values are stored but have no getters here.
 */
package com.example.freemusicarchive.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Artist implements Serializable {
    private int id;
    private String handle;
    private String url;
    private String name;
    private String bio;
    private String members;
    private String website;
    private String wikipediaPage;
    private String donationUrl;
    private String contact;
    private String location;
    private String activeYearBegin;
    private String activeYearEnd;
    private String relatedProjects;
    private String associatedLabels;
    private int comments;
    private int favourites;
    private String dateCreated;
    private String flattrName;
    private String paypalName;
    private String latitude;
    private String longitude;
    /**
     * Null when the JSON held the generic placeholder image rather than a real picture.
     */
    private String imageFile;

    private Artist() {}

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageFile() {
        return imageFile;
    }

    /**
     * Id, handle, url, name, comments, created date and image file are required. A missing key
     * makes Gson's get return null, and the next call then throws a NullPointerException. A JSON
     * null throws from getAsInt or getAsString. Nothing is caught here, so one malformed object
     * fails the whole call.
     */
    public static Artist fromJson(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        Artist artist = new Artist();

        artist.id = object.get("artist_id").getAsInt();
        artist.handle = object.get("artist_handle").getAsString();
        artist.url = object.get("artist_url").getAsString();
        artist.name = object.get("artist_name").getAsString();

        // Every optional text field follows this pattern: it is copied only when the key exists
        // and is not JSON null, and otherwise stays null. A number sent here still comes back as
        // text from getAsString.
        if (object.get("artist_bio") != null && !object.get("artist_bio").isJsonNull()) {
            artist.bio = object.get("artist_bio").getAsString();
        }

        if (object.get("artist_members") != null && !object.get("artist_members").isJsonNull()) {
            artist.members = object.get("artist_members").getAsString();
        }

        if (object.get("artist_website") != null && !object.get("artist_website").isJsonNull()) {
            artist.website = object.get("artist_website").getAsString();
        }

        if (object.get("artist_wikipedia_page") != null && !object.get("artist_wikipedia_page").isJsonNull()) {
            artist.wikipediaPage = object.get("artist_wikipedia_page").getAsString();
        }

        if (object.get("artist_donation_url") != null && !object.get("artist_donation_url").isJsonNull()) {
            artist.donationUrl = object.get("artist_donation_url").getAsString();
        }

        if (object.get("artist_contact") != null && !object.get("artist_contact").isJsonNull()) {
            artist.contact = object.get("artist_contact").getAsString();
        }

        if (object.get("artist_location") != null && !object.get("artist_location").isJsonNull()) {
            artist.location = object.get("artist_location").getAsString();
        }

        if (object.get("artist_active_year_begin") != null && !object.get("artist_active_year_begin").isJsonNull()) {
            artist.activeYearBegin = object.get("artist_active_year_begin").getAsString();
        }

        if (object.get("artist_active_year_end") != null && !object.get("artist_active_year_end").isJsonNull()) {
            artist.activeYearEnd = object.get("artist_active_year_end").getAsString();
        }

        if (object.get("artist_related_projects") != null && !object.get("artist_related_projects").isJsonNull()) {
            artist.relatedProjects = object.get("artist_related_projects").getAsString();
        }

        if (object.get("artist_associated_labels") != null && !object.get("artist_associated_labels").isJsonNull()) {
            artist.associatedLabels = object.get("artist_associated_labels").getAsString();
        }

        // Comments are required but favourites are optional; a missing favourites count stays 0,
        // which looks the same as a real zero.
        artist.comments = object.get("artist_comments").getAsInt();
        if (object.get("artist_favourites") != null && !object.get("artist_favourites").isJsonNull()) {
            artist.favourites = object.get("artist_favourites").getAsInt();
        }
        artist.dateCreated = object.get("artist_date_created").getAsString();

        if (object.get("artist_flattr_name") != null && !object.get("artist_flattr_name").isJsonNull()) {
            artist.flattrName = object.get("artist_flattr_name").getAsString();
        }

        if (object.get("artist_paypal_name") != null && !object.get("artist_paypal_name").isJsonNull()) {
            artist.paypalName = object.get("artist_paypal_name").getAsString();
        }

        // Kept as text exactly as sent, with no numeric parsing; a JSON number 51.5 becomes the
        // string "51.5".
        if (object.get("artist_latitude") != null && !object.get("artist_latitude").isJsonNull()) {
            artist.latitude = object.get("artist_latitude").getAsString();
        }

        if (object.get("artist_longitude") != null && !object.get("artist_longitude").isJsonNull()) {
            artist.longitude = object.get("artist_longitude").getAsString();
        }

        // Required and must be non-null, because equals is called on it just below; only an exact
        // match with the placeholder is cleared.
        artist.imageFile = object.get("artist_image_file").getAsString();

        // The generic placeholder image counts as no image
        if (artist.imageFile.equals("https://freemusicarchive.org/img/generic/album-default-live.png"))
            artist.imageFile = null;

        return artist;
    }
}
