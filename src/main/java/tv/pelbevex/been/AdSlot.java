package tv.pelbevex.been;

import java.util.List;

/**
 * One ad slot: its time window, media and float layout string.
 */
public class AdSlot {
	
	/**	浮层广告位置参数，以 | 分隔*/
	public String layout;
	
	public List<AdMedia>  medias;
	
	/**	时间段起始位置*/	
	public int position;
	
	/**	时间段长度*/
	public int duration;
	
	/** 描述信息*/
	public String title;
	
}
