package com.obbefen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Records the phone's microphone (16-bit 8 kHz mono) and streams it to the camera's speaker: on
 * the local network straight to the camera's audio port, after turning its speaker on over HTTP;
 * otherwise through the talkback relay of a session the server created (the relay is told the
 * session key and stream id first). It tells its handler how streaming goes.
 */
public class PCMRecorder {

    /** Streaming needs a relay session first (remote camera, no relay known). */
    public static final int MSG_NEED_RELAY_SESSION = 0xDEADBEEF;
    public static final int MSG_STREAMING_LOCAL = 0xDEADBEEB;
    public static final int MSG_STREAMING_RELAY = 0xDEADBEEC;
    /** The relay dropped the stream. */
    public static final int MSG_RELAY_LOST = 0xDEADBEED;
    /** The camera could not be reached or dropped the stream. */
    public static final int MSG_CONNECTION_ERROR = 0xDEADDEAD;

    private static final int SAMPLE_RATE = 8000;

    private final String deviceIp;
    private final int devicePort;
    private final String httpPass;
    private final int audioInPort;
    private final Handler handler;

    private volatile String relayAddr;
    private volatile int relayPort = -1;
    private volatile String sessionKey;
    private volatile String streamId;
    private volatile boolean localMode = true;

    private AudioRecord recorder;
    private volatile Thread streamer;
    private volatile Socket socket;

    public PCMRecorder(String deviceIp, int devicePort, String httpPass, int audioInPort, Handler handler) {
        this.deviceIp = deviceIp;
        this.devicePort = devicePort;
        this.httpPass = httpPass;
        this.audioInPort = audioInPort;
        this.handler = handler;
    }

    public void setRelayAddr(String relayAddr) {
        this.relayAddr = relayAddr;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    /**
     * Starts the microphone; false when it cannot be had.
     */
    public synchronized boolean startRecording() {
        if (recorder == null) {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseRecorder();
            return false;
        }
        recorder.startRecording();
        return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public synchronized void stopRecording() {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
        }
    }

    public synchronized void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Streams what is recorded until stopStreaming. A remote camera with no relay known gets
     * MSG_NEED_RELAY_SESSION instead.
     */
    public synchronized void startStreaming() {
        if (streamer != null) {
            return;
        }
        if (!localMode && (relayAddr == null || relayPort <= 0)) {
            handler.sendEmptyMessage(MSG_NEED_RELAY_SESSION);
            return;
        }
        final boolean local = localMode;
        streamer = new Thread(new Runnable() {
            @Override
            public void run() {
                stream(local);
            }
        }, "PCMRecorder");
        streamer.start();
    }

    public synchronized void stopStreaming() {
        Thread s = streamer;
        streamer = null;
        closeSocket();
        if (s != null) {
            s.interrupt();
        }
    }

    private void stream(boolean local) {
        Thread me = Thread.currentThread();
        Socket s = new Socket();
        socket = s;
        try {
            if (local) {
                speaker(true);
                s.connect(new InetSocketAddress(deviceIp, audioInPort), 5000);
            } else {
                s.connect(new InetSocketAddress(relayAddr, relayPort), 5000);
                s.getOutputStream().write(("TALK " + sessionKey + " " + streamId + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            handler.sendEmptyMessage(local ? MSG_STREAMING_LOCAL : MSG_STREAMING_RELAY);
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[SAMPLE_RATE / 5];
            while (streamer == me) {
                int read = read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (IOException e) {
            if (streamer == me) {
                streamer = null;
                handler.sendEmptyMessage(local ? MSG_CONNECTION_ERROR : MSG_RELAY_LOST);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            closeSocket();
            if (local) {
                speaker(false);
            }
        }
    }

    private synchronized int read(byte[] buffer) {
        if (recorder == null || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return 0;
        }
        return recorder.read(buffer, 0, buffer.length);
    }

    /**
     * Turns the camera's speaker on (audio_out1) or off (audio_out0) over HTTP.
     */
    private void speaker(boolean on) {
        String user = httpPass.substring(0, Math.max(0, httpPass.indexOf(':')));
        String password = httpPass.substring(httpPass.indexOf(':') + 1);
        HTTPRequestSendRecvTask.sendRequest_block_for_response("http://" + deviceIp + ":" + devicePort
                + "/?action=command&command=" + (on ? "audio_out1" : "audio_out0"), user, password);
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
