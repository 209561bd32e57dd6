/*
 * Runs one video-on-demand playback with its ads inside a given FrameLayout, using two message
 * loops: this object's own worker thread (through mThreadHandler) and the looper of the thread
 * that built it (through mMainHandler). The constructor posts an audit and lock step to the
 * worker. Once that passes, the main loop builds a SurfaceView, and surface creation sends the
 * worker off to fetch ads. The ads then come back to the main loop to play the before-ad chain,
 * then the program, with pause and float ads layered on top. Every player state callback passes
 * through mPelbeVexPlayInterface, which picks the next step and writes the log reports before
 * passing events on to the app's callback. release() undoes everything and ends with the worker
 * calling quit(), which hands back the shared semaphore permits.
 */
package tv.pelbevex.icntvplayersdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.pelbevex.been.AdLayout;
import tv.pelbevex.been.PelbevexPlayerInfo;
import tv.pelbevex.report.AdLogUploader;
import tv.pelbevex.report.AuditChecker;
import tv.pelbevex.report.ScreenUtils;
import tv.pelbevex.report.VodLogUploader;

public class PelbevexPlayer extends HandlerThread {

    /**
     * Seconds left on the current image ad; showADPlayer resets it for each image ad and
     * addADTextView counts it down by one each tick, so it is not a constant after the first image
     * ad.
     */
    protected int PIC_AD_DURATION = 15;                    //图片广告默认播放时长15秒
    private String mTextViewTag = "text";
    private String mTextViewDisplay = "广告剩余 ";

    /**
     * Program duration from the play info; it goes unchanged to the VOD log reports and is divided
     * by 1000 when sent with the ad request.
     */
    private long mDuration = 0L;
    private String mColumnId = "";
    private String mSeriesID = "";
    private String mProgramID = "";

    private float mPrice = 0;
    /**
     * Keeps "SD" unless the play info supplies a resolution that is not null, empty or a single
     * space.
     */
    private String mResolution = "SD";
    private String mExtend = "";

    private final String TAG = "PelbevexPlayer";
    private final String floatADImageViewTAG = "floatImageView";
    private final String VIEW_SURFACEVIEW_TAG = "SURFACEVIEW";

    /**
     * Play type sent with the ad request; the constructor sets it to "0" again.
     */
    private String mPlayType = "0";                        //播放类型
    private FrameLayout mFrameLayout;
    private PelbevexPlayerInfo mPelbevexPlayerInfo;

    /**
     * Ad being shown now; OnPrepared reads its duration, position and media index for the
     * real-start report, and showVideoPlayer clears it to null.
     */
    private AdManager.VideoAdInfo  currentADInfo;           //当前连播广告片信息
    /**
     * Ad chain played before the program, walked in order by beforeADIndex; addProgram fills it
     * from the "before" or "middle" entry of the ad map.
     */
    private List<AdManager.VideoAdInfo> beforeInfos;             //前贴广告片信息
    /**
     * Pause ads shown one at a time in turn, each time the program is paused.
     */
    private List<AdManager.ImageAd> pauseInfos;              //暂停广告图片信息
    /**
     * Float ad layout. Its left, right and top values serve as the first show delay, the time
     * shown and the time hidden, all in seconds, and its width, height, x and y give its box.
     */
    private AdLayout mFloatADInfo;                                 //浮层广告信息
    private VideoPlayer mVideoPlayer;
    private TextView mTextView;

    private Context mContext;
    private AdManager mPelbevexAdManager = new AdManager();
    /**
     * Result of the ad request; addProgram reads it by the keys "before", "middle", "pause" and
     * "float".
     */
    private Map<String,Object> mAdDataMap = null;

    private iPelbeVexPlayInterface callback;

    /**
     * Values of the current before ad (its getDuration, getPosition and media index); onCompletion
     * and release send them with the ad stop reports.
     */
    private int  mid ;
    private int aid ;
    private int mtid ;
    /**
     * Media length in seconds of the before ad that last started; onCompletion reports it times
     * 1000 as the shown time, and the next video ad takes it off adDuration.
     */
    private int beforeDuration = 0;                    //前贴时长
    private int pauseADShowTime = 0;                   //暂停广告显示时长
    private int pauseADMid = 0;
    private int pauseADAid = 0;
    private int pauseADMtid = 0;
    /**
     * Index of the next before ad to play. An image ad, a timeout or reaching the end sets it to
     * the list size, which ends the chain.
     */
    private int beforeADIndex;                         //前贴广告标
    /**
     * Index of the next pause ad; showPauseImageView wraps it back to 0 after the last one.
     */
    private int pauseADIndex;                          //暂停广告标

    /**
     * Seconds of ad time left for the countdown text; it starts as the AdManager total and drops
     * by each finished video ad's length.
     */
    private int adDuration = 0;                          //广告总时长

    /**
     * Watchdog timeouts in seconds, applied through PlaybackMonitor.setTimeoutSeconds before each
     * ad video or program starts.
     */
    private final int AD_VIDEO_TIMEOUT = 10;             //广告视频超时时间
    private final int VIDEO_TIMEOUT = 60;                //节目超时时间
    /**
     * The 100x codes are handled on the worker thread by handleMessageThread.
     */
    private final int THREAD_HANDLER_FLAG_LOCK = 1000;   //审核并加锁
    private final int THREAD_HANDLER_FLAG_INIT = 1001;   //请求广告并准备播放
    private final int THREAD_HANDLER_FLAG_RELEASE = 1002;
    private final int THREAD_HANDLER_FLAG_REPORT_AD_LOG = 1003;
    /**
     * The 200x codes and PLAY_MOVIE are handled by mMainHandler on the thread that built the
     * player.
     */
    private final int MAIN_HANDLER_START = 2000;
    private final int MAIN_HANDLER_FLAG_AD_TEXT = 2001;
    private final int MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL = 2002;
    private final int MAIN_HANDLER_FLAG_AD_VIDEO_TIMEOUT = 2003;
    private final int MAIN_HANDLER_FLAG_CALLBACK_ONPREPARE = 2004;
    private final int MAIN_HANDLER_FLAG_THREAD_PREPARE = 2005;
    /**
     * Starts the program through mMainHandler; removePicAD clears any pending one.
     */
    protected static final  int PLAY_MOVIE = 3000;

    private boolean isVideoDataServiceInit;
    private boolean isADPlaying;             //广告是否正在播放
    private boolean isStartVideo = false;     //视频节目是否开始播放
    private boolean isShowFloatAD = false;    //浮层广告是否已经展示
    private boolean isPauseStatus = false;    //是否点击暂停
    /**
     * release() reads this flag and isErrorStatus to choose the end-reason code of the final VOD
     * report.
     */
    private boolean isCompletionStatus = false;   //是否正常接受Completion回调
    private boolean isErrorStatus = false;   //是否正常接受Error回调
    private boolean isUnitAcquired = false;  // lockStep took a permit of mSemaphoreUnit

    private PlaybackMonitor mPlaybackMonitor;

    /**
     * Bound to this HandlerThread's looper. quit() sets it to null, after which the null checks
     * across the class skip every worker post.
     */
    public Handler mThreadHandler;

