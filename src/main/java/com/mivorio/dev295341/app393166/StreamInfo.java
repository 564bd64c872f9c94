package com.mivorio.dev295341.app393166;

/**
 * What a live stream's status page tells: the song on air, whether the stream is online, its
 * listeners and its bitrate.
 */
public final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 online, 0 offline.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                       int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The info of a stream whose status page gave none; compared by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The info of a SHOUTcast status page (7.html), whose body holds "current listeners, stream
     * status, peak listeners, max listeners, unique listeners, bitrate, song title"; null for a
     * page that holds no such line.
     */
    public static StreamInfo fromShoutcastHtml(String html) {
        final String body = html.replaceAll("(?s)<[^>]*>", "\n").trim();
        for (String line : body.split("\n")) {
            final String[] fields = line.trim().split(",", 7);
            if (fields.length == 7) {
                try {
                    return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
                } catch (NumberFormatException e) {
                    // not the status line
                }
            }
        }
        return null;
    }
}
