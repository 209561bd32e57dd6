/*
 * Fetches ad placements from AdSDK for a play session and turns them into a map, keyed by
 * placement type, that the player reads. requestAds stores the request fields, parses adParams
 * into extendMap, picks block types for VOD or live, and calls getAD with a StringBuffer that
 * receives the response. A non-empty response goes to AdResponseParser and then to
 * parseAdResponse, which fills the shared adInfos map and totalLength. The context saved by
 * requestAds is later used for image views and screen scaling, and reportAd reuses pageId and
 * userId from the last request.
 */
package tv.pelbevex.icntvplayersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.pelbevex.adsdk.AdSDK;
import tv.pelbevex.been.AdBlock;
import tv.pelbevex.been.AdLayout;
import tv.pelbevex.been.AdMedia;
import tv.pelbevex.been.AdSlot;
import tv.pelbevex.report.AdResponseParser;
import tv.pelbevex.report.ScreenUtils;

public class AdManager {
	private String logTag = AdManager.class.getSimpleName();
	private String channelId = "";
	private String programId = "";
	private boolean requested = false;
	private final String videoType = "video";
	private final String imageType = "image";
	private final String floatImageType = "floatImageView";
	private Context context;
	private AdSDK adSdk = null;
	private Map<String, String> extendMap; // 扩展信息（在应用本地生成）
	private String contentId;
	private String pageId;
	private String categoryId;
	private String userId;
	private String sourceId;
	private String adParams;
	/**
	 * Sum of media.length over the pre-roll media of the last response that had blocks, read
	 * through getTotalLength.
	 */
	private int totalLength = 0;
	/**
	 * Result map returned by requestAds: before or middle and before_live map to lists of
	 * VideoAdInfo, pause to a list of ImageAd, and float to one AdLayout or null. The same
	 * instance is returned on every call, so a reference a caller kept from an earlier call sees
	 * it cleared and refilled.
	 */
	private Map<String, Object> adInfos;

	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * Takes the AdSDK singleton and blanks the request fields; nothing is fetched until
	 * requestAds.
	 */
	public AdManager() {
		adSdk = AdSDK.getInstance();
		contentId = "";
		pageId = "";
		categoryId = "";
		userId = "";
		sourceId = "";
		adParams = "";
		totalLength = 0;
	}

	/**
	 * Returns the cleared map when adSdk is null or playModel is neither Constants value;
	 * playModel must not be null because equalsIgnoreCase is called on it. For example, playModel
	 * "0" asks for before,after,buffer,float,middle,pause, yet parseAdResponse keeps only the
	 * before (or middle), pause and float blocks from that set.
	 */
	public Map<String, Object> requestAds(Context context, String playModel,
			String contentId, String categoryId, String pageId, String userId,
			String sourceId, String adParams) {
		this.context = context;
		String blockTypes = "";
		if (adInfos == null) {
			adInfos = new HashMap<String, Object>();
		}

		// Cleared before any early return, so placements from an earlier request do not survive a
		// null SDK, an unknown play model or an empty response.
		adInfos.clear();
		if (adSdk == null) {
			Log.d(logTag, "requestADInfo----------> mAdSDK is null!");
			return adInfos;
		}

		this.categoryId = categoryId;
		this.pageId = pageId;
		this.userId = userId;
		this.contentId = contentId;
		this.sourceId = sourceId;
		this.adParams = adParams;
		// The prefectureid and isfirstrequestprefecturead entries of this map steer both the
		// request below and the block choice in parseAdResponse.
		extendMap = ScreenUtils.parseParams(this.adParams);
		if (playModel.equalsIgnoreCase(Constants.PLAY_MODEL_VOD)) {
			blockTypes = "before,after,buffer,float,middle,pause";
		} else if (playModel.equalsIgnoreCase(Constants.PLAY_MODEL_LIVE)) {
			blockTypes = "before_live,float";
		} else {
			return adInfos;
		}

		// The response is read back from this buffer after getAD returns.
		StringBuffer result = new StringBuffer();
		if (extendMap != null) {

			// A non-empty prefectureid switches to a zone request: category, page, content and
			// source go as null, and the only parameter is ct=prefectureId:<id> in place of
			// adParams.
			if (extendMap.get("prefectureid") != null
					&& !extendMap.get("prefectureid").equals("")) {
				Log.i(logTag, "requestADInfo---prefectureid != null");
				adSdk.getAD(blockTypes, null, null, null, null,
						"ct=prefectureId:" + extendMap.get("prefectureid"),
						result);
			} else {

				Log.i(logTag, "requestADInfo---prefectureid == null");

				adSdk.getAD(blockTypes, this.categoryId, this.pageId, this.contentId,
						this.sourceId, this.adParams, result);
			}
		} else {
			Log.i(logTag, "requestADInfo---mExtendMap == null");
			adSdk.getAD(blockTypes, this.categoryId, this.pageId, this.contentId, this.sourceId,
					this.adParams, result);
		}

		// An empty buffer means no ads, and the empty map is returned as is.
		if (result != null && !result.toString().equals("")) {
			Log.d(logTag, "requestADInfo----------------->" + result.toString());
			List<AdBlock> blocks = AdResponseParser.parse(result.toString());
			parseAdResponse(blocks);
		} else {
			Log.d(logTag, "requestADInfo----------------->result is null");
		}

		return adInfos;
	}

