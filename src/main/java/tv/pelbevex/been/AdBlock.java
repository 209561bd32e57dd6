/*
 * One response ad block: its placement type and list of slots.
 */
package tv.pelbevex.been;

import java.util.List;

public class AdBlock {
	
	/**	版位类型*/	
	public  String type;
	
	/**	广告位列表*/	
	public  List<AdSlot> slots;
	
}
