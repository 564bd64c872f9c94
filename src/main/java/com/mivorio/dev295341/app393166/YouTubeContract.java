package com.mivorio.dev295341.app393166;

import android.net.Uri;

/**
 * The YouTube provider's tables. channels: _id, title, link, last_update; videos: _id, channel_id,
 * title, video_id, description, pubdate, thumb, last_update. Dates are in DateUtil's format.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.mivorio.dev295341.app393166.youtube";

    private YouTubeContract() { }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() { }
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        private Videos() { }
    }
}
