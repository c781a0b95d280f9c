/*
 * Stand-in for the video player library com.media.ffmpeg (a native renderer that cannot be had):
 * the player view. It draws no video. It connects to the stream address it is given and reads the
 * stand-in camera's stream (a request line, a header with the video size, then frames: a type byte
 * 'V' for a JPEG picture or 'A' for 16-bit 8 kHz mono sound, the stream time in ms, a length and
 * the bytes), plays the
 * sound, and posts to the app's Handler the status messages the app handles: buffering, spinner,
 * started, size, fps, bytes, recording time, stopped, stopped unexpectedly, not usable. It takes a
 * snapshot (the last picture) and records the pictures to a file, or has the camera record.
 */
package com.media.ffmpeg.android;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.devicecommunication.Device;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FFMpegMovieViewAndroid extends View {

    private static final int MSG_SHOW_SPINNER = 1000;
    private static final int MSG_HIDE_SPINNER = 1001;
    private static final int MSG_RECORDING_TIME = 1002;
    private static final int MSG_BUFFERING_START = 1003;
    private static final int MSG_BUFFERING_STOP = 1004;
    private static final int MSG_STOPPED_UNEXPECTEDLY = 0xCA000003;
    private static final int MSG_STARTED = 0xCA000004;
    private static final int MSG_STOPPED = 0xCA000007;
    private static final int MSG_NOT_USABLE = 0xCA000009;
    private static final int MSG_BYTES = 0xCA00000B;
    private static final int MSG_SIZE = 0xCA00000C;
    private static final int MSG_FPS = 0xCA00000D;
    private static final int AUDIO_RATE = 8000;

    private Handler handler;
    private volatile Socket socket;
    private volatile Thread player;
    private volatile boolean releasing;
    private volatile boolean audioEnabled = true;
    private volatile boolean flush;
    private volatile byte[] lastPicture;
    private AudioTrack audioTrack;

    private final Object recordLock = new Object();
    private OutputStream recordFile;
    private long recordStart = -1;
    private volatile long streamTime;

    public FFMpegMovieViewAndroid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void initVideoView(Handler handler, boolean eventPlayback, boolean sharedCam) {
        this.handler = handler;
    }

    /** Connects to the stream address (rtsp://[user:pass@]host:port/path) on a thread of its own. */
    public void setVideoPath(final String url) {
        stopPlayer();
        releasing = false;
        player = new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "FFMpeg player");
        player.start();
    }

    public boolean isPlaying() {
        return player != null && player.isAlive() && !releasing;
    }

    public boolean isReleasingPlayer() {
        return releasing;
    }

    public void release() {
        releasing = true;
        stopPlayer();
        stopRecordingFile();
        post(MSG_STOPPED, 0, 0);
    }

    public void enableAudio(boolean enabled) {
        audioEnabled = enabled;
    }

    /** Drops what has arrived but is not shown yet, so the picture catches up with the camera. */
    public void checkAndFlushAllBuffers() {
        flush = true;
    }

    /** Saves the last picture in the pictures folder; throws while no picture has arrived. */
    public void getSnapShot(int width, int height, boolean save) throws IOException {
        byte[] picture = lastPicture;
        if (picture == null) {
            throw new IOException("No picture yet");
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String name = "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
    }

    /**
     * On the phone the pictures go to fileName + ".mjpeg" in the movies folder; on the camera its
     * own recording is started and stopped. Either way the recording time is posted each second.
     */
    public void startRecord(boolean on, final boolean isPhoneStorage, final Device device, String fileName) {
        if (!isPhoneStorage) {
            final String command = on ? "start_sd_recording" : "stop_sd_recording";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    device.sendCommandGetSuccess(command, null, null);
                }
            }, "FFMpeg camera recording").start();
        }
        synchronized (recordLock) {
            if (on) {
                if (isPhoneStorage) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    dir.mkdirs();
                    try {
                        recordFile = new FileOutputStream(new File(dir, fileName + ".mjpeg"));
                    } catch (IOException e) {
                        recordFile = null;
                    }
                }
                recordStart = streamTime;
            } else {
                stopRecordingFile();
            }
        }
    }

    private void stopRecordingFile() {
        synchronized (recordLock) {
            if (recordFile != null) {
                try {
                    recordFile.close();
                } catch (IOException e) {
                    // the pictures written so far stay
                }
                recordFile = null;
            }
            recordStart = -1;
        }
    }

    private void stopPlayer() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void post(int what, int arg1, int arg2) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    private void play(String url) {
        post(MSG_SHOW_SPINNER, 0, 0);
        post(MSG_BUFFERING_START, 0, 0);
        Socket s = new Socket();
        socket = s;
        boolean started = false;
        try {
            URI uri = URI.create(url);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
            s.getOutputStream().write(("PLAY " + url + " RTSP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String status = readLine(in);
            if (status == null || !status.contains(" 200 ")) {
                post(MSG_NOT_USABLE, 0, 0);
                return;
            }
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.startsWith("Video-Size:")) {
                    String[] size = line.substring("Video-Size:".length()).trim().split("x");
                    post(MSG_SIZE, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                }
            }
            int frames = 0;
            int bytes = 0;
            long second = -1;
            while (true) {
                int type = in.readUnsignedByte();
                streamTime = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                bytes += data.length + 9;
                if (second < 0) {
                    second = streamTime;
                }
                if (flush && in.available() > 0) {
                    continue;
                }
                flush = false;
                if (type == 'V') {
                    frames++;
                    lastPicture = data;
                    if (!started) {
                        started = true;
                        post(MSG_BUFFERING_STOP, 0, 0);
                        post(MSG_HIDE_SPINNER, 0, 0);
                        post(MSG_STARTED, 0, 0);
                    }
                    synchronized (recordLock) {
                        if (recordFile != null) {
                            recordFile.write(data);
                        }
                    }
                } else if (type == 'A' && audioEnabled) {
                    playSound(data);
                }
                // The counts go by the stream's own clock, one report per second of video.
                long now = streamTime;
                if (now - second >= 1000) {
                    post(MSG_FPS, frames, 0);
                    post(MSG_BYTES, bytes, 0);
                    synchronized (recordLock) {
                        if (recordStart >= 0) {
                            post(MSG_RECORDING_TIME, (int) ((now - recordStart) / 1000), 0);
                        }
                    }
                    frames = 0;
                    bytes = 0;
                    second = now;
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!releasing) {
                post(started ? MSG_STOPPED_UNEXPECTEDLY : MSG_NOT_USABLE, 0, 0);
            }
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private void playSound(byte[] pcm) {
        if (audioTrack == null) {
            int size = Math.max(AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 2 * AUDIO_RATE);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(pcm, 0, pcm.length);
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