    /**
     * Built as a field with no Looper given, so it binds to the looper of the thread running the
     * constructor, which must have one. release() sets it to null, which turns off every later
     * delayed step guarded by a null check.
     */
    @SuppressLint("NewApi")
    private Handler mMainHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Each case runs on the constructing thread, so the view work in these branches
            // happens there.
            switch (msg.what) {

                case MAIN_HANDLER_START:
                    initPlayerSDK();
                    break;

                case MAIN_HANDLER_FLAG_CALLBACK_ONPREPARE:
                    OnPrepared();
                    break;

                case MAIN_HANDLER_FLAG_THREAD_PREPARE:
                    // Reached after the worker has parsed the ads: the before-ad chain comes first
                    // when it has any entries, otherwise the program starts at once.
                    if (beforeInfos != null && beforeInfos.size() > 0) {
                        showADPlayer(beforeInfos);
                    } else {
                        showVideoPlayer();
                    }
                    break;

                case MAIN_HANDLER_FLAG_AD_TEXT:
                    addADTextView();
                    break;

                case MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL:
                    // One message code toggles the float ad. Each show schedules the next hide and
                    // each hide schedules the next show, so the cycle runs until release removes
                    // the message.
                    if(isShowFloatAD){
                        dissmissFloatAD();
                    } else {
                        showFloatAD();
                    }
                    break;

                case MAIN_HANDLER_FLAG_AD_VIDEO_TIMEOUT:
                    // The watchdog fired. During an ad, the remaining before ads are skipped and
                    // the program starts; during the program, the timeout goes to the app.
                    if(isADPlaying){

                        Log.d(TAG,"mHandler-----------------play ad timeout!play program!");
                        if(beforeInfos != null && beforeInfos.size() > 0) {
                            // Moving the index to the size makes any later onCompletion or
                            // showADPlayer treat the ad chain as finished.
                            beforeADIndex = beforeInfos.size();
                        }
                        if (mPlaybackMonitor != null) {
                            mPlaybackMonitor.stopMonitor();
                        }
                        showVideoPlayer();
                    }else {
                        callback.onTimeout();
                    }
                    break;
                // Sent only from outside this listing's visible posts; it starts the program just
                // as a finished ad chain does.
                case PLAY_MOVIE :
                    showVideoPlayer();
                    break;
            }
            // Returning false lets Handler.handleMessage run as well; the Handler here does not
            // override it.
            return false;
        }
    });
    /**
     * 播放状态的监听回调接口
     */
    private iPelbeVexPlayInterface mPelbeVexPlayInterface = new iPelbeVexPlayInterface() {
        // Player events may arrive off the constructing thread, so onPrepared reposts to
        // mMainHandler, and OnPrepared does the work there.
        @Override
        public void onPrepared() {

            if(mMainHandler != null) {
                Message message = Message.obtain();
                message.what = MAIN_HANDLER_FLAG_CALLBACK_ONPREPARE;
                mMainHandler.sendMessage(message);
            }
        }

        @Override
        public void onCompletion() {

            // Three cases. If before ads remain, report the one that ended and play the next. If
            // the program has not started yet (the chain ended, or an image ad set the index to
            // the size), report the ad and start the program. Otherwise the program itself has
            // finished.
            if(beforeInfos != null && beforeInfos.size() > 0 && beforeADIndex < beforeInfos.size()){
                if(mThreadHandler != null) {
                    Log.d(TAG,"reportBeforADLog-----------------report ad：(NORTHWIND before ad)>mid："+mid +"   aid:"+aid+"    mtid:"+mtid+"  mSeriesID:"+mSeriesID+"   mProgramID:"+mProgramID);
                    Map<String,Integer> mValueMap = new HashMap<>();
                    mValueMap.put("lmid",mid);
                    mValueMap.put("laid",aid);
                    mValueMap.put("lmtid",mtid);
                    mValueMap.put("lbeforeDuration",beforeDuration);
                    Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_REPORT_AD_LOG,mValueMap).sendToTarget();
                    // beforeDuration is in seconds, and this report takes milliseconds: a 15
                    // second ad is reported as 15000.
                    AdLogUploader.getInstance().reportAdStop(mSeriesID,mProgramID,beforeDuration*1000,mid,aid,mtid);
                }
                // Plays beforeInfos at beforeADIndex, which showADPlayer already moved past the ad
                // that just finished.
                showADPlayer(beforeInfos);
            }else if (!isStartVideo){
                if(mThreadHandler != null) {
                    Log.d(TAG,"reportBeforADLog-----------------report ad：(NORTHWIND before ad)>mid："+mid +"   aid:"+aid+"    mtid:"+mtid+"  mSeriesID:"+mSeriesID+"   mProgramID:"+mProgramID);
                    Map<String,Integer> mValueMap = new HashMap<>();
                    mValueMap.put("lmid",mid);
                    mValueMap.put("laid",aid);
                    mValueMap.put("lmtid",mtid);
                    mValueMap.put("lbeforeDuration",beforeDuration);
                    Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_REPORT_AD_LOG,mValueMap).sendToTarget();
                    AdLogUploader.getInstance().reportAdStop(mSeriesID,mProgramID,beforeDuration*1000,mid,aid,mtid);
                }
                showVideoPlayer();
            } else{
                // Marks a normal end so release() sends end-reason 0 instead of 1 or 2.
                isCompletionStatus = true;
                callback.onCompletion();
            }
        }

        @Override
        public void onError(int what, int extra, String msg) {
            // Marks the error before forwarding, so release() sends end-reason 2.
            isErrorStatus = true;
            callback.onError(what, extra, msg);
        }

        @Override
        public void onBufferStart(String bufferType) {
            Log.d(TAG,"mPelbeVexPlayInterface-------------------onBufferStart>");
            // The app hears every buffer start first. Only the 701 status during program playback,
            // not during an ad, is also logged with the current position.
            callback.onBufferStart(bufferType);
            if(bufferType.equals(iPelbeVexPlayInterface.ON_BUFFER_START_TYPE_701_STATUS)){
                if(isPlaying() && !isADPlaying){
                    long currentPosition = 0L;
                    if(mVideoPlayer != null) {
                        currentPosition = mVideoPlayer.getCurrentPosition();
                    }
                    VodLogUploader.getInstance().reportBufferStart(mSeriesID,mProgramID,mPrice,mResolution,mDuration,currentPosition);
                }
            }

        }

        @Override
        public void onBufferEnd(String bufferType) {
            Log.d(TAG,"mPelbeVexPlayInterface-------------------onBufferEnd>");
            // Seek completion clears any pause ad and logs the seek end at the position seekTo
            // saved, not at the player's reported position.
            if(bufferType.equals(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_ONSEEKCOMPLETE)) {
                removePauseImageView();
                VodLogUploader.getInstance().reportSeekEnd(mSeriesID, mProgramID, mPrice, mResolution, mDuration,  mSeekToPosition);
            }
            // Mirrors onBufferStart: a 702 end is logged only while the program, not an ad, is
            // playing.
            if(bufferType.equals(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_702_STATUS)){
                if(isPlaying() && !isADPlaying){
                    long currentPosition = 0L;
                    if(mVideoPlayer != null) {
                        currentPosition = mVideoPlayer.getCurrentPosition();
                    }
                    VodLogUploader.getInstance().reportBufferEnd(mSeriesID,mProgramID,mPrice,mResolution,mDuration,currentPosition);
                }
            }
            // Unlike onBufferStart, the app hears buffer ends after the logging above.
            callback.onBufferEnd(bufferType);
        }

        @Override
        public void onTimeout() {
            Log.d(TAG,"onTimeout--------VideoMonitor-----------start!isADPlaying:"+isADPlaying);
            // The watchdog timeout is handed to the main loop, so
            // MAIN_HANDLER_FLAG_AD_VIDEO_TIMEOUT decides between skipping ads and telling the app.
            if(mMainHandler != null) {
                mMainHandler.sendEmptyMessage(MAIN_HANDLER_FLAG_AD_VIDEO_TIMEOUT);
            }
        }
    };

    /**
     * The surface lifecycle drives the rest of setup: nothing requests ads until the surface added
     * by initPlayerSDK exists.
     */
    SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder arg0) {
            Log.i(TAG, "mSurfaceHolderCallback---------------> surfaceCreated start!");
            if(mThreadHandler != null) {
                Log.i(TAG, "mSurfaceHolderCallback---------------> surfaceCreated mThreadHandler send THREAD_HANDLER_FLAG_INIT!");
                // The ad request runs on the worker thread, so any waiting inside AdManager stays
                // off the calling looper.
                Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_INIT).sendToTarget();
            }else {
                Log.i(TAG, "mSurfaceHolderCallback---------------> surfaceCreated mThreadHandler is null!!");
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            Log.i(TAG, "surfaceDestroyed---------------->start!");
        }
        @Override
        public void surfaceChanged(SurfaceHolder arg0, int format, final int width, final int height) {
            Log.i(TAG, "surfaceChanged---------------->start! format:"+format+"  width:"+width+"   height:"+height);
        // The player's display is bound to this holder again whenever the surface changes size or
        // format, but only when every link in the chain exists and the surface is valid.
        if(mVideoPlayer != null && mVideoPlayer.player != null && mVideoPlayer.player.mediaPlayer != null && arg0.getSurface().isValid()) {
                mVideoPlayer.player.mediaPlayer.setDisplay(arg0);
            }
            if(mMainHandler != null) {
                // Float ad views belong to the main loop, so the resize runs there with the new
                // surface size.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFloatADPosition(width,height);
                    }
                });
            }
        }
    };

    private SurfaceHolder mSurfaceHolder;

    private SurfaceView mSurfaceView;

    /**
     * Set right after the program's playUrl; OnPrepared reports the time since then as the
     * start-up buffering time.
     */
    private long vodStartBufferTime = 0L;                    //点播节目开始播放时缓冲开始时间

    private String mADType;

    /**
     * Last target given to seekTo, kept for the seek-end report in onBufferEnd.
     */
    private int mSeekToPosition;

    private ImageView mSeriesPicAD;                          //连播图片广告片信息

    /**
     * Set when an ad starts; OnPrepared subtracts it to report how long the ad took to become
     * ready.
     */
    private Long mADStartTime;                                 //广告开始播放时间

    /**
     * @param context         任意Context上下文
     * @param frameLayout     用于播放视频的控件
     * @param pelbevexPlayerInfo 播放信息
     * @param callback        iPelbeVexPlayInterface播放状态回调
     */
    public PelbevexPlayer(Context context, FrameLayout frameLayout, PelbevexPlayerInfo pelbevexPlayerInfo, iPelbeVexPlayInterface callback) {

        // The name labels the worker thread that runs handleMessageThread.
        super("VodPlayerControlThread");

        // The thread must be started before getLooper, which waits for the looper to exist and
        // returns null only if the thread is not alive.
        start();
        if(getLooper() == null) {
            Log.d(TAG,"PelbevexMediaPlayer------------>getlooper is null!");
        }
        Log.d(TAG,"PelbevexMediaPlayer------------> play thread start");
        // This handler is created before the input checks below, so the worker thread runs even
        // when the constructor returns early.
        mThreadHandler = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                handleMessageThread(msg);
            }
        };

        Log.i(TAG, "PelbevexPlayer ------------------->Version:2.3.2.2 Date:2019-3-12 16:00" +this+ "threadName=" + Thread.currentThread().getName());

        // With no info or no URL, the constructor returns before storing the callback or posting
        // LOCK, so no playback starts and the app gets no callback.
        if(pelbevexPlayerInfo == null){
            Log.i(TAG, "PelbevexPlayer:------------------->playInfo is null !");
            return;
        }
        if(pelbevexPlayerInfo.getPlayUrl() == null){
            Log.i(TAG, "PelbevexPlayer:------------------->playInfo.getPlayUrl is null !");
            return;
        }
        if(pelbevexPlayerInfo.getPlayUrl().equals("")){
            Log.i(TAG, "PelbevexPlayer:------------------->playInfo.getPlayUrl().equals() !");
            return;
        }
        mContext = context;
        this.callback = callback;
        mFrameLayout = frameLayout;
        mPelbevexPlayerInfo = pelbevexPlayerInfo;

        currentADInfo = null;
        mSeriesID = mPelbevexPlayerInfo.getProgramListID();
        mColumnId = mPelbevexPlayerInfo.getColumnId();
        mProgramID = mPelbevexPlayerInfo.getProgramID();
        mDuration = mPelbevexPlayerInfo.getDuration();
        mPrice = mPelbevexPlayerInfo.getPrice();
        // A blank or single-space resolution keeps the "SD" default.
        if(mPelbevexPlayerInfo.getResolution() != null && !mPelbevexPlayerInfo.getResolution().equals("") && !mPelbevexPlayerInfo.getResolution().equals(" ")){
            mResolution = mPelbevexPlayerInfo.getResolution();
        }
        mExtend = mPelbevexPlayerInfo.getExtend();
        mPlayType = "0";
        beforeADIndex = 0;
        pauseADIndex = 0;
        // The watchdog is a shared instance. Pointing it at this player's listener sends its
        // timeouts to onTimeout here, and release() frees it.
        mPlaybackMonitor = PlaybackMonitor.getInstance(); //视频播放看门狗
        mPlaybackMonitor.setPlayInterface(mPelbeVexPlayInterface);
        VodLogUploader.getInstance().generatePlayId();             //生成日志上报唯一标识
        // First step of the chain: lockStep runs on the worker thread, where it may block on the
        // shared semaphore.
        Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_LOCK).sendToTarget();
    }

    @Override
    public void run() {
        super.run();
    }

    @Override
    public boolean quit() {
        Log.i(TAG, "quit:------------------->start!   " + Thread.currentThread().getName());

        // Pending worker steps are dropped, and with mThreadHandler null, later ad reports from
        // the main loop are skipped.
        if(mThreadHandler != null) {
            mThreadHandler.removeMessages(THREAD_HANDLER_FLAG_LOCK);
            mThreadHandler.removeMessages(THREAD_HANDLER_FLAG_INIT);
            mThreadHandler.removeMessages(THREAD_HANDLER_FLAG_RELEASE);
            mThreadHandler.removeMessages(THREAD_HANDLER_FLAG_REPORT_AD_LOG);
            mThreadHandler = null;
        }
        try {
            Log.i(TAG, "quit:--------Sem----------->request mSemaphoreEnd start!");
            // Acquiring and then releasing at once makes quit wait until mSemaphoreEnd has a free
            // permit, without keeping it.
            Constants.mSemaphoreEnd.acquire();
            Log.i(TAG, "quit:--------Sem----------->request mSemaphoreEnd finish!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "quit:--------Sem----------->release mSemaphoreEnd start!");
        Constants.mSemaphoreEnd.release();
        Log.i(TAG, "quit:--------Sem----------->release mSemaphoreEnd finish!");

        Log.i(TAG, "quit:--------Sem----------->release mSemaphoreUnit start!" + Constants.mSemaphoreUnit);
        // This returns the permit taken in lockStep, which unblocks a waiting player. A player
        // that lockStep stopped before the wait took none, and returns none.
        if (Constants.mSemaphoreUnit != null && isUnitAcquired) {
            Constants.mSemaphoreUnit.release();
        } else {
            Log.i(TAG, "quit:--------Sem----------->release mSemaphoreUnit failed!");
        }
        Log.i(TAG, "quit:--------Sem----------->release mSemaphoreUnit finish!");
        // Stops the worker's looper; normally this runs on the worker itself, through
        // THREAD_HANDLER_FLAG_RELEASE posted by release().
        return super.quit();
    }

    private void handleMessageThread(Message msg){

        Log.i(TAG, "handleMessageThread------------------->what:"+msg.what);

        // Worker-thread dispatcher: LOCK audits and locks, INIT fetches ads, REPORT_AD_LOG sends
        // an ad report, RELEASE quits the thread.
        switch (msg.what) {
            case THREAD_HANDLER_FLAG_LOCK:
                lockStep();
                break;
            case THREAD_HANDLER_FLAG_INIT:
                requestADInfo();
                addProgram();
                break;
            case THREAD_HANDLER_FLAG_REPORT_AD_LOG:
                if(msg.obj != null) {
                    // The map comes from the posting sites, which always fill all four keys, so
                    // each get returns a value that unboxes to an int.
                    Map<String,Integer> mValueMap = (Map<String, Integer>) msg.obj;
                    reportBeforADLogByThread( mValueMap.get("lmid"),  mValueMap.get("laid"), mValueMap.get("lmtid"),mValueMap.get("lbeforeDuration"));
                }
                break;
            case THREAD_HANDLER_FLAG_RELEASE:
                quit();
                break;
        }
    }

    /**
     * 播放前审核，审核通过后请求信号量并初始化播放器
     */
    private void lockStep() {
        Log.i(TAG, "lockStep----------sem--------->" + Thread.currentThread().getName());

        // Decides whether this title may play. The check type picks which ID is sent to the audit:
        // the series ID for "programset", the program ID for "program".
        AuditChecker auditChecker = new AuditChecker();
        // An empty or unknown check type returns quietly, so playback never starts and the app is
        // not told.
        if (TextUtils.isEmpty(mPelbevexPlayerInfo.getCheckType())) {
            Log.i(TAG, "lockStep: CheckType is null");
            return;
        }
        String auditTvId;
        if (mPelbevexPlayerInfo.getCheckType().equals("programset")) {
            auditTvId = mSeriesID;
        } else {
            if (mPelbevexPlayerInfo.getCheckType().equals("program")) {
                auditTvId = mProgramID;
            } else {
                Log.i(TAG, "lockStep: CheckType=" + mPelbevexPlayerInfo.getCheckType());
                return;
            }
        }

        // Runs on the worker thread, so a slow audit does not hold up the constructing thread.
        boolean hasChecked = auditChecker.checkQuery(mPelbevexPlayerInfo.getApp_id(), auditTvId, mPelbevexPlayerInfo.getCheckType());
        if (!hasChecked) {
            Log.i(TAG, "hasChecked==false");
            // called if not passing
            if (mPlaybackMonitor != null) {
                mPlaybackMonitor.release();
                mPlaybackMonitor = null;
            }
            callback.onError(iPelbeVexPlayInterface.CHECK_QUERY_RETURN_FALSE, 0, auditChecker.getCheckResult());
        } else {
            // The start of VOD playback is logged before waiting for the permit, so the wait shows
            // up between this report and the real-start report.
            VodLogUploader.getInstance().reportVodStart(mSeriesID,mProgramID,mPrice,mResolution,mDuration);
            try {
                Log.i(TAG, "lockStep--------Sem----------->request mSemaphoreUnit start!" + Constants.mSemaphoreUnit);
                if (Constants.mSemaphoreUnit != null) {
                    // Blocks the worker until a permit is free; another player hands its permit
                    // back in its quit(). isUnitAcquired records the take so quit() returns only a
                    // permit this player holds.
                    Constants.mSemaphoreUnit.acquire();
                    isUnitAcquired = true;
                }
                Log.i(TAG, "lockStep--------Sem----------->request mSemaphoreUnit finish!");
                // Once the permit is held, view setup moves to the main loop. If the wait is
                // interrupted or fails, this post is skipped and playback does not begin.
                Message.obtain(mMainHandler,MAIN_HANDLER_START).sendToTarget();
            } catch (InterruptedException e) {
                Log.i(TAG, "lockStep----------sem--------->InterruptedException error");
                e.printStackTrace();
            } catch(Exception e){
                Log.i(TAG, "lockStep----------sem--------->Exception error");
                e.printStackTrace();
            }
        }
    }

    /**
     * 请求广告信息
     */
    private void requestADInfo(){

        if(mPelbevexPlayerInfo != null){
            String mMediaType = "";
            String extend = mExtend+"";
            // mDuration is divided by 1000 for the request, for example 5400000 becomes "5400".
            // The extend value has "" appended, so a null becomes the text "null".
            mAdDataMap = mPelbevexAdManager.requestAds(mContext,mPlayType,mMediaType,mColumnId,mSeriesID,mProgramID, mDuration/1000+"", extend);
            adDuration = mPelbevexAdManager.getTotalLength();
        } else {
            Log.d(TAG,"requestADInfo----------------->mPelbevexPlayerInfo is null!");
        }
    }

    /**
     * 根据类型将广告片添加至列表
     */
    private void addProgram(){

        // Stores each ad list the request returned. A missing map or missing keys leave the fields
        // as they were, which usually means null.
        if(mAdDataMap != null) {

            if(mAdDataMap.get("before") != null) {
                beforeInfos = (List<AdManager.VideoAdInfo>) mAdDataMap.get("before");
            }
            // When both "before" and "middle" are present, the middle list is the one kept,
            // because it is assigned second.
            if(mAdDataMap.get("middle") != null) {
                beforeInfos = (List<AdManager.VideoAdInfo>) mAdDataMap.get("middle");
            }
            if(mAdDataMap.get("pause") != null) {
                pauseInfos = (List<AdManager.ImageAd>) mAdDataMap.get("pause");
            }
            if(mAdDataMap.get("float") != null){
                mFloatADInfo = (AdLayout) mAdDataMap.get("float");
            }
        }

        if(mMainHandler != null) {

            // Always posts THREAD_PREPARE, even with no ads, so the main loop starts the program
            // directly in that case.
            Message.obtain(mMainHandler, MAIN_HANDLER_FLAG_THREAD_PREPARE).sendToTarget();
        }
    }

    /**
     * 开始播放，开始上报日志
     */
    private void OnPrepared(){

        Log.d(TAG,"OnPrepared------------------->onPrepared");

        // Playback became ready, so the watchdog for this start is stopped.
        if(mPlaybackMonitor != null) {
            mPlaybackMonitor.stopMonitor();
        }

        if(isADPlaying){
            if(mPelbeVexPlayInterface != null) {
                mPelbeVexPlayInterface.onBufferEnd(iPelbeVexPlayInterface.ON_BUFFER_END_TYPE_AD_ONPREPARED);
            }
            // Time from the ad's start to ready, in milliseconds, reported with the current ad's
            // values.
            Long adElapsed = System.currentTimeMillis() - mADStartTime;
            AdLogUploader.getInstance().reportAdRealStart(mSeriesID,mProgramID,adElapsed,currentADInfo.getDuration(),currentADInfo.getPosition(),currentADInfo.getMedia().index);
        } else {
            if(mPelbeVexPlayInterface != null) {
                callback.onPrepared();
            }
            if(mFloatADInfo != null){
                // Float ads wait getLeft() seconds after the program is ready, for example 5 gives
                // a first show 5000 ms later.
                int delay = mFloatADInfo.getLeft();
                Log.d(TAG,"OnPrepared----------------->delay"+delay+"  second show float ad");
                if(mMainHandler != null) {
                    Message message = Message.obtain();
                    message.what = MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL;
                    mMainHandler.sendMessageDelayed(message, delay * 1000);
                } else {
                    Log.d(TAG,"OnPrepared----------------->mMainHandler is null!");
                }
            }else {
                Log.d(TAG,"OnPrepared----------------->mFloatADInfo is null!");
            }
            // The first value is the start position, 0. The last is the buffering time since
            // showVideoPlayer set vodStartBufferTime.
            VodLogUploader.getInstance().reportVodRealStart(mSeriesID,mProgramID,mPrice,mResolution,mDuration,0L,System.currentTimeMillis()-vodStartBufferTime);
            VodLogUploader.getInstance().reportRealDuration(mSeriesID, mProgramID, getDuration());
        }
    }

    public boolean isADPlaying() {
        return isADPlaying;
    }

    /*
     * 初始化播放器
     * 此为主播放器，用于加载视频
     */
    private void initPlayerSDK() {
        //初始化ImageLoader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        //初始化SurfaceView
        mSurfaceView = new SurfaceView(mContext);
        // The callback is added before the view is added to the frame, so surfaceCreated, and with
        // it the ad request, comes after the view is attached.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
        addSurfaceView();
    }

    /**
     * 播放节目
     */
    private void showVideoPlayer() {
        Log.i(TAG, "showVideoPlayer:------------------->start!");
        // Goes through the internal listener, so the app hears the video buffer start; the type is
        // not the 701 status, so nothing is logged.
        mPelbeVexPlayInterface.onBufferStart(iPelbeVexPlayInterface.ON_BUFFER_START_TYPE_VIDEO);
        isADPlaying = false;
        if(mPlaybackMonitor != null) {
            // The program gets the 60 second watchdog instead of the 10 second ad timeout.
            mPlaybackMonitor.setTimeoutSeconds(VIDEO_TIMEOUT);
        }
        currentADInfo = null;
        removePicAD();
        removeADTextView();
        // From here on, an onCompletion means the program ended, not an ad.
        isStartVideo = true;
        playUrl(mPelbevexPlayerInfo.getPlayUrl());
        // The timer starts after playUrl has built the new player and started the watchdog.
        vodStartBufferTime = System.currentTimeMillis();
    }

    /**
     * 添加前贴广告计数器，播放前贴
     */
    private void showADPlayer(List<AdManager.VideoAdInfo> beforeInfos) {

        Log.i(TAG, "showADPlayer:------------------->start!");
        // isADPlaying is set before anything else, so isPlaying, pauseVideo and seekTo all refuse
        // while an ad is being set up.
        isADPlaying = true;
        // An empty list or an index past the end starts the program instead.
        if(beforeInfos != null && beforeInfos.size() > 0 && beforeADIndex < beforeInfos.size()) {

            currentADInfo = beforeInfos.get(beforeADIndex);
            // A media-less ad returns with isADPlaying still true and nothing playing, so the
            // watchdog or the app must end this state.
            if(currentADInfo.getMedia() == null) {
                return;
            }
            // The previous ad's countdown stops here, so only the new ad's countdown runs.
            removeADTextView();
            if(currentADInfo.getMedia().type.equals("image")) {
                mADType = "image";
                Log.i(TAG, "before ad type is image");
                // A positive media length becomes the countdown in seconds; 0 or less falls back
                // to 15.
                if (currentADInfo.getMedia().length > 0) {
                    PIC_AD_DURATION = currentADInfo.getMedia().length;
                } else {
                    PIC_AD_DURATION = 15;
                }
                Log.i(TAG, "PIC_AD_DURATION=" + PIC_AD_DURATION + "---currentADInfo.getMedia().m_playTime=" + currentADInfo.getMedia().length);
                String imageUrl = currentADInfo.getMedia().filePath;
                mSeriesPicAD = new ImageView(mContext);
                mSeriesPicAD.setTag("seriespicad");
                mid = currentADInfo.getDuration();
                aid = currentADInfo.getPosition();
                mtid = currentADInfo.getMedia().index;
                beforeDuration = beforeInfos.get(beforeADIndex).getMedia().length;
                // An image ad ends the chain: moving the index to the size makes onCompletion
                // start the program next.
                beforeADIndex = beforeInfos.size();
                mADStartTime = System.currentTimeMillis();
                // The image view is added to the frame only when loading finishes, and the
                // countdown starts then, so loading time does not count against the ad.
                ImageLoader.getInstance().displayImage(imageUrl, mSeriesPicAD, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        Log.i(TAG, "showADPlayer---onLoadingStarted");
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        Log.i(TAG, "showADPlayer---onLoadingFailed");
                        // If the image fails to load, the program starts without a countdown or
                        // stop report for this ad.
                        showVideoPlayer();
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        Log.i(TAG, "showADPlayer---onLoadingComplete");
                        // The image covers the frame at its current size, and the buffering that
                        // began for the ad is ended with "picAD".
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFrameLayout.getWidth(), mFrameLayout.getHeight());
                        if (mSeriesPicAD != null) {
                            mFrameLayout.addView(mSeriesPicAD, layoutParams);
                            callback.onBufferEnd("picAD");
                            addADTextView();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        Log.i(TAG, "showADPlayer---onLoadingCancelled");
                    }
                });
            } else if (currentADInfo.getMedia().type.equals("video")) {

                mADType = "video";
                // A video ad shows buffering until OnPrepared ends it with the AD_ONPREPARED type.
                mPelbeVexPlayInterface.onBufferStart(iPelbeVexPlayInterface.ON_BUFFER_START_TYPE_AD);
                if(mPlaybackMonitor != null) {
                    mPlaybackMonitor.setTimeoutSeconds(AD_VIDEO_TIMEOUT);
                }
                Log.d(TAG,"showADPlayer------------------>beforeADIndex:"+beforeADIndex);
                mid = currentADInfo.getDuration();
                aid = currentADInfo.getPosition();
                mtid = currentADInfo.getMedia().index;
                // Takes off the length of the ad that ran before this one, since beforeDuration
                // still holds it here. With a total of 25 and ads of 15 and 10, the first ad
                // counts from 25 and the second from 10.
                adDuration -= beforeDuration;
                mADStartTime = System.currentTimeMillis();
                // Only after the subtraction above is beforeDuration set to this ad's own length,
                // for its stop report.
                beforeDuration = beforeInfos.get(beforeADIndex).getMedia().length;
                // -1 is sent as the shown time because the ad's length is reported only at its
                // stop.
                AdLogUploader.getInstance().reportAdStart(mSeriesID,mProgramID,-1,mid,aid,mtid);
                playUrl(beforeInfos.get(beforeADIndex).getMedia().filePath);
                // Moved past this ad now, so onCompletion plays the next entry.
                beforeADIndex++;
                addADTextView();
            }
        }else{
            // Reached when the chain is finished or empty.
            showVideoPlayer();
        }
    }

    /*
     * 展示暂停广告图片
     */
    private void showPauseImageView(int showTime) {

        Log.i(TAG, "showPauseImageView----------------->start");
        // Pause ads are shown only while the index is within the list; otherwise the pause shows
        // no ad.
        if (pauseInfos != null && pauseInfos.size() > 0 && pauseADIndex < pauseInfos.size()){

            removeADTextView();
            // The lookup uses the "imageView" tag, so a pause ad already on screen is not added
            // again and the index does not move.
            ImageView mImageView = this.mFrameLayout.findViewWithTag("imageView");
            if (mImageView == null) {
                // The image is centred at two thirds of the frame. For example, a
                // 1920×1080 frame gives 1280×720.
                FrameLayout.LayoutParams layoutParams0 = new FrameLayout.LayoutParams(mFrameLayout.getWidth()/3*2, mFrameLayout.getHeight()/3*2);
                layoutParams0.gravity = Gravity.CENTER;
                // The ad's own ImageView is added to the frame, so it must not already have a
                // parent.
                AdManager.ImageAd currentADNodeInfo = pauseInfos.get(pauseADIndex);
                Log.i(TAG, "showPauseImageView----------------->pauseInfos size:"+pauseInfos.size());
                ImageView mView = currentADNodeInfo.getImageView();
                mFrameLayout.addView(mView, layoutParams0);
                Log.d(TAG,"showPauseImageView-----------------report ad：(NORTHWIND vod pause ad)>mid："+currentADNodeInfo.getDuration() +"   aid:"+currentADNodeInfo.getPosition()+"    mtid:"+currentADNodeInfo.getIndex()+"  mSeriesID:"+mSeriesID+"   mProgramID:"+mProgramID);
                if(mThreadHandler != null) {
                    Map<String,Integer> mValueMap = new HashMap<>();
                    mValueMap.put("lmid",currentADNodeInfo.getDuration());
                    mValueMap.put("laid",currentADNodeInfo.getPosition());
                    mValueMap.put("lmtid",currentADNodeInfo.getIndex());
                    mValueMap.put("lbeforeDuration",0);
                    Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_REPORT_AD_LOG,mValueMap).sendToTarget();
                }
                // showTime is the program position when paused, passed on as the show value of the
                // pause ad's start and stop reports.
                pauseADShowTime = showTime;
                pauseADMid = currentADNodeInfo.getDuration();
                pauseADAid = currentADNodeInfo.getPosition();
                pauseADMtid = currentADNodeInfo.getIndex();
                // The values are kept in fields so removePauseImageView can send the matching stop
                // report later.
                AdLogUploader.getInstance().reportAdStart(mSeriesID,mProgramID,pauseADShowTime,pauseADMid,pauseADAid,pauseADMtid);
                Log.d(TAG, "showPauseImageView----------------->pause ad log: mid:"+currentADNodeInfo.getDuration()+"    aid:"+currentADNodeInfo.getPosition()+"   id:"+currentADNodeInfo.getIndex());
                currentADNodeInfo.setShowClose(true);
                // Rotates through the pause ads: with two ads, the first pause shows index 0 and
                // the second shows index 1, then the index wraps to 0.
                pauseADIndex += 1;
            }
            // After this wrap the index is always below the size, so later checks on it depend
            // only on a non-empty list.
            if (pauseADIndex == pauseInfos.size()) {
               pauseADIndex = 0;
            }
        } else {
            Log.i(TAG, "showPauseImageView----------------->failed");
        }
    }
    /*
     * 移除暂停广告图片
     */
    private void removePauseImageView() {

        // Removes the pause ad if present and reports its stop with the values saved by
        // showPauseImageView. If none is on screen, no report is sent.
        if (mFrameLayout == null) {
            return;
        }
        ImageView mImageView = this.mFrameLayout.findViewWithTag("imageView");
        if (mFrameLayout != null && mImageView != null) {
            mFrameLayout.removeView(mImageView);

            // Because the index wraps in showPauseImageView, this check in practice requires only
            // a non-empty pause list.
            if (pauseInfos != null && pauseInfos.size() >0 && pauseADIndex < pauseInfos.size()) {
                AdLogUploader.getInstance().reportAdStop(mSeriesID,mProgramID,pauseADShowTime,pauseADMid,pauseADAid,pauseADMtid);
            }
        }
    }

    /*
     * 启动视频,
     */
    public void startVideo() {

        // The pause ad is removed, and its stop reported, before resuming, even if the player is
        // not ready.
        removePauseImageView();
        if(mVideoPlayer == null) {
            return;
        }
        if(mVideoPlayer.isReady()) {
            mVideoPlayer.start();
            // The pause end is logged only after a pause set by pauseVideo, and the flag is
            // cleared so repeated starts log once.
            if(isPauseStatus) {
                long currentPosition = 0L;
                if(mVideoPlayer != null) {
                    currentPosition = mVideoPlayer.getCurrentPosition();
                }
                VodLogUploader.getInstance().reportPauseEnd(mSeriesID, mProgramID, mPrice, mResolution, mDuration, currentPosition);
                isPauseStatus = false;
            }
        }
    }
    /*
     * 设置播放路径
     * url   播放地址
     */
    public void setDataSource(String url) {
        // Forwards only to a ready player; otherwise the URL is dropped.
        if(mVideoPlayer != null && mVideoPlayer.isReady()) {
            mVideoPlayer.setDataSource(url);
        }
    }

    /*
     * 暂停播放
     */
    public void pauseVideo() {
        // Ads cannot be paused; pausing during an ad does nothing.
        if (isADPlaying) {

            Log.i(TAG,"------------->play ad can not pause");
            return;
        }
        if(mVideoPlayer == null) {
            return;
        }
        if(mVideoPlayer.isReady()) {

            Log.i(TAG,"------------->pause start");
            mVideoPlayer.pause();
            isPauseStatus = true;
            // The pause ad is given the current program position in milliseconds as its show
            // value.
            showPauseImageView(mVideoPlayer.getCurrentPosition());

            VodLogUploader.getInstance().reportPauseStart(mSeriesID,mProgramID,mPrice,mResolution,mDuration,mVideoPlayer.getCurrentPosition());
        }
    }

    /*
     * 获取播放状态
     */
    public boolean isPlaying() {
        // Reports false during ads, so the buffer logs in the listener count only program
        // playback.
        if(mVideoPlayer == null || isADPlaying) {
            Log.i(TAG,"isPlaying----------------->player is null!");
            return  false;
        }

        return mVideoPlayer.isPlaying();
    }
    /*
     * 停止播放
     */
    private void stopVideo() {

        if(mVideoPlayer == null) {
            return;
        }
        if(mVideoPlayer.isReady()) {
            mVideoPlayer.stop();
        }
    }

    /*
     * 获取播放长度
     */
    public int getDuration() {
        // Returns 0 when there is no player, it is not ready, or the query throws.
        if(mVideoPlayer == null) {
            return 0;
        }
        if(mVideoPlayer.isReady()){
            try {
                return mVideoPlayer.getDuration();
            } catch (Exception e) {
               return 0;
            }
        }
        return 0;
    }

    /*
     * 获取当前播放时间
     */
    public int getCurrentPosition() {
        // Same fallbacks as getDuration: 0 when there is no player, it is not ready, or the query
        // throws.
        if(mVideoPlayer == null) {
            return 0;
        }
        if(mVideoPlayer.isReady()) {
            try {
                return mVideoPlayer.getCurrentPosition();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /***
     * 设置播放进度
     */
    public void seekTo(int s) {

        Log.i(TAG, "seekTo--------->seekTo start!");
        // Seeking is refused during ads.
        if (isADPlaying){
            return;
        }

        // 跳转播放
        Log.i(TAG, "seek to milliseconds= " + s + "second");
        try {
            removePauseImageView();

            if(mVideoPlayer != null) {
                if(mVideoPlayer.isReady()) {
                    Log.i(TAG, "seekTo----------------->start!");
                    mVideoPlayer.seekTo(s);
                    Log.i(TAG, "seekTo----------------->end!");
                }
            }
            // The position is stored and the seek start logged even when the player was not ready
            // and no seek happened.
            mSeekToPosition = s;
            VodLogUploader.getInstance().reportSeekStart(mSeriesID, mProgramID, mPrice, mResolution, mDuration, s);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }
    /**
     * 播放视频
     */
    private void playUrl(String url) {

        Log.i(TAG, "playUrl--------->start!");
        // Each ad and the program gets a fresh VideoPlayer on the same surface holder; the old one
        // is released first.
        View view = this.mFrameLayout.findViewWithTag("video");
        if (view!= null) {
            mFrameLayout.removeView(view);
        }
        if(mVideoPlayer != null) {
            Log.i(TAG, "playUrl--------->mVideoPlayer!=null");
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        // The final 0 argument is passed to VideoPlayer as is.
        mVideoPlayer = new VideoPlayer(mContext,url,mPelbeVexPlayInterface,mSurfaceHolder,0);

        if(mPlaybackMonitor != null) {
            // Each playUrl restarts the watchdog, with whichever timeout was set just before.
            mPlaybackMonitor.startMonitor();
        }
    }
    /**
     * 释资源
     */
    public synchronized void release() {
        Log.i(TAG, "release------------------------>start" + this);

        // Read before the player is released below, so the reports carry the last position in
        // milliseconds.
        int currentDuration = getCurrentPosition();

        if(isADPlaying()) {
            Log.i(TAG, "release--------->play ad interrupt report ad log duration:"+currentDuration+"  mid:"+mid+"  aid:"+aid+"  mtid:"+mtid);
            Log.d(TAG,"release-----------------report ad (NORTHWIND vod before ad interrupt)>mid："+mid +"   aid:"+aid+"    mtid:"+mtid+"  mSeriesID:"+mSeriesID+"   mProgramID:"+mProgramID);

            if(mThreadHandler != null) {
                Map<String,Integer> mValueMap = new HashMap<>();
                mValueMap.put("lmid",mid);
                mValueMap.put("laid",aid);
                mValueMap.put("lmtid",mtid);
                // The worker report takes seconds, so the position is divided by 1000 here, for
                // example 7500 ms becomes 7.
                mValueMap.put("lbeforeDuration",currentDuration/1000);
                Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_REPORT_AD_LOG,mValueMap).sendToTarget();
            }
            Log.i(TAG, "release--------->play ad interrupt report ad log!");
            // The direct stop report takes the position in milliseconds, unlike the worker report.
            AdLogUploader.getInstance().reportAdStop(mSeriesID,mProgramID,currentDuration,mid,aid,mtid);
            Log.i(TAG, "release--------->play ad interrupt report ad log!");
        } else {
            // End reason codes: 1 when a player exists and neither completion nor error happened,
            // 0 after a normal completion with no error, and 2 otherwise, which covers errors and
            // the case where no player was ever made.
            if(mVideoPlayer != null && !isCompletionStatus && !isErrorStatus){
                VodLogUploader.getInstance().reportVodEnd(mSeriesID,mProgramID,mPrice,mResolution,mDuration,currentDuration,1);
            }else if(isCompletionStatus && !isErrorStatus) {
                VodLogUploader.getInstance().reportVodEnd(mSeriesID,mProgramID,mPrice,mResolution,mDuration,currentDuration,0);
            } else {
                VodLogUploader.getInstance().reportVodEnd(mSeriesID,mProgramID,mPrice,mResolution,mDuration,currentDuration,2);
            }
        }
        // The shared watchdog is reset and freed, so it stops calling back into this player.
        if(mPlaybackMonitor != null) {
            mPlaybackMonitor.resetMonitor();
            mPlaybackMonitor.release();
            mPlaybackMonitor = null;
        }

        // Views are removed before the player is released, and the surface view last.
        removeADTextView();
        removePauseImageView();
        removePicAD();
        if(mFrameLayout != null) {
            View view = mFrameLayout.findViewWithTag(floatADImageViewTAG);
            if(view != null) {
                mFrameLayout.removeView(view);
            }
        }
        mSurfaceHolder = null;
        if(mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        removeSurfaceView();

        //移除handler消息队列所有消息，对象置为null
        if(mMainHandler != null) {

            // Pending main-loop steps are dropped and the handler set to null, so queued posts and
            // ImageLoader callbacks cannot restart ads or the float cycle afterwards.
            mMainHandler.removeMessages(MAIN_HANDLER_START);
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_AD_TEXT);
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL);
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_AD_VIDEO_TIMEOUT);
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_CALLBACK_ONPREPARE);
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_THREAD_PREPARE);
            mMainHandler = null;
        }
        if(mThreadHandler != null) {
            // Quitting is done by the worker thread through THREAD_HANDLER_FLAG_RELEASE, after any
            // ad report already queued before it.
            Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_RELEASE).sendToTarget();
        }
    }

    /**
     * 在工作线程中上报广告数据
     * @param mid
     * @param aid
     * @param mtid
     * @param beforeDuration
     */
    private void reportBeforADLogByThread(int mid, int aid, int mtid,int beforeDuration){
        Log.d(TAG, "reportBeforADLogByThread------------------>lmid:" + mid + " laid:" + aid + "  lmtid:" + mtid + "   lbeforeDuration:" + beforeDuration);
        // Runs on the worker thread, so the AdManager report stays off the main loop.
        mPelbevexAdManager.reportAd(mid,aid,mtid,beforeDuration);
    }

    @SuppressLint("RtlHardcoded")
    private void addADTextView() {

        // Self-scheduling countdown: each run updates the text and posts MAIN_HANDLER_FLAG_AD_TEXT
        // again after 1000 ms, which calls back here until ads stop or removeADTextView drops the
        // message.
        if(isADPlaying) {
            Message message = Message.obtain();
            if (mADType.equals("video")) {
                int currentTime = mVideoPlayer.getCurrentPosition();
                message.what = MAIN_HANDLER_FLAG_AD_TEXT;
                // Video countdown is the ad seconds left minus the seconds played, for example 25
                // - 7300/1000 = 18.
                message.arg1 = adDuration - currentTime/1000;
            } else if (mADType.equals("image")) {
                message.what = MAIN_HANDLER_FLAG_AD_TEXT;
                // The value is shown, then lowered. From 15 the text reads 15 down to 1, and the
                // next tick, at 0, ends the ad through onCompletion without showing 0.
                message.arg1 = PIC_AD_DURATION--;
                // Returning here posts no further tick, so the countdown ends with the image ad.
                if (message.arg1 == 0) {

                    mPelbeVexPlayInterface.onCompletion();
                    return;
                }
            }

            // A position past adDuration would give a negative count; it is shown as 0.
            if (message.arg1 < 0) {
                message.arg1 = 0;
            }

                // The view is found by tag and created with its style only when missing; later
                // ticks only change its text.
                mTextView = this.mFrameLayout.findViewWithTag(mTextViewTag);
                if (this.mFrameLayout.findViewWithTag(mTextViewTag) == null) {
                    mTextView = new TextView(mContext);
                    mTextView.setTag(mTextViewTag);
                    mTextView.setText(mTextViewDisplay + message.arg1 + " 秒");
                    mTextView.setTextColor(Color.WHITE);
                    mTextView.setTextSize(24.0f);
                    mTextView.setBackgroundColor(Color.BLACK);
                    mTextView.setAlpha(0.6f);
                    mTextView.setPadding(15, 5, 15, 5);

                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.gravity = Gravity.RIGHT;
                    layoutParams2.topMargin = 20;
                    layoutParams2.rightMargin = 60;
                    mFrameLayout.addView(mTextView,layoutParams2);
                } else {
                    mTextView.setText(mTextViewDisplay + message.arg1 + " 秒");
                }

            // After release sets mMainHandler to null, the countdown stops rescheduling.
            if(mMainHandler != null) {
                mMainHandler.sendMessageDelayed(message, 1000);
            }
        }
    }

    private void removeADTextView() {

        Log.i(TAG, "removeADTextView--------------->start!");
        // Removing the pending tick first stops addADTextView from putting the view back.
        if(mMainHandler != null) {
            mMainHandler.removeMessages(MAIN_HANDLER_FLAG_AD_TEXT);
        }
        if (mTextView != null && mFrameLayout != null) {
            mFrameLayout.removeView(mTextView);
            mTextView = null;
        }
    }

    private void removePicAD() {

        Log.i(TAG, "removePicAD--------------->start!");
        if(mMainHandler != null) {
            // Dropping PLAY_MOVIE here stops a queued program start from firing after the image ad
            // is cleared.
            mMainHandler.removeMessages(PLAY_MOVIE);
        }
        if (mFrameLayout != null && mSeriesPicAD != null) {
            Log.i(TAG, "removePicAD---mFrameLayout!=null && this.mFrameLayout.findViewWithTag(seriespicad) != null");
            mFrameLayout.removeView(mSeriesPicAD);
            mSeriesPicAD = null;
        }else {
            Log.i(TAG, "removePicAD---mFrameLayout!=null---" +(mFrameLayout!=null));
        }
    }

    private void addSurfaceView() {

        // A surface view left by an earlier setup is removed first, so only one with this tag is
        // in the frame.
        View view = mFrameLayout.findViewWithTag(VIEW_SURFACEVIEW_TAG);
        if (view!= null) {
            mFrameLayout.removeView(view);
        }
        mSurfaceView.setTag(VIEW_SURFACEVIEW_TAG);
        // The surface fills the whole frame; float and countdown views are laid over it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        mFrameLayout.addView(mSurfaceView, layoutParams);
    }

    private void removeSurfaceView() {

        Log.i(TAG,"removeSurfaceView");
        // Tolerates a missing frame or view, so release can call it in any state.
        if (mFrameLayout != null) {
            View view = mFrameLayout.findViewWithTag(VIEW_SURFACEVIEW_TAG);
            if (view != null) {
                mFrameLayout.removeView(view);
            }
        }
    }
    /**
     * 浮层广告相关
     */

    private void showFloatAD() {

        // The float view is made once and reused on later shows; a reused view only has its
        // animation cleared and started again.
        View view = mFrameLayout.findViewWithTag(floatADImageViewTAG);
        if (view == null) {
            ImageView mImgV = loadFloatImageView(mFloatADInfo.getUrl());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFloatADInfo.getWidth(), mFloatADInfo.getHeight());
            layoutParams.leftMargin = mFloatADInfo.getX();
            layoutParams.topMargin = mFloatADInfo.getY();
            mFrameLayout.addView(mImgV, layoutParams);
            refreshFloatADPosition(mFrameLayout.getWidth(),mFrameLayout.getHeight());

            // Grows from 10% to full size about its centre over 300 ms; fill-after keeps the final
            // scale.
            ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(300);
            scaleAnim.setFillAfter(true);
            mImgV.setAnimation(scaleAnim);
            mImgV.bringToFront();
        } else {

            view.clearAnimation();
            ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(300);
            scaleAnim.setFillAfter(true);
            view.setAnimation(scaleAnim);
            view.bringToFront();
        }
        // Tells the next MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL to hide the ad.
        isShowFloatAD = true;

        Log.d(TAG,"showFloatAD----------------->open float ad delay "+mFloatADInfo.getRight()+" second close!");
        Message message = Message.obtain();
        message.what = MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL;
        if(mMainHandler != null) {
            // Shown for getRight() seconds, for example 10 gives a hide 10000 ms later.
            mMainHandler.sendMessageDelayed(message, mFloatADInfo.getRight() * 1000);
        }

        if(mThreadHandler != null) {
            Log.d(TAG,"showFloatAD-----------------report ad：(NORTHWIND vod float ad)>mid："+mFloatADInfo.getSlotDuration() +"   aid:"+mFloatADInfo.getSlotPosition()+"    mtid:"+mFloatADInfo.getMediaType()+"  mSeriesID:"+mSeriesID+"   mProgramID:"+mProgramID);
            Map<String,Integer> mValueMap = new HashMap<>();
            mValueMap.put("lmid",mFloatADInfo.getSlotDuration());
            mValueMap.put("laid",mFloatADInfo.getSlotPosition());
            mValueMap.put("lmtid",mFloatADInfo.getMediaType());
            // Each show sends its own ad report on the worker thread, with the display time in
            // seconds as the last value.
            mValueMap.put("lbeforeDuration",mFloatADInfo.getRight());
            Message.obtain(mThreadHandler,THREAD_HANDLER_FLAG_REPORT_AD_LOG,mValueMap).sendToTarget();
        } else {
            Log.d(TAG,"showFloatAD-----------------mThreadHandler is null");
        }

    }

    private void refreshFloatADPosition(int fw, int fH) {

        View view = mFrameLayout.findViewWithTag(floatADImageViewTAG);
        if (view != null) {

            // Sizes scale by frame over screen and round by adding 0.5 before the cast. For a
            // 1920×1080 screen, a 960×540 frame and a 400×200 ad, the result is 200×100.
            int vWidth = (int)((mFloatADInfo.getWidth()*1.0f*fw/ScreenUtils.getScreenWidth(mContext))+0.5);
            int vHeight = (int)((mFloatADInfo.getHeight()*1.0f*fH/ScreenUtils.getScreenHeight(mContext))+0.5);

            float pw = fw*1.0f/(ScreenUtils.getScreenWidth(mContext)*1.0f);    //屏宽百分比
            float ph = fH*1.0f/(ScreenUtils.getScreenHeight(mContext)*1.0f);   //屏高百分比

            //按屏幕比例计算浮层广告的位置和尺寸
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vWidth, vHeight);
            // The position scales by the same ratios. With the example above, an x of 101 and a y
            // of 51 become 50.5 and 25.5 before the 0.5, then 51 and 26.
            layoutParams.leftMargin = (int)(mFloatADInfo.getX()*1.0f*pw+0.5);
            layoutParams.topMargin = (int)(mFloatADInfo.getY()*1.0f*ph+0.5);
            layoutParams.width = vWidth;
            layoutParams.height = vHeight;
            view.setLayoutParams(layoutParams);
            Log.i(TAG, "refreshFloatADPosition4 fw:"+fw+"   fH:"+fH+ "   vWidth:" + vWidth + "    vHeight:" + vHeight + "   pw:" + pw +"   ph:" + ph + "   leftMargin:" + layoutParams.leftMargin + "    topMargin: " + layoutParams.topMargin);
        }
    }

    private void dissmissFloatAD() {

        // Does nothing if the float view is absent. In that case no next show is scheduled and the
        // cycle ends.
        View view = mFrameLayout.findViewWithTag(floatADImageViewTAG);
        if (view != null) {

            view.clearAnimation();
            // Shrinks to zero about the centre; fill-after keeps it invisible while it stays in
            // the layout for the next show to reuse.
            ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(300);
            scaleAnim.setFillAfter(true);
            view.setAnimation(scaleAnim);
            isShowFloatAD = false;
            Log.d(TAG,"dissmissFloatAD-----------------FloatAD>close float ad delay "+mFloatADInfo.getTop()+" second start!");
            Message message = Message.obtain();
            message.what = MAIN_HANDLER_FLAG_AD_FLOAT_CONTROL;
            if(mMainHandler != null) {
                // Hidden for getTop() seconds before the next show, for example 30 gives 30000 ms.
                mMainHandler.sendMessageDelayed(message, mFloatADInfo.getTop() * 1000);
            }
        }
    }

    /**
     * 浮层广告图片获取
     */
    private ImageView loadFloatImageView(String url) {

        ImageView mImgV = new ImageView(mContext);
        mImgV.setTag(floatADImageViewTAG);
        // An empty URL gives a blank ImageView that still takes its place in the layout.
        if (!url.equals("")) {
            ImageLoader.getInstance().displayImage(url, mImgV);
        }
        return mImgV;
    }
}
