/*
 * Converts one track JSON object into a Serializable record and normalises two values: the
 * duration loses a leading zero hour, and the file reference becomes a full URL built on
 * MusicLoader.getApiUrl(). Most text and count fields are optional and stay null or 0 when absent
 * or JSON null. The private constructor makes fromJson the only way to get a Track, and it returns
 * null instead when a required value is JSON null.
 */
package com.example.freemusicarchive.model;

import com.example.freemusicarchive.api.MusicLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Track implements Serializable {
    private int id;
    private String title;
    private String url;
    private String imageFile;
    private String languageCode;
    /**
     * Text as sent, minus a leading "00:" hour part; see fromJson.
     */
    private String duration;
    private int trackNumber;
    private int discNumber;
    private String explicit;
    private String explicitNotes;
    private String copyrightC;
    private String copyrightP;
    private String composer;
    private String lyricist;
    private String publisher;
    private int instrumental;
    private String information;
    private String dateRecorded;
    private int comments;
    private int favorites;
    private int listens;
    private int interest;
    private int bitRate;
    private String dateCreated;
    /**
     * The API base from MusicLoader.getApiUrl(), then "/file/", then the track_file value.
     */
    private String fileUrl;
    private int artistId;
    private String artistName;
    private String artistUrl;
    private String artistWebsite;
    /**
     * 0 when the album key is absent or JSON null.
     */
    private int albumId;
    private String albumTitle;
    private String albumUrl;
    private String licenseTitle;
    private String licenseUrl;
    private String licenseImageFile;
    private String licenseImageFileLarge;
    private int licenseParentId;

    private Track() {}

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageFile() {
        return imageFile;
    }

    public String getDuration() {
        return duration;
    }

    public int getFavorites() {
        return favorites;
    }

    public int getListens() {
        return listens;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getArtistUrl() {
        return artistUrl;
    }

    public String getLicenseTitle() {
        return licenseTitle;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getLicenseImageFile() {
        return licenseImageFile;
    }

    /**
     * Required keys: track_id, track_title, track_image_file, track_duration, track_favorites,
     * track_listens, track_date_created, track_file, artist_id and artist_name. If one is JSON
     * null, getAsString or getAsInt throws UnsupportedOperationException, and the catch turns the
     * result into null. If one is missing, get returns null and the NullPointerException is not
     * caught. A non-numeric string read with getAsInt throws NumberFormatException, also uncaught.
     * Callers must handle a null result.
     */
    public static Track fromJson(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        Track track = new Track();
        // All reads share one outcome: an UnsupportedOperationException at any point discards the
        // partly filled track.
        try {
            track.id = object.get("track_id").getAsInt();
            track.title = object.get("track_title").getAsString();
            if (object.has("track_url") && !object.get("track_url").isJsonNull()) {
                track.url = object.get("track_url").getAsString();
            }
            track.imageFile = object.get("track_image_file").getAsString();

            if (object.has("language_code") && !object.get("language_code").isJsonNull()) {
                track.languageCode = object.get("language_code").getAsString();
            }

            track.duration = object.get("track_duration").getAsString();
            // Drop a zero hour part, e.g. "00:03:25" becomes "03:25"
            if (track.duration.length() > 5 && track.duration.startsWith("00:")) {
                // The length check of more than five keeps a plain "00:25" whole, and "01:03:25"
                // keeps its hour because it does not start with "00:".
                track.duration = track.duration.substring(3);
            }
            if (object.has("track_number") && !object.get("track_number").isJsonNull()) {
                track.trackNumber = object.get("track_number").getAsInt();
            }
            if (object.has("track_disc_number") && !object.get("track_disc_number").isJsonNull()) {
                track.discNumber = object.get("track_disc_number").getAsInt();
            }

            if (object.get("track_explicit") != null && !object.get("track_explicit").isJsonNull()) {
                track.explicit = object.get("track_explicit").getAsString();
            }

            if (object.get("track_explicit_notes") != null && !object.get("track_explicit_notes").isJsonNull()) {
                track.explicitNotes = object.get("track_explicit_notes").getAsString();
            }

            if (object.get("track_copyright_c") != null && !object.get("track_copyright_c").isJsonNull()) {
                track.copyrightC = object.get("track_copyright_c").getAsString();
            }

            if (object.get("track_copyright_p") != null && !object.get("track_copyright_p").isJsonNull()) {
                track.copyrightP = object.get("track_copyright_p").getAsString();
            }

            if (object.get("track_composer") != null && !object.get("track_composer").isJsonNull()) {
                track.composer = object.get("track_composer").getAsString();
            }

            if (object.get("track_lyricist") != null && !object.get("track_lyricist").isJsonNull()) {
                track.lyricist = object.get("track_lyricist").getAsString();
            }

            if (object.get("track_publisher") != null && !object.get("track_publisher").isJsonNull()) {
                track.publisher = object.get("track_publisher").getAsString();
            }

            // Gson's getAsInt also accepts a numeric string such as "1" by parsing it.
            if (object.get("track_instrumental") != null && !object.get("track_instrumental").isJsonNull()) {
                track.instrumental = object.get("track_instrumental").getAsInt();
            }

            if (object.get("track_information") != null && !object.get("track_information").isJsonNull()) {
                track.information = object.get("track_information").getAsString();
            }

            if (object.get("track_date_recorded") != null && !object.get("track_date_recorded").isJsonNull()) {
                track.dateRecorded = object.get("track_date_recorded").getAsString();
            }

            if (object.get("track_comments") != null && !object.get("track_comments").isJsonNull()) {
                track.comments = object.get("track_comments").getAsInt();
            }

            // Both are required, so a JSON null in either sends the whole track to the catch.
            track.favorites = object.get("track_favorites").getAsInt();
            track.listens = object.get("track_listens").getAsInt();

            if (object.get("track_interest") != null && !object.get("track_interest").isJsonNull()) {
                track.interest = object.get("track_interest").getAsInt();
            }

            if (object.has("track_bit_rate") && !object.get("track_bit_rate").isJsonNull()) {
                track.bitRate = object.get("track_bit_rate").getAsInt();
            }
            track.dateCreated = object.get("track_date_created").getAsString();

            // With base B and a track_file value of "a/b.mp3", the result is B followed by
            // "/file/a/b.mp3".
            track.fileUrl = MusicLoader.getApiUrl() + "/file/" + object.get("track_file").getAsString();

            track.artistId = object.get("artist_id").getAsInt();
            track.artistName = object.get("artist_name").getAsString();
            // The artist URL and website are optional, although artist_id and artist_name are
            // required.
            if (object.get("artist_url") != null && !object.get("artist_url").isJsonNull()) {
                track.artistUrl = object.get("artist_url").getAsString();
            }
            if (object.get("artist_website") != null && !object.get("artist_website").isJsonNull()) {
                track.artistWebsite = object.get("artist_website").getAsString();
            }

            if (object.get("album_id") != null && !object.get("album_id").isJsonNull()) {
                track.albumId = object.get("album_id").getAsInt();
            }

            if (object.get("album_title") != null && !object.get("album_title").isJsonNull()) {
                track.albumTitle = object.get("album_title").getAsString();
            }

            if (object.get("album_url") != null && !object.get("album_url").isJsonNull()) {
                track.albumUrl = object.get("album_url").getAsString();
            }

            // The license fields test with has(), the others with get() != null; both treat an
            // absent key the same way.
            if (object.has("license_title") && !object.get("license_title").isJsonNull()) {
                track.licenseTitle = object.get("license_title").getAsString();
            }

            if (object.has("license_url") && !object.get("license_url").isJsonNull()) {
                track.licenseUrl = object.get("license_url").getAsString();
            }

            if (object.has("license_image_file") && !object.get("license_image_file").isJsonNull()) {
                track.licenseImageFile = object.get("license_image_file").getAsString();
            }

            if (object.get("license_image_file_large") != null && !object.get("license_image_file_large").isJsonNull()) {
                track.licenseImageFileLarge = object.get("license_image_file_large").getAsString();
            }

            if (object.get("license_parent_id") != null && !object.get("license_parent_id").isJsonNull()) {
                track.licenseParentId = object.get("license_parent_id").getAsInt();
            }
        } catch (UnsupportedOperationException e) {
            // Only JSON nulls in required fields reach here; the trace is printed and null is
            // returned instead of a half-filled track.
            e.printStackTrace();
            track = null;
        }
        return track;
    }
}
