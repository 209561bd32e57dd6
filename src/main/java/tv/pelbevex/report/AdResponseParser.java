/*
 * Turns the ad service's reply into AdBlock objects, each with its AdSlot list and each slot with
 * its AdMedia list, copying JSON keys one to one into the public bean fields. Absent string keys
 * stay null and absent numbers become 0 through optString and optInt. Any JSONException, from text
 * that is not an array or an element that is not an object, empties the whole result instead of
 * keeping the blocks read so far.
 */
package tv.pelbevex.report;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pelbevex.been.AdBlock;
import tv.pelbevex.been.AdMedia;
import tv.pelbevex.been.AdSlot;

/**
 * Reads the ad service's reply, a JSON array of blocks whose keys are the bean fields. Missing
 * keys keep the fields' defaults; text that is not such an array gives an empty list.
 */
public class AdResponseParser {

	public static List<AdBlock> parse(String response) {
		List<AdBlock> blocks = new ArrayList<AdBlock>();
		try {
			JSONArray blockArray = new JSONArray(response);
			for (int i = 0; i < blockArray.length(); i++) {
				JSONObject blockObject = blockArray.getJSONObject(i);
				AdBlock block = new AdBlock();
				block.type = blockObject.optString("type", null);
				JSONArray slotArray = blockObject.optJSONArray("slots");
				// slots stays null, not empty, when a block has no slots array; the null check in
				// the loop condition then skips the loop.
				if (slotArray != null) {
					block.slots = new ArrayList<AdSlot>();
				}
				for (int j = 0; slotArray != null && j < slotArray.length(); j++) {
					JSONObject slotObject = slotArray.getJSONObject(j);
					AdSlot slot = new AdSlot();
					slot.layout = slotObject.optString("layout", null);
					slot.position = slotObject.optInt("position");
					slot.duration = slotObject.optInt("duration");
					slot.title = slotObject.optString("title", null);
					JSONArray mediaArray = slotObject.optJSONArray("medias");
					// medias follows the same rule: null when the key is absent, an empty list for
					// an empty array.
					if (mediaArray != null) {
						slot.medias = new ArrayList<AdMedia>();
					}
					for (int k = 0; mediaArray != null && k < mediaArray.length(); k++) {
						JSONObject mediaObject = mediaArray.getJSONObject(k);
						AdMedia media = new AdMedia();
						media.type = mediaObject.optString("type", null);
						media.filePath = mediaObject.optString("filePath", null);
						media.length = mediaObject.optInt("length");
						media.index = mediaObject.optInt("index");
						slot.medias.add(media);
					}
					block.slots.add(slot);
				}
				blocks.add(block);
			}
		} catch (JSONException e) {
			Log.d("AdResponseParser", "parse----------------->not a block array: " + e.getMessage());
			// Blocks parsed before the failing element are dropped too, so callers get all blocks
			// or none.
			blocks.clear();
		}
		return blocks;
	}
}
