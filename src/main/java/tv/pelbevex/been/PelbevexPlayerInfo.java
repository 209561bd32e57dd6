/*
 * Holds, through plain getters and setters, what a caller passes to PelbevexPlayer for one item:
 * the URL to play, the programme, list and column ids, the app id, and the duration, price,
 * resolution and extend values. Nothing is checked here, so unset strings stay null and unset
 * numbers stay zero.
 */
package tv.pelbevex.been;

/**
 * What the caller hands to PelbevexPlayer: the URL to play, the ids its logs and audit use,
 * and the ad parameters.
 */
public class PelbevexPlayerInfo {
	private String playUrl;
	private String programListID;
	private String columnId;
	private String programID;
	private long duration;
	private float price;
	private String resolution;
	private String extend;
	/**
	 * The tests play items whose check type is "program"; with "" or "movie" the player shows no
	 * surface, makes no callbacks and writes no start record.
	 */
	private String checkType;
	private String app_id;

	public String getPlayUrl() {
		return playUrl;
	}
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	public String getProgramListID() {
		return programListID;
	}
	public void setProgramListID(String programListID) {
		this.programListID = programListID;
	}
	public String getColumnId() {
		return columnId;
	}
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
	public String getProgramID() {
		return programID;
	}
	public void setProgramID(String programID) {
		this.programID = programID;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getResolution() {
		return resolution;
	}
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	public String getExtend() {
		return extend;
	}
	public void setExtend(String extend) {
		this.extend = extend;
	}
	public String getCheckType() {
		return checkType;
	}
	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}
	public String getApp_id() {
		return app_id;
	}
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
}