	/**
	 * Rebuilds adInfos from the parsed blocks by dispatching on each block's type; a null or empty
	 * list leaves both the map and totalLength untouched. Any type other than the chosen pre-roll
	 * type, before_live, pause and float is ignored. A repeated type overwrites the earlier map
	 * entry, but its lengths still add to totalLength.
	 */
	private void parseAdResponse(List<AdBlock> blocks) {
		if (blocks != null && blocks.size() > 0) {
			if (adInfos == null) {
				adInfos = new HashMap<String, Object>();
			}
			adInfos.clear();
			totalLength = 0;
			for (AdBlock block : blocks) {
				String typeString = block.type;
				// 专区非首次请求时，以 middle 广告代替 before 广告
				String beforeType = "before";
				if (extendMap != null
						&& (extendMap.get("prefectureid") != null && !extendMap
								.get("prefectureid").equals(""))) {
					// Only the exact string "false" flips the type; a missing or different value
					// keeps "before". Once it flips, a "before" block matches no branch and is
					// dropped.
					if (extendMap.get("isfirstrequestprefecturead") != null
							&& extendMap.get("isfirstrequestprefecturead")
									.equals("false")) {
						beforeType = "middle";
						Log.i(logTag,
								"parseADResponseData---isfirstrequestprefecturead==false");
					}
				}
				// Every media in the pre-roll block is kept whatever its type, each wrapped with
				// its slot's position and duration; only video media get the local-copy lookup.
				if (typeString.equals(beforeType)) {
					Log.i(logTag, "typeString=" + beforeType);
					List<Object> beforeInfos = new ArrayList<Object>();

					for (AdSlot slot : block.slots) {
						for (AdMedia media : slot.medias) {
							VideoAdInfo info = new VideoAdInfo();
							totalLength += media.length;
							info.setMedia(media);
							info.setDuration(slot.duration);
							info.setPosition(slot.position);

							if (media.type
									.equalsIgnoreCase(videoType)) {
								Log.d(logTag,
										"VDS------ADInfo.m_filePath----------->AD URL:"
												+ media.filePath);
								StringBuffer adPath = new StringBuffer();
								// A non-negative return from getLocalAd counts as success:
								// filePath is overwritten in place with the path written into
								// adPath, which the VideoAdInfo also sees because it holds the
								// same AdMedia object. Otherwise the original URL stays.
								if (adSdk.getLocalAd(media.filePath, adPath) >= 0) {
									media.filePath = adPath.toString();
									Log.d(logTag, "------->before ad url:"
											+ media.filePath + "     length:"
											+ media.length);
								} else {

									Log.d(logTag, "------->before ad url:"
											+ media.filePath + "     length:"
											+ media.length);
								}
							}

							beforeInfos.add(info);
						}
					}
					adInfos.put(beforeType, beforeInfos);
				} else if (typeString.equals("before_live")) {
					List<Object> beforeLiveInfos = new ArrayList<Object>();

					for (AdSlot slot : block.slots) {
						for (AdMedia media : slot.medias) {
							if (media.type
									.equalsIgnoreCase(videoType)) {
								VideoAdInfo info = new VideoAdInfo();
								totalLength += media.length;
								info.setMedia(media);
								info.setDuration(slot.duration);
								info.setPosition(slot.position);
								Log.d(logTag,
										"VDS------ADInfo.m_filePath----------->AD URL:"
												+ media.filePath);
								StringBuffer adPath = new StringBuffer();
								if (adSdk.getLocalAd(media.filePath, adPath) >= 0) {
									media.filePath = adPath.toString();
									Log.d(logTag,
											"------->before live ad url:"
													+ media.filePath + "     length:"
													+ media.length);
								} else {
									Log.d(logTag,
											"------->before live ad url:"
													+ media.filePath + "     length:"
													+ media.length);
								}

								beforeLiveInfos.add(info);
							}
						}
					}
					Log.i(logTag, "AD_Type_before_live beforeInfos size:"
							+ beforeLiveInfos.size());
					adInfos.put("before_live", beforeLiveInfos);
				} else if (typeString.equals("pause")) {
					List<Object> pauseInfos = new ArrayList<Object>();

					for (AdSlot slot : block.slots) {

						for (AdMedia media : slot.medias) {
							if (media.type
									.equalsIgnoreCase(imageType)) {
								Log.d(logTag, "------->pause ad url:"
										+ media.filePath);
								
								// Pause ads keep only image media. The ImageView comes back at
								// once and its bitmap arrives later, so an entry may show nothing
								// until the load finishes.
								ImageAd imageAd = new ImageAd();
								imageAd.setImageView(loadImageView(media.filePath));
								imageAd.setPosition(slot.position);
								imageAd.setDuration(slot.duration);
								imageAd.setIndex(media.index);
								imageAd.setShowClose(false);
								
								pauseInfos.add(imageAd);

							}
						}
					}
					adInfos.put("pause", pauseInfos);
				} else if (typeString.equals("float")) {
					// adLayout is replaced for each image media whose slot layout has exactly
					// seven fields, so only the last such media in the block is kept. With none it
					// stays null, and null is still stored under float.
					AdLayout adLayout = null;
					for (AdSlot slot : block.slots) {
						for (AdMedia media : slot.medias) {
							if (media.type
									.equalsIgnoreCase(imageType)) {
								Log.d(logTag, "------->float ad url:"
										+ media.filePath);
								String positionString = slot.layout;
								if (positionString != null
										&& !positionString.equals("")) {
									// The layout holds '|'-separated key:value pairs read by
									// position, not by key: left, top, right, x, y, width, height.
									// For example, "l:10|t:20|r:30|x:100|y:50|w:200|h:80" gives
									// left 10, top 20 and right 30, and x, y, width and height
									// come from scaling 100, 50, 200 and 80. A pair without ':' or
									// with a non-numeric value throws out of requestAds.
									String[] fields = positionString.split("\\|");
									String keyValue[] = null;
									// Any other field count skips this media without a log and
									// leaves the previous adLayout in place.
									if (fields.length == 7) {
										adLayout = new AdLayout();
										adLayout.setSlotPosition(slot.position);
										adLayout.setUrl(media.filePath);
										adLayout.setSlotDuration(slot.duration);
										// The media's index, not its type string, is stored as the
										// media type.
										adLayout.setMediaType(media.index);
										keyValue = fields[0].split(":");
										adLayout.setLeft(Integer
												.parseInt(keyValue[1]));
										keyValue = fields[1].split(":");
										adLayout.setTop(Integer
												.parseInt(keyValue[1]));
										keyValue = fields[2].split(":");
										adLayout.setRight(Integer
												.parseInt(keyValue[1]));
										keyValue = fields[3].split(":");
										// x and y go through scaleWidth and scaleHeight, while
										// width and height use the Legacy variants. All four use
										// the context saved by requestAds.
										int x = ScreenUtils.scaleWidth(context,
												Integer
												.parseInt(keyValue[1]));
										adLayout.setX(x);
										keyValue = fields[4].split(":");
										int y = ScreenUtils.scaleHeight(context,
												Integer
												.parseInt(keyValue[1]));
										adLayout.setY(y);
										keyValue = fields[5].split(":");
										int width = ScreenUtils.scaleWidthLegacy(context,
												Integer
												.parseInt(keyValue[1]));
										adLayout.setWidth(width);
										keyValue = fields[6].split(":");
										int height = ScreenUtils.scaleHeightLegacy(context,
												Integer
												.parseInt(keyValue[1]));
										adLayout.setHeight(height);
										Log.d(logTag,
												"-------------------------->x:"
														+ x
														+ "  y:" + y
														+ " width:" + width
														+ " height:" + height);
									}
								}
							}
						}
					}
					adInfos.put("float", adLayout);
				}

			}
		}
	}

