/*
 * Combines a VideoView, a play/pause button and a seek bar into one player. A video item is
 * written to a cache file on a background thread, then handed to the VideoView on the UI thread;
 * when it is prepared, a polling thread keeps the seek bar in step with playback until the player
 * is stopped or detached. A weakly held callback supplies the button icons and hears when playback
 * starts and stops. Children are laid out by hand: the video is fitted above a bottom strip
 * holding the button and the seek bar.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;

public class HKTUIVideoPlayer extends ViewGroup {
	public interface HKTUIVideoPlayerCallback {
		int onUIVideoPlayerGetPlayIcon();
		int onUIVideoPlayerGetPauseIcon();
		void onUIVideoPlayerStartPlaying();
		void onUIVideoPlayerStopPlaying();
	}
	
	/**
	 * Weak, so every use checks get() for null; with no callback set, icons stay unset and no
	 * start or stop is reported.
	 */
	private WeakReference<HKTUIVideoPlayerCallback> mCallback;
	private Boolean mAttached;
	/**
	 * Keeps startUpdateSeekBar to one polling thread at a time; the thread clears it when it
	 * exits.
	 */
	private volatile Boolean mStartedSeekBarUpdate;
	private HKTLibraryItemVideo mItemVideo;
	private File mFile;
	/**
	 * Shared between the UI thread and the loading and polling threads. mPlaying records whether
	 * playback ran when a drag began; mReloaded limits the error retry to one.
	 */
	private volatile Boolean mReady, mPlaying, mStop, mReloaded;
	private int mVideoWidth, mVideoHeight, mWidth, mHeight;
	private final int mDPI, mButtonSize;
	
	private final SeekBar mSeekBar;
	private final Button mButtonPlay;
	private final VideoView mViewVideo;

	public HKTUIVideoPlayer(final Context context) {
		super(context);

		setBackgroundColor(Color.BLACK);
		mCallback = new WeakReference<HKTUIVideoPlayerCallback>(null);
		mAttached = false;
		mStartedSeekBarUpdate = false;
		mItemVideo = null;
		mFile = null;
		mReady = false;
		mPlaying = false;
		mStop = false;
		mReloaded = false;
		// Starts at 1x1 so the fit ratios in updateChildrenPosition never divide by zero before
		// onPrepared gives the real size.
		mVideoWidth = 1;
		mVideoHeight = 1;
		mWidth = 0;
		mHeight = 0;

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();		
		mDPI = metrics.densityDpi;		
		// Height of the control strip and width of the square button: 0.3 inch in pixels, e.g. 96
		// px at 320 dpi.
		mButtonSize = (int)(0.3f*mDPI);

		mSeekBar = new SeekBar(context);
		mSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the poller's setProgress calls arrive with
						// fromUser false and so never feed back into seekTo.
						if ( mReady && fromUser )
							mViewVideo.seekTo(progress);						
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
						if ( mReady ) {
							mPlaying = mViewVideo.isPlaying();
							if ( mPlaying )
								pause();
						}
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if ( mReady && mPlaying )
							play();
					}					
				});
		addView(mSeekBar);

		mButtonPlay = new Button(context);
		mButtonPlay.setBackgroundColor(Color.TRANSPARENT);
		mButtonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mReady ) {
					if ( mViewVideo.isPlaying() )
						pause();
					else
						play();
				}
			}			
		});
		addView(mButtonPlay);

		mViewVideo = new VideoView(context);

		mViewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The range is the duration in milliseconds, the same unit the poller reads from
				// getCurrentPosition.
				mSeekBar.setMax(mViewVideo.getDuration());
				mReady = true;
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				startUpdateSeekBar();
				updateChildrenPosition();
			}
		});

		mViewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if ( mCallback.get() != null )
					mButtonPlay.setBackgroundResource(mCallback.get().onUIVideoPlayerGetPauseIcon());								
				// pause() sets the play icon and reports the stop to the callback.
				pause();
			}			
		});

		mViewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {				
				boolean handled;

				// Si da error intento borrar el archivo y cargarlo de nuevo
				if ( mFile != null && !mReloaded ) {
					// On the first playback error the cached copy is deleted and rewritten.
					// Returning false lets VideoView handle errors when there is no file, or
					// when the rewritten copy fails too.
					mReloaded = true;
					mFile.delete();
					loadLibraryItemVideo();
					handled = true;
				}
				else
					handled = false;

				return handled;
			}
		});
		mViewVideo.setFocusable(false);
		addView(mViewVideo);
	}
	
	public void setCallback(final HKTUIVideoPlayerCallback callback) {
		mCallback = new WeakReference<HKTUIVideoPlayerCallback>(callback);

		if ( mCallback.get() != null )
			mButtonPlay.setBackgroundResource(mCallback.get().onUIVideoPlayerGetPlayIcon());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// mAttached gates loadLibraryItemVideo, so a video set before attaching is loaded here.
		mAttached = true;
		// The seek bar is updated again once the video is prepared anew.
		mStop = false;

		if ( mItemVideo != null )
			loadLibraryItemVideo();
	}

	@Override
	protected void onDetachedFromWindow() {
		if ( mCallback.get() != null )
			mCallback.get().onUIVideoPlayerStopPlaying();
		// Makes the polling thread leave its loop within about one 300 ms sleep.
		mStop = true;
		super.onDetachedFromWindow();
	}
	
	private void startUpdateSeekBar() {
		if ( mStartedSeekBarUpdate )
			return;

		mStartedSeekBarUpdate = true;

		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Waits for onPrepared; progress reads are then posted so the VideoView is touched
				// only on the UI thread.
				while ( !mReady && !mStop )
					sleep(300);

				while ( !mStop ) {
					mSeekBar.post(new Runnable() {
						@Override
						public void run() {
							mSeekBar.setProgress(mViewVideo.getCurrentPosition());
						}						
					});
					sleep(300);
				}
				// Cleared on exit so that a later onPrepared, after reattaching, can start a new
				// poller.
				mStartedSeekBarUpdate = false;
			}

			private void sleep(int milliseconds) {
				try {
					Thread.sleep(milliseconds);
				} catch (InterruptedException e) {					
				}				
			}
		}).start();
	}

	private void loadLibraryItemVideo() {
		// A video set while detached is loaded later by onAttachedToWindow.
		if ( mItemVideo == null || mAttached == false )
			return;
	
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// El archivo de caché se crea con extensión .tmp
				mFile = HKTMagazine.currentMagazine().getCacheFile(mItemVideo.getName() + ".tmp");

				// An existing cache file is reused as is; only the error listener deletes it to
				// force a fresh copy.
				if ( !mFile.exists() )
					mItemVideo.saveVideoToCache(mFile);
				final Uri uri = Uri.parse(mFile.toString());

				// Posted through this view, attached before the thread starts: the video view may
				// still be attaching, and a post that races its attach is lost.
				post(new Runnable() {										
					@Override
					public void run() {
						mViewVideo.setVideoURI(uri);						
					}
				});
			}										
		}).start();			
	}
		
	public void setLibraryItemVideo(final HKTLibraryItemVideo video) {
		mItemVideo = video;

		if ( mAttached )
			loadLibraryItemVideo();
	}

	public void play() {
		mViewVideo.start();
		
		if ( mCallback.get() != null ) {
			mButtonPlay.setBackgroundResource(mCallback.get().onUIVideoPlayerGetPauseIcon());
			mCallback.get().onUIVideoPlayerStartPlaying();
		}
	}

	public void pause() {
		mViewVideo.pause();

		if ( mCallback.get() != null ) {
			mButtonPlay.setBackgroundResource(mCallback.get().onUIVideoPlayerGetPlayIcon());
			mCallback.get().onUIVideoPlayerStopPlaying();
		}
	}
	public void stop() {
		mStop = true;
		mViewVideo.stopPlayback();
	}
	public void setCurrentPosition(final int time) {
		mViewVideo.seekTo(time);
	}
	public int getCurrentPosition() {
		return mViewVideo.getCurrentPosition();
	}
	public boolean isPlaying() {
		return mViewVideo.isPlaying();
	}

	private void updateChildrenPosition() {
		// Skips layout until some size is known. With just one side known, the other is zero and
		// the rectangles come out empty or inverted.
		if ( mWidth != 0 || mHeight != 0 ) {
			// Fit scale is the smaller ratio, above the control strip. Example: 1920x1080 in 960x800
			// with a 96 px strip gives f 0.5, 960x540, centerv 82.
			final float fx = (float)mWidth/mVideoWidth, fy = (float)(mHeight-mButtonSize)/mVideoHeight;
			final float f = fx < fy ? fx : fy;
			int videowidth = (int)(mVideoWidth*f), videoheight = (int)(mVideoHeight*f);
			int centerh, centerv;
			
			// Ubico el vídeo en un rectángulo que ocupe casi toda la superficie excepto los
			// botones de control de reproducción
			centerh = (mWidth-videowidth)/2;
			if ( centerh < 0 )
				centerh = 0;
			centerv = (mHeight-mButtonSize-videoheight)/2;
			if ( centerv < 0 )
				centerv = 0;
			// Insets are the same on both sides, so the video stays centred in the area above the
			// strip.
			mViewVideo.layout(centerh, centerv, mWidth-centerh, mHeight-mButtonSize-centerv);
						
			// The button is a square of strip height in the bottom-left corner, inset 2 px on each
			// side.
			mButtonPlay.layout(2, mHeight-mButtonSize + 2,
							   mButtonSize-2, mHeight-2);
			
			// Measured unconstrained to get its natural height, which then centres it vertically
			// in the strip between the button and the right edge.
			mSeekBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						 	 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			final int seekbarHeight = mSeekBar.getMeasuredHeight();
			centerh = mButtonSize;
			centerv = (mButtonSize-seekbarHeight)/2;
			if ( centerv < 0 )
				centerv = 0;
			mSeekBar.layout(centerh, mHeight-mButtonSize+centerv,
							mWidth-2, mHeight-centerv);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;

		// Only the first size change lays out the children here; later changes rely on onLayout.
		if ( oldw == 0 && oldh == 0 )
			updateChildrenPosition();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		updateChildrenPosition();		
	}
}
