/*
 * Stand-in for the video player library com.media.ffmpeg (a native renderer that cannot be had):
 * the screen area the app gives the renderer to scale the video into. The stand-in draws no
 * video, so it only keeps the size.
 */
package com.media.ffmpeg.android;

public class VideoScaling {

    private static final VideoScaling instance = new VideoScaling();

    private int screenWidth;
    private int screenHeight;

    public static VideoScaling getInstance() {
        return instance;
    }

    public synchronized void setScreenWidthHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}
