/*
 * Stand-in for the video player library com.media.ffmpeg (a native renderer that cannot be had):
 * the error its player calls throw.
 */
package com.media.ffmpeg;

public class FFMpegException extends Exception {

    public FFMpegException(String message) {
        super(message);
    }
}