	/**
	 * Sends an ad event with state, position, media type and index turned into strings, plus
	 * pageId and userId from the last requestAds (empty before any request) and an empty last
	 * argument. Does nothing when adSdk is null.
	 */
	public void reportAd(int adState, int position, int mediaType, int adIndex) {
		if (adSdk != null) {
			adSdk.report(adState + "", position + "", mediaType + "", pageId,
					userId, adIndex + "", "");
		}
	}

	/**
	 * Pre-roll entry that extends AdMedia but carries the real media in the media field, together
	 * with the slot's start and duration (-1 until set). AdManager never fills the inherited
	 * fields, so media details must be read through getMedia.
	 */
	public static class VideoAdInfo extends AdMedia {
		int position = -1;
		int duration = -1;
		AdMedia media;

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public AdMedia getMedia() {
			return media;
		}

		public void setMedia(AdMedia media) {
			this.media = media;
		}
	}

	/**
	 * Pause-ad entry that pairs the view showing the image with its slot position, duration and
	 * media index, each -1 until set.
	 */
	public static class ImageAd {
		ImageView imageView;
		int position = -1;
		int duration = -1;
		int index = -1;
		boolean showClose = false;
		
		public void setShowClose(boolean showClose) {
			this.showClose = showClose;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Builds a view on the context saved by requestAds and starts an asynchronous Universal Image
	 * Loader request into it. The listener only logs, except on completion, where it sets the
	 * bitmap on the view itself. The view is returned before any image has loaded and stays empty
	 * if loading fails or is cancelled.
	 */
	private ImageView loadImageView(String url) {
		ImageView imageView = new ImageView(context);
		imageView.setTag("imageView");
		ImageLoader.getInstance().displayImage(url,
				imageView, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d(logTag,
								"loadImageView---------------------onLoadingStarted");
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Log.d(logTag,
								"loadImageView---------------------onLoadingFailed:"
										+ imageUri);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Log.d(logTag,
								"loadImageView---------------------onLoadingComplete");
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d(logTag,
								"loadImageView---------------------onLoadingCancelled");
					}
				});
		return imageView;
	}
}
