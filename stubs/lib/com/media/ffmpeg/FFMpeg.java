/*
 * Stand-in for the video player library com.media.ffmpeg (a native renderer that cannot be had).
 * The library's entry object: creating it readies the decoder, which the stand-in plays in Java
 * (android.FFMpegMovieViewAndroid), so there is nothing native to load.
 */
package com.media.ffmpeg;

public class FFMpeg {

    public FFMpeg() throws FFMpegException {
    }
}
