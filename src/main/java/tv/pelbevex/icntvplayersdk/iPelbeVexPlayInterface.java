/*
 * Declares the callbacks through which AsyncVideoPlayer reports preparation, completion, buffering
 * and errors, plus constants for the data service type and for the strings passed to the buffer
 * callbacks.
 */
package tv.pelbevex.icntvplayersdk;

public interface iPelbeVexPlayInterface {
    /**
     * Selects the log prefix AsyncVideoPlayer uses when it releases a player.
     */
    static public int VIDEO_DATA_SERVICE_TYPE_PELBEVEX = 0;
    static public int VIDEO_DATA_SERVICE_TYPE_LETV = 1;
    static public int CHECK_QUERY_RETURN_FALSE = 123456;
    public static String ON_BUFFER_START_TYPE_VIDEO = "VideoStartBuffer";
    public static String ON_BUFFER_START_TYPE_AD = "ADStartBuffer";
    /**
     * 701 and 702 match MediaPlayer's buffering start and end info codes, which onInfo forwards as
     * these strings.
     */
    public static String ON_BUFFER_START_TYPE_701_STATUS = "701";
    public static String ON_BUFFER_END_TYPE_ONSEEKCOMPLETE = "onSeekComplete";
    public static String ON_BUFFER_END_TYPE_702_STATUS = "702";
    public static String ON_BUFFER_END_TYPE_AD_ONPREPARED = "ad_onPrepared"; //广告onPrepare状态
    void onPrepared();
    //视频播放完成
    void onCompletion();

    //开始缓冲
    void onBufferStart(String message);

    //缓冲结束
    void onBufferEnd(String message);

    //错误返回
    void onError(int errorCode, int extra, String message);

    //连接超时
    void onTimeout();

}
