/*
 * Holds a track's tags as final strings, set through the nested builder, whose setters each return
 * it for chaining. build copies the values set so far into a new instance, so later setter calls
 * don't reach an instance already built.
 */
package com.mivorio.dev295341.app393166;

/**
 * A track's tags; a tag that the track lacks is null.
 */
public final class TrackMetadata {

    /**
     * Built with nothing set, so all six tags are null; empty() returns this one instance each
     * time, which lets callers compare it by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * In ms, as text.
     */
    public final String duration;
    public final String genre;

    private TrackMetadata(TrackMetadataBuilder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /**
     * The tags of a track that has none, or whose tags could not be read.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static final class TrackMetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public TrackMetadataBuilder title(String title) {
            this.title = title;
            return this;
        }

        public TrackMetadataBuilder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public TrackMetadataBuilder album(String album) {
            this.album = album;
            return this;
        }

        public TrackMetadataBuilder year(String year) {
            this.year = year;
            return this;
        }

        public TrackMetadataBuilder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public TrackMetadataBuilder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new instance, and a tag set twice keeps its last value. An untouched
         * builder gives tags equal to empty()'s, but in a different instance.
         */
        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
