/*
 * Wraps an Android MediaPlayer so that its control calls run one at a time on the object's own
 * HandlerThread. Public methods such as play, pause, seekTo and release post numbered messages to
 * a Handler bound to that thread, and dispatchMessage routes each number to a matching do* method.
 * playVideo stores the URL and surface, then initPlayer queues the release of any old player, a
 * reset and an asynchronous prepare. onPrepared starts playback and a 500 ms status poll that
 * caches duration and position. MediaPlayer events become calls on the iPelbeVexPlayInterface
 * callback, and Constants.mSemaphoreEnd pairs each playUrl acquire with a release from doRelease.
 */
package tv.pelbevex.icntvplayersdk;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Extending HandlerThread gives each instance its own looper thread, and implementing the listener
 * interfaces lets this one object be registered for every MediaPlayer event.
 */
public class AsyncVideoPlayer extends HandlerThread implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private String logTag = "VideoPlayerAsyncOpt";
    private boolean buffering = false;

    /**
     * True once onError has run for the current source; it suppresses the completion callback and
     * is cleared by playVideo and doSetDataSource.
     */
    private boolean errored;

    public void setSourceType(int dataSourceType) {
        this.sourceType = dataSourceType;
    }

    private int sourceType;
    public MediaPlayer mediaPlayer;


    /**
     * Set only by onPrepared and cleared whenever a new source is loaded; start, seek and the
     * status poll do nothing until it is true.
     */
    private boolean prepared;

    private iPelbeVexPlayInterface callback;


    private Handler handler;


    /**
     * Cached by updateStatus, where 0 means not yet read; playVideo and setDataSource zero it so
     * the next poll reads the new length.
     */
    private int duration;
    /**
     * Refreshed every 500 ms by updateStatus, so getCurrentPosition can lag the player by up to
     * that interval.
     */
    private int currentPosition;
    /**
     * 播放状态
     */
    private boolean playing;
    private SurfaceHolder surfaceHolder;
    public String dataUrl;
    public String playUrl;

    /**
     * Set by onCompletion; while it is true, doStart, doPause and doSeekTo return without touching
     * the player until a new source clears it.
     */
    private boolean completed;

    public void setCallback(iPelbeVexPlayInterface callback) {
        this.callback = callback;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public AsyncVideoPlayer(String name) {
        super(name);
        Log.d(logTag, "-------init!!!");
        // start must come before getLooper, because HandlerThread.getLooper waits for the running
        // thread to create its looper and returns null if the thread was never started.
        super.start();
        if (getLooper() == null) {
            Log.d(logTag, "-------getlooper is null!");
        }
        // Every message on this handler is handled on this thread, so the do* methods never run at
        // the same time as each other.
        handler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AsyncVideoPlayer.this.dispatchMessage(msg);
            }
        };

        duration = 0;
    }

    @Override
    public void run() {
        super.run();

    }


    /**
     * Removing pending message 8 ends the self-rescheduling status poll before the looper shuts
     * down.
     */
    @Override
    public boolean quit() {
        Log.d(logTag, "-------quit!!!");
        if (handler != null) {
            Log.d(logTag, "-------quit!!!mHandler==null");
            handler.removeMessages(8);
            handler = null;
        }
        mediaPlayer = null;
        interrupt();
        return super.quit();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Message codes: 1 start, 2 stop, 3 pause, 4 seek with the position in arg1, 5 reset, 6
     * release with the player in obj, 7 prepare a URL, 8 status poll, 9 quit, 10 display, 12 load
     * a new source. Other codes are ignored.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1:
                doStart();
                break;
            case 2:
                doStop();
                break;
            case 3:
                doPause();
                break;
            case 4:

                doSeekTo(msg.arg1);
                break;
            case 5:
                doReset();
                break;
            case 6:
                doRelease((MediaPlayer) msg.obj);
                break;
            case 7:
                playUrl((String) msg.obj);
                break;
            case 8:
                updateStatus();
                break;
            case 9:
                quit();
                break;
            case 12:
                doSetDataSource((String) msg.obj);
                break;
            case 10:
                doSetMediaDisplay();
                break;
        }
    }


    private final String wildcard = "*";

    /**
     * Reschedules itself every 500 ms whether or not the player is ready, and swallows any
     * exception from the player so the loop keeps going. The first poll after preparation, while
     * duration is still 0, reads it and delivers callback.onPrepared unless the 3200 ms fallback
     * in onPrepared already did.
     */
    public synchronized void updateStatus() {
        try {
            if (mediaPlayer != null && prepared) {

                if (duration == 0) {
                    duration = mediaPlayer.getDuration();
                    Log.i(logTag, "updateStatusAction----------------->duration:" + duration);
                    if (!preparedNotified) {
                        Log.i(logTag, "onPrepared---------------->get Duration throw!");
                        callback.onPrepared();
                        preparedNotified = true;
                    }
                }

                currentPosition = mediaPlayer.getCurrentPosition();
            } else {
                Log.i(logTag, "updateStatusAction----------------->else");
            }


        } catch (Exception exception) {
        }
        handler.sendEmptyMessageDelayed(8, 500);
    }

    /**
     * Only queues message 1; doStart decides later, on the player thread, whether playback
     * actually starts.
     */
    public void play() {

        Log.i(logTag, "startMP----------------->");
        handler.sendEmptyMessage(1);
    }


    /**
     * Ignored before preparation and after completion. For example, a play() right after playVideo
     * does nothing, and playback begins instead from onPrepared's own call to play.
     */
    private void doStart() {

        if (mediaPlayer != null && prepared) {
            Log.i(logTag, "startAction----------------->");
            if (completed) {
                Log.i(logTag, "startAction----------------->isOnCompletion is true!");
                return;
            } else {
                mediaPlayer.start();
                playing = true;
            }
        } else {
            Log.i(logTag, "startAction----------------->else to");
        }
    }

    /**
     * The null check runs on the caller's thread, so a pause issued before any player exists is
     * dropped rather than queued.
     */
    public void pause() {
        if (mediaPlayer != null) {
            Log.i(logTag, "pause----------------->");
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Acts only while the playing flag is set, so a second pause, or a pause before start, changes
     * nothing.
     */
    private void doPause() {
        if (mediaPlayer != null && playing) {
            Log.i(logTag, "pauseAction----------------->");
            if (completed) {
                Log.i(logTag, "pauseAction----------------->onCompletion is true!");
                return;
            } else {
                mediaPlayer.pause();
                playing = false;
            }
        } else {
            Log.i(logTag, "pause----------------->else to");
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            Log.i(logTag, "isPlaying----------------->isPlaying:" + playing);
            return playing;
        } else {
            Log.i(logTag, "isPlaying----------------->else");
            return false;
        }
    }


    public void stopPlayer() {
        if (mediaPlayer != null) {
            Log.i(logTag, "stopMP----------------->");
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Stops only while the playing flag is true, so a paused player stays paused rather than
     * stopped.
     */
    private void doStop() {
        if (mediaPlayer != null && isPlaying()) {
            Log.i(logTag, "stopAction----------------->");
            mediaPlayer.stop();
            playing = false;
        } else {
            Log.i(logTag, "stopAction----------------->else");
        }
    }

    public void reset() {
        Log.i(logTag, "reset----------------->");
        if (mediaPlayer != null) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Clears only the playing flag; prepared and completed keep their values until a new source is
     * loaded.
     */
    private void doReset() {
        Log.i(logTag, "resetAction----------------->threadname" + Thread.currentThread().getName());
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            playing = false;
        }
    }

    /**
     * The current player travels in the message, so the release acts on that instance even after
     * initPlayer has replaced the field. Removing any queued release for the same player first
     * means repeated calls before it runs leave only one release pending.
     */
    public void release() {
        Log.i(logTag, "release----------------->");
        if (mediaPlayer != null) {
            handler.removeMessages(6, mediaPlayer);
            handler.sendMessage(handler.obtainMessage(6, mediaPlayer));
        }
    }

    /**
     * Releases the player that was current when release() was called, and returns the
     * Constants.mSemaphoreEnd permit that playUrl acquired, which lets the next queued playUrl go
     * ahead. Nothing is returned when it is null. Once released, it is no longer the current one.
     */
    private void doRelease(MediaPlayer mediaPlayer) {
        Log.i(logTag, "releaseAction----------------->");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            playing = false;
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnCompletionListener(null);
            logRelease(dataUrl);
            Log.i(logTag, "releaseAction--------Sem----------->release mSemaphoreEnd start!");
            Constants.mSemaphoreEnd.release();
            Log.i(logTag, "releaseAction--------Sem----------->release mSemaphoreEnd finish!");
            // Example: initPlayer queues the release of player A and then sets the field to player
            // B, so when A is released here the field still holds B and keeps it.
            if (this.mediaPlayer == mediaPlayer) {
                this.mediaPlayer = null;
            }
        }
    }

    /**
     * The position is in milliseconds and travels in arg1. After the seek, onSeekComplete calls
     * play, so a paused, prepared player that is then sent seekTo(30000) ends up playing from 30
     * s.
     */
    public void seekTo(int msec) {
        Log.i(logTag, "seekTo--------->seekTo start!");
        if (mediaPlayer != null) {

            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = msec;
            handler.sendMessage(msg);
        } else {
            Log.i(logTag, "seekToAction----------------->else");
        }
    }

    /**
     * Posts quit as message 9, so it runs only after the control messages already queued.
     */
    public void shutdown(){
        handler.sendEmptyMessage(9);
    }

    private void doSeekTo(int m) {
        try {
            if (mediaPlayer != null && prepared) {
                Log.i(logTag, "seekToAction----------------->start ");
                if (completed) {
                    Log.i(logTag, "pauseAction----------------->onCompletion is true!");
                    return;
                } else {
                    // Re-registering the seek listener before each seek makes sure onSeekComplete
                    // reports the end of this seek.
                    mediaPlayer.setOnSeekCompleteListener(this);
                    mediaPlayer.seekTo(m);
                }
            } else {
                Log.i(logTag, "seekToAction----------------->else ");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e){
        }

    }


    /**
     * duration is zeroed here on the caller's thread so that the poll reads the new length once
     * the source is prepared; the switch itself runs later as message 12.
     */
    public void setDataSource(String definitionUrl) {
        if (mediaPlayer != null ) {
            duration = 0;
            Log.i(logTag, "setDataSource----------------->definitionUrl:" + definitionUrl);
            Message msg = Message.obtain();
            msg.what = 12;
            msg.obj = definitionUrl;
            handler.sendMessage(msg);

        }

    }

    /**
     * Unlike playUrl, this reuses the current player and prepares synchronously, so the player
     * thread blocks until the source is ready or fails. It neither acquires nor returns a
     * semaphore permit.
     */
    public void doSetDataSource(String definitionUrl) {
        if (mediaPlayer != null) {
            Log.i(logTag, "setDataSourceAction----------------->definitionUrl:" + definitionUrl);
            try {
                mediaPlayer.reset();
                if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);

                completed = false;
                errored = false;
                prepared = false;
                playing = false;
                // A null or empty URL leaves the player reset, with no source and every state flag
                // false.
                if (definitionUrl != null && !definitionUrl.equals("")) {

                    mediaPlayer.setDataSource(definitionUrl);


                    mediaPlayer.prepare();
                }


            } catch (IllegalArgumentException e) {
                Log.i(logTag, "setDataSourceAction----------------->IllegalArgumentException");
                e.printStackTrace();
            } catch (SecurityException e) {
                Log.i(logTag, "setDataSourceAction----------------->SecurityException");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.i(logTag, "setDataSourceAction----------------->IllegalStateException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.i(logTag, "setDataSourceAction----------------->IOException");
                e.printStackTrace();
            }

        } else {
            Log.i(logTag, "setDataSourceAction----------------->else 1");
        }
    }

    /**
     * Only logs; the surface is actually attached in playUrl, doSetDataSource and
     * onVideoSizeChanged.
     */
    private void doSetMediaDisplay() {
        if (mediaPlayer != null) {
            Log.i(logTag, "SetMediaPlayerDisplay----------------->");
        } else {
            Log.i(logTag, "SetMediaPlayerDisplay----------------->else");
        }
    }


    /**
     * A null or empty URL is only logged and leaves any current player untouched. Otherwise every
     * state flag and the cached duration are reset before a new player is made.
     */
    public void playVideo(String definitionUrl, SurfaceHolder holder) {

        Log.i(logTag, "startPlayVideo--------->start!");
        if (definitionUrl != null && !definitionUrl.equals("")) {
            dataUrl = definitionUrl;
            surfaceHolder = holder;
            completed = false;
            errored = false;
            playing = false;
            prepared = false;
            duration = 0;

            initPlayer();

        } else {
            Log.d(logTag, "playUrl is null");
        }
    }

    public void initPlayer() {
        // A player still open from an earlier playVideo is released before it is replaced.
        release();
        // The new player is created on the caller's thread, but message 7 sets it up and prepares
        // it later on the player thread.
        mediaPlayer = new MediaPlayer();
        // Queued between the release and message 7, so the player thread handles them in this
        // order: release the old player and return its permit, reset the new one, then playUrl.
        reset();
        Message msg = Message.obtain();
        msg.what = 7;
        msg.obj = dataUrl;
        handler.sendMessage(msg);
    }


    /**
     * Runs on the player thread and blocks it on Constants.mSemaphoreEnd until a permit is free.
     * The first playVideo queues no release beforehand, so it goes ahead only if the semaphore
     * already holds a permit. prepareAsync returns at once, and onPrepared follows when the source
     * is ready.
     */
    public void playUrl(String definitionUrl) {
        Log.i(logTag, "playUrl--------->start!");
        dataUrl = definitionUrl;

        try {

            try {
                Log.i(logTag, "playUrl--------Sem----------->request mSemaphoreEnd start!");
                Constants.mSemaphoreEnd.acquire();
                Log.i(logTag, "playUrl--------Sem----------->request mSemaphoreEnd finish!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);

            playUrl = definitionUrl;
            if (playUrl != null && !playUrl.equals("")) {

                mediaPlayer.setDataSource(playUrl);
                Log.i(logTag, "playUrl--------->before prepare " + playUrl);
                prepared = false;
                mediaPlayer.prepareAsync();

            } else {
                Log.i(logTag, "mPlayURL == null");
                // A missing URL becomes error 10001 through errorHandler, so callback.onError runs
                // on the looper of the thread that built this object.
                errorHandler.sendEmptyMessage(10001);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private boolean preparedNotified = false;

    /**
     * Marks the source prepared and queues message 1 so doStart begins playback; message 8 then
     * starts the 500 ms poll.
     */
    public void onPrepared(MediaPlayer mp) {
        Log.d(logTag, "onPrepared------------------->ts:" + System.currentTimeMillis());

        prepared = true;
        try {
            play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so that this preparation gets exactly one notification, from the poll or from
        // the fallback below, whichever runs first.
        preparedNotified = false;
        handler.sendEmptyMessage(8);
        // Notify the callback if the duration poll has not done so within the timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!preparedNotified) {
                    Log.d(logTag, "onPrepared---------------->time out throw!");
                    callback.onPrepared();
                    preparedNotified = true;
                }

            }
        }, 3200);
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    public void onCompletion(MediaPlayer mp) {

        Log.d(logTag, "ts--------onCompletion----------->" + System.currentTimeMillis());
        completed = true;
        // onError returns false, so MediaPlayer follows an error with onCompletion. Setting
        // errored first keeps that from being reported as a normal completion. A new source clears
        // errored.
        if (!errored){
            callback.onCompletion();
        }
    }

    /**
     * Also reached from errorHandler with code 10001 when playUrl has no URL; the message argument
     * passed on is always null.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(logTag, "onError--------->");
        errored = true;
        callback.onError(what,extra,null);
        return false;
    }

    /**
     * Both branches report onBufferEnd with the seek type, but only a player that has not
     * completed is restarted.
     */
    public void onSeekComplete(MediaPlayer mp) {
        Log.i(logTag, "onSeekComplete--------------->start");
        if (completed) {
            Log.i(logTag, "pauseAction----------------->onCompletion is true!");
            callback.onBufferEnd(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_ONSEEKCOMPLETE);
            return;
        } else {
            play();
            callback.onBufferEnd(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_ONSEEKCOMPLETE);
        }

    }

    /**
     * Reattaches the surface on each size change, if it is still valid, so a surface that was not
     * ready when the source was set can still be used.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.i(logTag, "onVideoSizeChanged--------->width:" + width + " height: " + height);

        if (mp != null && surfaceHolder != null && surfaceHolder.getSurface().isValid()) {

            mp.setDisplay(surfaceHolder);
        }
    }


    /**
     * Returning false leaves the info event unhandled; info codes other than buffering start and
     * end are ignored.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // An end is reported only after a start was seen, so the callback never gets an unmatched
        // end.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            buffering = true;
            callback.onBufferStart(iPelbeVexPlayInterface.ON_BUFFER_START_TYPE_701_STATUS);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && buffering) {
            callback.onBufferEnd(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_702_STATUS);
            buffering = false;
        }
        return false;
    }

    /**
     * Only logs. The prefix depends on sourceType, and any other type logs nothing.
     */
    private void logRelease(String dataUrl) {
        switch (sourceType) {
            case iPelbeVexPlayInterface.VIDEO_DATA_SERVICE_TYPE_PELBEVEX:
                Log.d(logTag, "VDS------stopPlay-----------releaseAction>handle:" + this.dataUrl);

                break;
            case iPelbeVexPlayInterface.VIDEO_DATA_SERVICE_TYPE_LETV:
                Log.d(logTag, "CDE------stopPlay-----------releaseAction>handle:" + this.dataUrl);
                break;
        }
    }

    /**
     * Built by a field initializer, so it is bound to the looper of the thread that constructs
     * this object, not to the player thread.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    onError(mediaPlayer, 10001, 0);
                    break;
            }
        }
    };

    public static Semaphore sessionSemaphore = new Semaphore(1);



}
