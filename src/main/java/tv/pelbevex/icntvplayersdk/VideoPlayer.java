/*
 * Thin wrapper over AsyncVideoPlayer. The constructor builds the player, sets its source type and
 * callback, and at once starts playback of the URL on the surface unless the URL is null or empty.
 * Every other method forwards to the player when it is non-null; otherwise it logs and returns
 * false or 0 as a neutral value.
 */
package tv.pelbevex.icntvplayersdk;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

public class VideoPlayer {
	private final String logTag = "VideoPlayer";
	public AsyncVideoPlayer player;
	private String playUrl = "";
	private SurfaceHolder surfaceHolder = null;

	public boolean isReady() {
		boolean res = false;
		if (player != null) {
			res = player.isPrepared();
		}
		return res;
	}

	public VideoPlayer(Context context, String playUrl,iPelbeVexPlayInterface mPelbeVexPlayinterface, SurfaceHolder surfaceHolder, int sourceType) {
		Log.i(logTag, "proxyType="+ sourceType);
		this.player = new AsyncVideoPlayer("mVideoPlayerAsyncOpt.thread");
		player.setSourceType(sourceType);
		this.surfaceHolder = surfaceHolder;
		player.setCallback(mPelbeVexPlayinterface);

		// With no URL the player is still created and wired but gets no source; later calls still
		// reach it through the methods below.
		if (playUrl == null || playUrl.equals("")) {
			Log.d(logTag,"VideoPlayer:------------------->playInfo.getPlayUrl is null !");
			return;
		}

		this.playUrl = playUrl;

		applyDataSource();
	}

	private void applyDataSource() {
		if (player != null)
			player.playVideo(playUrl, surfaceHolder);

	}

	public void start() {
		if (player != null)
			player.play();
		else
			Log.i(logTag, "start----------------->else to 1");
	}

	public void pause() {
		if (player != null)
			player.pause();
		else
			Log.i(logTag, "pause----------------->else to 1");
	}

	public void setDataSource(String playUrl) {

		if (player != null)
			player.setDataSource(playUrl);
		else
			Log.i(logTag, "setDataSource----------------->else to 1");

	}

	public boolean isPlaying() {
		if (player != null)
			return player.isPlaying();
		else
			Log.i(logTag, "isPlaying----------------->else to 1");
		return false;
	}

	public void stop() {
		if (player != null)
			player.stopPlayer();
		else
			Log.i(logTag, "stop----------------->else to 1");
	}

	/**
	 * Returns 0 when there is no player, so 0 does not tell a missing player apart from a
	 * zero-length source.
	 */
	public int getDuration() {
		if (player != null) {
			return player.getDuration();
		} else {
			Log.i(logTag, "getDuration----------------->else to 1");
			return 0;
		}
	}

	public int getCurrentPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		} else {
			Log.i(logTag, "getCurrentPosition----------------->else to 1");
			return 0;
		}
	}

	public void seekTo(int seekTime) {
		Log.i(logTag, "seekTo--------->seekTo start:" + seekTime);
		if (player != null)
			player.seekTo(seekTime);
		else
			Log.i(logTag, "seekTo----------------->else to 1");

	}

	/**
	 * Stops, releases and then shuts down the player, in that order. An exception from any step
	 * skips the later steps and is printed rather than rethrown.
	 */
	public void release() {
		Log.i(logTag, "release--------->start");
		if (player != null) {
			try {
				Log.i(logTag, "release-------stop-->start");
				player.stopPlayer();
				Log.i(logTag, "release-------stop-->end");
				Log.i(logTag, "release-------release-->start");
				player.release();
				Log.i(logTag, "release-------release-->end");
				if (player != null) {
					player.shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i(logTag, "release--------->end");
	}
}
