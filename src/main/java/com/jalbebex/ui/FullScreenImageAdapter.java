/*
 * Shows a list of file paths as ViewPager pages, inflating one layout per page. A path ending in
 * ".jpg" is decoded into a zoomable image view, and one ending in ".mp4" is loaded into a
 * VideoView with a media controller and a play button. Each video page overwrites the shared
 * controller field and the static imgPosition, and every play button reads that field when
 * clicked. The close button sends a local "image_viewer" broadcast, hides the pager and stops the
 * page's video.
 */
package com.jalbebex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jalbebex.petcam.R;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter implements
        MediaPlayer.OnBufferingUpdateListener, OnCompletionListener,
        OnPreparedListener, OnVideoSizeChangedListener {

    private ViewPager viewPager;
    private Activity activity;
    private ArrayList<String> imagePaths;
    private LayoutInflater inflater;
    /**
     * Replaced each time a video page is created; play buttons read this field when clicked, so
     * they use whichever controller was created last.
     */
    private MediaController mc;
    MediaLibrary mediaLibrary;
    private String filePath;
    private Uri uri;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private MediaPlayer mMediaPlayer;
    private boolean mIsVideoReadyToBePlayed;

    /**
     * Both stay 0 until onVideoSizeChanged reports real dimensions.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;

    // surface callbacks only log
    SurfaceHolder.Callback shCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("Vit", "SurfaceChanged called");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            Log.d("Vit", "SurfaceChanged called");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("Vit", "SurfaceChanged called");
        }
    };

    private int pos1;
    /**
     * Static, so it is shared by every adapter instance. Because ViewPager creates neighbouring
     * pages ahead of time, this holds the last video page created, which need not be the page on
     * screen.
     */
    public static int imgPosition = 0;

    // constructor
    public FullScreenImageAdapter(Activity activity, ViewPager viewPager,
            ArrayList<String> imagePaths) {
        // getCount reads this list on every call, so a change to it must be followed by
        // notifyDataSetChanged.
        this.viewPager = viewPager;
        this.activity = activity;
        this.imagePaths = imagePaths;

    }

    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself as the page key, so an identity
        // comparison is enough; the cast expects that layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the view is added to the container explicitly just before
        // it is returned.
        View viewLayout = inflater.inflate(
                R.layout.activity_mediaplayer_imageviewer, container, false);

        final TouchImageView imgDisplay = (TouchImageView) viewLayout
                .findViewById(R.id.imgDisplay);
        final VideoView videoDisplay = (VideoView) viewLayout.findViewById(R.id.surface_view);
        Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);
        final Button btnPlay = (Button) viewLayout.findViewById(R.id.btnPlay);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at full size with 4 bytes per pixel, so a 1920x1080 photo takes about
        // 1920*1080*4 = 8.3 MB.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The suffix check is case-sensitive, so "a.JPG" matches neither branch and all views keep
        // their visibility from the layout.
        if (imagePaths.get(position).endsWith(".jpg")) { // if jpg file is
                                                         // selected

            Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(position),
                    options);
            imgDisplay.setImageBitmap(bitmap);
            videoDisplay.setVisibility(View.INVISIBLE);
            imgDisplay.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.INVISIBLE);

        } else if (imagePaths.get(position).endsWith(".mp4")) { // if mp4 file
                                                                // is selected

            imgDisplay.setVisibility(View.INVISIBLE);
            videoDisplay.setVisibility(View.VISIBLE);

            uri = Uri.parse(imagePaths.get(position));
            mc = new MediaController(activity);
            mc.setAnchorView(videoDisplay);
            videoDisplay.setMediaController(mc);
            imgPosition = position;

            try {

                Log.d("VIT", imagePaths.get(position));
                videoDisplay.setVideoURI(uri);
                videoDisplay.setOnErrorListener(new OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false lets VideoView show its error dialog and then call the
                        // completion listener, which shows the play button again.
                        return false;
                    }
                });

                // The empty prepared listener means loading never starts playback on its own; the
                // user must press play.
                videoDisplay.setOnPreparedListener(new OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                    }
                });

                videoDisplay.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Shows the play button again once the clip ends, so the video can be
                        // replayed.
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if the setup above threw, so the button still appears.
            btnPlay.setVisibility(View.VISIBLE);

        }

        // Attached on every page, including image pages where the button stays hidden.
        btnPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Re-anchors the shared controller to this page's view, since a later page may
                // have taken it over.
                mc.setAnchorView(videoDisplay);
                videoDisplay.setMediaController(mc);
                videoDisplay.start();
                btnPlay.setVisibility(View.INVISIBLE);

            }
        });

        btnClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only receivers registered in this process through LocalBroadcastManager for the
                // action "image_viewer" get this intent.
                Intent i = new Intent("image_viewer");
                LocalBroadcastManager.getInstance(
                        activity.getApplicationContext()).sendBroadcast(i);
                // Hides the whole pager rather than ending the activity, and resets the play
                // button for the next time the pager is shown.
                viewPager.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (videoDisplay != null) {
                    videoDisplay.stopPlayback();
                }
                mediaLibrary = new MediaLibrary();
            }

        });

        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    /**
     * Removes the same layout object that instantiateItem added and returned for this position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.d("Vit", "buffering " + percent + "%");
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("Vit", "onCompletion called");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        Log.d("Vit", "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed) {
            startVideoPlayback(mediaPlayer);
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width,
            int height) {
        mVideoWidth = width;
        mVideoHeight = height;

    }

    private void startVideoPlayback(MediaPlayer mediaPlayer) {
    }

    /*
     * releases mMediaPlayer and clears the reference if it isn't null
     */
    private void releaseMediaPlayer() {
        // The null check makes repeated calls harmless, and clearing the field afterwards keeps a
        // released player from being used.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

}
