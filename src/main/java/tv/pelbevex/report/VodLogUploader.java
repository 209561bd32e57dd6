/*
 * Formats video-on-demand playback events as comma-separated records and passes each to the log
 * SDK under upload type 4, echoing it to Logcat. One shared instance holds a play id that every
 * record carries as its last field, so generatePlayId must run before a playback's first report;
 * until then the field reads null. Each record starts with an event code, then content id and
 * season, and most then add an episode flag, a definition flag and timestamps. Start and end
 * events pair up as seek 11 and 1, pause 12 and 2, buffer 13 and 4.
 */
package tv.pelbevex.report;

import android.util.Log;

import tv.pelbevex.logsdk.logSDK;

/***
 * iptv日志上传，媒资播放的上报
 * 
 */
public class VodLogUploader {

	/**
	 * Created on the first getInstance call and never reset, so mPlayId is shared by every caller.
	 */
	private static VodLogUploader instance;

	/**
	 * Appended to every record; null until generatePlayId runs, and replaced on each later call.
	 */
	private String mPlayId;

	private VodLogUploader() {
	}

	/**
	 * Synchronized so that concurrent first calls still produce a single instance.
	 */
	public static synchronized VodLogUploader getInstance() {
		if (instance == null) {
			Log.i("UploadVodLogClass", "getInstance: mUploadLogClass == null");
			instance = new VodLogUploader();
		}
		return instance;
	}

	public void generatePlayId() {
		
		// Math.random() lies in [0,1), so the factor lies in [1,10) and the cast gives 1000 to
		// 9999. For example, 0.5 gives 5.5*1000 = 5500, and the id becomes the current epoch
		// milliseconds, a dash and 5500.
		int x = (int)((Math.random() * 9 + 1) * 1000);
		mPlayId = System.currentTimeMillis() + "-" + x;
		Log.i("UploadVodLogClass", "setPlayId: mPlayId=" + mPlayId);
	}

	// 日志上报的类型
	private final int uploadType = 4;

	/***
	 * 媒资播放开始时上报
	 */

	public void reportVodStart(String contentID, String season,
			Float sectionNum, String definition, long startTime) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("0");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N0_Start-------------->vod start log report!"
						+ sbuff.toString());
	}

	/**
	 * 跳转结束上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportSeekEnd(String contentID, String season,
			Float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("1");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		// Records with two times always put startTime first and now second, just before the play
		// id.
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N1_SeekEnd-------------->seek end log report!"
						+ sbuff.toString());
	}

	/**
	 * 暂停结束上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportPauseEnd(String contentID, String season,
			float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("2");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N2_PauseEnd-------------->vod pause end log report!"
						+ sbuff.toString());
	}

	/***
	 * 媒资播放完整时上报
	 */

	public void reportVodEnd(String contentID, String season,
			float sectionNum, String definition, long startTime, long now,
			int duration) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("3");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		// The end record adds an int duration between now and the play id, giving nine fields in
		// all.
		sbuff.append(duration);
		sbuff.append(",");
		sbuff.append(mPlayId);

		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N3_VodEnd-------------->vod end log report!"
						+ sbuff.toString());
	}

	/**
	 * 缓冲结束上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportBufferEnd(String contentID, String season,
			float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("4");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N4_BufferEnd-------------->vod bufferend log report!"
						+ sbuff.toString());
	}

	/**
	 * 获取到正式的媒资播放时上报-播放第一帧 立刻上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param finishTime
	 * @param playDurin
	 */
	public void reportVodRealStart(String contentID, String season,
			float sectionNum, String definition, long startTime,
			long finishTime, long playDurin) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("7");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(finishTime);
		sbuff.append(",");
		sbuff.append(playDurin);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N7_VodStart-------------->vod real start log report!"
						+ sbuff.toString());

	}

	/**
	 * 跳转开始上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportSeekStart(String contentID, String season,
			float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("11");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N11_SeekStart-------------->seek start log report!"
						+ sbuff.toString());

	}

	/**
	 * 暂停开始上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportPauseStart(String contentID, String season,
			float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("12");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);
		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N12_PauseStart-------------->vod pause start log report!"
						+ sbuff.toString());
	}

	/**
	 * 缓冲开始上报
	 * 
	 * @param contentID
	 * @param season
	 * @param sectionNum
	 * @param definition
	 * @param startTime
	 * @param now
	 */
	public void reportBufferStart(String contentID, String season,
			float sectionNum, String definition, long startTime, long now) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("13");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		// 集数
		sbuff.append(sectionNum > 0 ? 1 : 0);
		sbuff.append(",");
		// 清晰度
		sbuff.append(definition.equals("HD") ? 0 : 1);
		sbuff.append(",");
		sbuff.append(startTime);
		sbuff.append(",");
		sbuff.append(now);
		sbuff.append(",");
		sbuff.append(mPlayId);

		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N13_BufferStart-------------->vod bufferstart log report!"
						+ sbuff.toString());

	}

	/**
	 * Shortest record: code 18, content id, season, duration and play id, with no episode or
	 * definition flag, so no definition or sectionNum is needed.
	 */
	public void reportRealDuration(String contentID, String season,
			long duration) {
		StringBuffer sbuff = new StringBuffer();
		// 序号
		sbuff.append("18");
		sbuff.append(",");
		// 媒资ID
		sbuff.append(contentID);
		sbuff.append(",");
		// 季集ID
		sbuff.append(season);
		sbuff.append(",");
		sbuff.append(duration);
		sbuff.append(",");
		sbuff.append(mPlayId);

		logSDK.getInstance().logUpload(uploadType, sbuff.toString());
		Log.d("UploadVodLogClass",
				"vodPlayLog201T4N18_RealDuration-------------->vod realDuration log report!"
						+ sbuff.toString());

	}

}
