/*
 * Builds comma-separated ad playback records and hands each one to the log SDK under upload type
 * 6, also writing it to Logcat. Callers reach the one shared instance through getInstance and call
 * one report method per ad event; each record opens with an event code (0 start, 1 first frame, 2
 * complete), then ad id, content id, orientation, screen state and slot id. The methods keep no
 * state between calls, so their order is up to the caller.
 */
package tv.pelbevex.report;

import android.util.Log;

import tv.pelbevex.logsdk.logSDK;

public class AdLogUploader {

    private String logTag="UploadLogClass";
    /***
     * 日志上报的类型
     */
    private final int uploadType = 6;
    
    /**
     * Lazily created single instance; it stays null until the first getInstance call.
     */
    private static  AdLogUploader instance;
    
    
    private AdLogUploader() {

    }
    
    
    /**
     * Synchronized so that two threads racing on the first call cannot each construct their own
     * instance.
     */
    public static synchronized AdLogUploader getInstance() {
        if (instance == null) {
            instance = new AdLogUploader();
        }
        return instance;
    }


    /**
     * 广告开始日志上报
     * @param adid   广告id
     * @param contentId  媒资ID
     * @param viewId    专辑中的viewID,单视点为－1
     * @param vertical  水平/垂直
     * @param status    全屏／非全屏
     * @param mId       广告机位ID
     */
    
    public void reportAdStart(String adid,String contentId,int viewId,int vertical,int status,int mId){
        // Field order differs from the parameter order: vertical, status and mId come before
        // viewId, which is appended last.
        StringBuffer sbuff = new StringBuffer();
        sbuff.append("0");
        sbuff.append(",");
        sbuff.append(adid);
        sbuff.append(",");
        sbuff.append(contentId);
        sbuff.append(",");
        sbuff.append(vertical);
        sbuff.append(",");
        sbuff.append(status);
        sbuff.append(",");
        sbuff.append(mId);
        // -1 marks a single-view album, so the view field is dropped:
        // reportAdStart("a1","c9",-1,0,1,3) sends "0,a1,c9,0,1,3", while viewId 2 sends
        // "0,a1,c9,0,1,3,2".
        if(viewId!=-1){
            sbuff.append(",");
            sbuff.append(viewId);
        }
        logSDK.getInstance().logUpload(uploadType, sbuff.toString());
        Log.d(logTag, "adUploadLog_0-------------->play ad start log report!"+sbuff.toString());
    }
    
    
    
    /**
     * 广告真实开始时上报，播放第一帧的广告开始时间
     * @param adid   广告id
     * @param contentId  媒资ID
     * @param startTime 广告开始时间
     * @param vertical  水平/垂直
     * @param status    全屏／非全屏
     * @param mId       广告机位ID
     */
    public void reportAdRealStart(String adid,String contentId,Long startTime,int vertical,int status,int mId){
        StringBuffer sbuff = new StringBuffer();
        sbuff.append("1");
        sbuff.append(",");
        sbuff.append(adid);
        sbuff.append(",");
        sbuff.append(contentId);
        sbuff.append(",");
        sbuff.append(vertical);
        sbuff.append(",");
        sbuff.append(status);
        sbuff.append(",");
        sbuff.append(mId);
        sbuff.append(",");
        // startTime is a boxed Long; a null value is appended as the text null rather than
        // throwing.
        sbuff.append(startTime);
        logSDK.getInstance().logUpload(uploadType, sbuff.toString());
        Log.d(logTag, "adUploadLog_1-------------->play ad real start log report!"+sbuff.toString());
    }
    
    
    /**广告完整时上报，结束广告view
     * @param adid   广告id
     * @param contentId  媒资ID
     * @param viewId    专辑中的viewID,单视点为－1
     * @param vertical  水平/垂直
     * @param status    全屏／非全屏
     * @param mId       广告机位ID
     */
    
    public void reportAdStop(String adid,String contentId,int viewId,int vertical,int status,int mId){
        StringBuffer sbuff = new StringBuffer();
        sbuff.append("2");
        sbuff.append(",");
        sbuff.append(adid);
        sbuff.append(",");
        sbuff.append(contentId);
        sbuff.append(",");
        sbuff.append(vertical);
        sbuff.append(",");
        sbuff.append(status);
        sbuff.append(",");
        sbuff.append(mId);
        sbuff.append(",");
        // Unlike reportAdStart, the view field is always present here, so a single-view stop
        // record ends in ",-1".
        sbuff.append(viewId);
        logSDK.getInstance().logUpload(uploadType, sbuff.toString());
        Log.d(logTag, "adUploadLog_2-------------->play ad stop log report!"+sbuff.toString());
    }
    
}
