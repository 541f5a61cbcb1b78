/*
 * Plays voice files through one static MediaPlayer shared by every Player instance. Starting a new
 * file stops the previous one, and release can come from completion or from message 1 on the
 * main-thread handler.
 */
package com.selnotro.cube.activity;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 播放语音文件。同一时间只有一个播放器，向handler发送消息1停止播放并释放资源。
 */
public class Player {

	/**
	 * Static, so playing in one Player instance stops playback started by another.
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * Bound to the main looper, so release runs on the main thread whichever thread sends the
	 * message.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				release();
			}
		}
	};

	private static synchronized void release() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void playMusic(String path) {
		// Stops and frees any current playback before preparing the new file.
		release();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					release();
				}
			});
			mp.start();
			// Stored only after start succeeds. On failure mp is released and mediaPlayer stays
			// null.
			mediaPlayer = mp;
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
		}
	}
}
