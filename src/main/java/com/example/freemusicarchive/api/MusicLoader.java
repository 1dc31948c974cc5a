/*
 * Fetches lists of tracks, artists, albums and genres as JSON over HTTP with Ion and hands them to
 * a LoadCallback. Each loader builds a query URL from getApiUrl, reads the JSON object when the
 * request completes, turns each element of one array into a model with that type's fromJson, drops
 * nulls and then calls onLoaded, or calls onError if the request failed. Paged loaders also pass a
 * ResultInfo read from the same response, while the album, artist, featured and interesting track
 * loaders pass null. Artist and album pages go through a second stage in which a collector asks
 * for each item's tracks and keeps only the items that have some, before the caller hears
 * anything.
 */
package com.example.freemusicarchive.api;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.example.freemusicarchive.Application;
import com.example.freemusicarchive.model.Album;
import com.example.freemusicarchive.model.Artist;
import com.example.freemusicarchive.model.Genre;
import com.example.freemusicarchive.model.Track;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MusicLoader {

    /**
     * The API address, the app's one setting: the system property "fma.api.url" when it is set,
     * otherwise the real host. Every request below and each track's file address start from it.
     */
    public static String getApiUrl() {
        return System.getProperty("fma.api.url", "https://freemusicarchive.org");
    }

    /**
     * Asks for up to 100 tracks with the commercial and added_month flags set and delivers them
     * with the response's paging info.
     */
    public static void loadRecentTracks(final LoadCallback<Track> callback) {
        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&commercial=true&added_month=true&api_key=YOUR_API_KEY";
        // The request runs asynchronously: this method returns at once and the result reaches the
        // caller only through the callback.
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    // ResultInfo.parse reads total, total_pages, page and limit from the same
                    // top-level object that holds dataset, so the response must carry them.
                    ResultInfo info = ResultInfo.parse(json);
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        // Track.fromJson may return null for an element, and such elements are
                        // skipped rather than passed on.
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    callback.onLoaded(list, info);
                }
            }
        });
    }

    /**
     * Loads one page of up to 100 artists sorted by artist_favorites; page goes into the query
     * unchanged.
     */
    public static void loadArtists(final LoadCallback<Artist> callback, int page) {
        String LOAD_URL = getApiUrl() + "/api/get/artists.json?limit=100&sort_by=artist_favorites&page=" + page + "&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    ResultInfo info = ResultInfo.parse(json);
                    List<Artist> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Artist artist = Artist.fromJson(i);
                        if (artist != null) {
                            list.add(artist);
                        }
                    }

                    // The caller is told only after the collector has a reply for every artist on
                    // the page, so a full page costs 1 + n requests, for example 101 for 100
                    // artists. info still describes the unfiltered page, so its counts can be
                    // larger than the list that arrives.
                    new ArtistCollector(list).collect(new ListCallback<Artist>() {
                        @Override
                        public void onResult(List<Artist> list) {
                            callback.onLoaded(list, info);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads up to 100 tracks of one album by album.getId(); AlbumCollector uses it to test whether
     * an album has any tracks.
     */
    public static void loadAlbumTracks(final LoadCallback<Track> callback, Album album) {
        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&album_id=" + album.getId() + "&commercial=true&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    // No ResultInfo is parsed here, so callers receive null for info.
                    callback.onLoaded(list, null);
                }
            }
        });
    }

    /**
     * Loads up to 100 tracks of one artist by artist.getId(); ArtistCollector uses it to test
     * whether an artist has any tracks.
     */
    public static void loadArtistTracks(final LoadCallback<Track> callback, Artist artist) {
        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&artist_id=" + artist.getId() + "&commercial=true&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    callback.onLoaded(list, null);
                }
            }
        });
    }

    /**
     * Loads one page of tracks for a genre id; on failure the stack trace is printed before
     * onError is called.
     */
    public static void loadGenreTracks(final LoadCallback<Track> callback, Genre genre, int page) {
        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&genre_id=" + genre.getId() + "&page=" + page + "&commercial=true&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    e.printStackTrace();
                    callback.onError();
                } else {
                    ResultInfo info = ResultInfo.parse(json);
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    callback.onLoaded(list, info);
                }
            }
        });
    }

    /**
     * Searches tracks by free text. For the first request the query is URL-encoded as UTF-8.
     */
    public static void searchTracks(final LoadCallback<Track> callback, final String query, int page) {
        String LOAD_URL = null;
        try {
            // URLEncoder.encode turns spaces into + and escapes reserved characters, so "rock &
            // roll" becomes rock+%26+roll.
            LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&page=" + page + "&q=" + URLEncoder.encode(query, "UTF-8") + "&commercial=true&api_key=YOUR_API_KEY";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            callback.onError();
            return;
        }
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    e.printStackTrace();
                    callback.onError();
                } else {
                    ResultInfo info = ResultInfo.parse(json);
                    // The list is final so that the fallback callback below can add to it.
                    final List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    // No results: search again with a single random character of the query
                    if (list.isEmpty()) {
                        // The index is floor(random × length), which always falls in 0..length−1;
                        // for the query "jazz", a random value of 0.6 gives index 2, the letter z.
                        // The query needs at least one character here, because charAt throws on an
                        // empty string. The fallback request has no page parameter.
                        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&q=" + query.charAt((int) (Math.random() * query.length())) + "&commercial=true&api_key=YOUR_API_KEY";
                        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject json) {
                                if (e != null) {
                                    e.printStackTrace();
                                    callback.onError();
                                } else {
                                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                                        Track track = Track.fromJson(i);
                                        if (track != null) {
                                            list.add(track);
                                        }
                                    }

                                    // info still comes from the first, empty response, not from
                                    // this fallback one.
                                    callback.onLoaded(list, info);
                                }
                            }
                        });
                    } else {
                        // The first request found tracks, so no second request is made.
                        callback.onLoaded(list, info);
                    }

                }
            }
        });
    }

    /**
     * Reads the aTracks array of /featured.json instead of dataset. This URL carries no commercial
     * flag, so licenses are filtered in the loop.
     */
    public static void loadFeaturedTracks(final LoadCallback<Track> callback) {
        String LOAD_URL = getApiUrl() + "/featured.json";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("aTracks")) {
                        Track track = Track.fromJson(i);
                        // A track is kept only if it has a license title and that title,
                        // lower-cased, does not contain noncommercial; a title containing
                        // "NonCommercial" is dropped, and so is a track with no license title at
                        // all.
                        if (track != null && track.getLicenseTitle() != null && !track.getLicenseTitle().toLowerCase().contains("noncommercial")) {
                            list.add(track);
                        }
                    }

                    // The list may be shorter than aTracks, and no paging info exists for this
                    // endpoint.
                    callback.onLoaded(list, null);
                }
            }
        });
    }

    /**
     * Loads one page of up to 100 albums sorted by album_favorites; page goes into the query
     * unchanged.
     */
    public static void loadAlbums(final LoadCallback<Album> callback, int page) {
        String LOAD_URL = getApiUrl() + "/api/get/albums.json?limit=100&sort_by=album_favorites&page=" + page + "&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    ResultInfo info = ResultInfo.parse(json);
                    List<Album> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Album album = Album.fromJson(i);
                        if (album != null) {
                            list.add(album);
                        }
                    }

                    // Filtered as artists are: the list the caller gets can be shorter than the
                    // page, while info describes the full page.
                    new AlbumCollector(list).collect(new ListCallback<Album>() {
                        @Override
                        public void onResult(List<Album> list) {
                            callback.onLoaded(list, info);
                        }
                    });
                }
            }
        });

    }

    /**
     * Same request shape and license filter as loadFeaturedTracks, but read from
     * /interesting.json.
     */
    public static void loadInterestingTracks(final LoadCallback<Track> callback) {
        String LOAD_URL = getApiUrl() + "/interesting.json";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("aTracks")) {
                        Track track = Track.fromJson(i);
                        if (track != null && track.getLicenseTitle() != null && !track.getLicenseTitle().toLowerCase().contains("noncommercial")) {
                            list.add(track);
                        }
                    }

                    callback.onLoaded(list, null);
                }
            }
        });
    }

    /**
     * One page of up to 100 tracks, filtered by nothing but the commercial flag in the query.
     */
    public static void loadTracksPage(final LoadCallback<Track> callback, int page) {
        String LOAD_URL = getApiUrl() + "/api/get/tracks.json?limit=100&page=" + page + "&commercial=true&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {

                    ResultInfo info = ResultInfo.parse(json);
                    List<Track> list = new ArrayList<>();
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Track track = Track.fromJson(i);
                        if (track != null) {
                            list.add(track);
                        }
                    }

                    callback.onLoaded(list, info);
                }
            }
        });
    }

    /**
     * Genres come in a single request of up to 300 with no page parameter, yet the response's
     * paging info is still passed on.
     */
    public static void loadGenres(final LoadCallback<Genre> callback) {
        String LOAD_URL = getApiUrl() + "/api/get/genres.json?limit=300&api_key=YOUR_API_KEY";
        Ion.with(Application.getAppContext()).load(LOAD_URL).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e != null) {
                    callback.onError();
                } else {
                    List<Genre> list = new ArrayList<>();
                    ResultInfo info = ResultInfo.parse(json);
                    for (JsonElement i : json.getAsJsonArray("dataset")) {
                        Genre genre = Genre.fromJson(i);
                        if (genre != null) {
                            list.add(genre);
                        }
                    }

                    callback.onLoaded(list, info);
                }
            }
        });
    }

    /**
     * Internal result hook for the collectors. It has no error path because the collectors count
     * failed requests as finished items.
     */
    private interface ListCallback<T> {
        void onResult(List<T> list);
    }

    // Keeps only the artists that have at least one track
    protected static class ArtistCollector {
        /**
         * The candidates to check; its size is the number of replies the collector waits for.
         */
        private List<Artist> artists;
        private ListCallback listener;
        /**
         * Artists whose track request returned at least one track, added in the order replies
         * arrive, not in page order.
         */
        private List<Artist> results = new ArrayList<>();
        /**
         * Counts replies, successful or failed; once it reaches artists.size(), the listener gets
         * results.
         */
        private int finished = 0;

        public ArtistCollector(List<Artist> artists) {
            this.artists = artists;
        }

        /**
         * Starts one track request per artist at once. With an empty list nothing starts and the
         * listener is called at once with no artists.
         */
        public void collect(ListCallback listener) {
            this.listener = listener;
            if (artists.isEmpty()) {
                listener.onResult(results);
            }
            for (int i = 0; i < artists.size(); i++) {
                // Each handler starts its own request in its constructor, so no reference to it is
                // kept here.
                new ArtistLoadHandler(artists.get(i));
            }
        }

        private class ArtistLoadHandler implements LoadCallback<Track> {
            private Artist artist;

            public ArtistLoadHandler(Artist artist) {
                this.artist = artist;
                loadArtistTracks(this, artist);
            }

            @Override
            public void onLoaded(List<Track> result, ResultInfo info) {
                // The count goes up before the check, so the reply that completes the set fires
                // the listener; with 3 artists, the third reply makes finished 3 and calls
                // onResult.
                finished++;
                // An empty track list leaves the artist out.
                if (result.size() > 0) {
                    results.add(artist);
                }
                if (finished >= artists.size()) {
                    listener.onResult(results);
                }
            }

            @Override
            public void onError() {
                // A failed request counts as finished but leaves the artist out, so one error does
                // not hold back the whole page.
                finished++;
                if (finished >= artists.size()) {
                    listener.onResult(results);
                }
            }
        }
    }

    // Keeps only the albums that have at least one track
    protected static class AlbumCollector {
        /**
         * The candidates to check; its size is the number of replies to wait for.
         */
        private List<Album> albums;
        private ListCallback listener;
        /**
         * Albums that returned at least one track, in the order the replies arrive.
         */
        private List<Album> results = new ArrayList<>();
        /**
         * Counts successful and failed replies alike, and is compared with albums.size().
         */
        private int finished = 0;

        public AlbumCollector(List<Album> albums) {
            this.albums = albums;
        }

        /**
         * One track request per album. With an empty list the listener is called at once with no
         * albums.
         */
        public void collect(ListCallback listener) {
            this.listener = listener;
            if (albums.isEmpty()) {
                listener.onResult(results);
            }
            for (int i = 0; i < albums.size(); i++) {
                // Each handler sends loadAlbumTracks from its constructor.
                new AlbumLoadHandler(albums.get(i));
            }
        }

        private class AlbumLoadHandler implements LoadCallback<Track> {
            private Album album;

            public AlbumLoadHandler(Album album) {
                this.album = album;
                loadAlbumTracks(this, album);
            }

            @Override
            public void onLoaded(List<Track> result, ResultInfo info) {
                // Incremented first so that the last reply, whatever its content, calls the
                // listener.
                finished++;
                if (result.size() > 0) {
                    results.add(album);
                }
                if (finished >= albums.size()) {
                    listener.onResult(results);
                }
            }

            @Override
            public void onError() {
                // An error still advances the count so the listener is reached, and the album is
                // dropped.
                finished++;
                if (finished >= albums.size()) {
                    listener.onResult(results);
                }
            }
        }
    }

    /**
     * The result sink for every loader. info is null for loaders that read no paging fields.
     */
    public interface LoadCallback<T> {
        void onLoaded(List<T> result, ResultInfo info);
        void onError();
    }
}
