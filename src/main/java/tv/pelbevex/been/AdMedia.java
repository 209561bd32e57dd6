package tv.pelbevex.been;

/**
 * One medium of a slot: a video or an image.
 */
public class AdMedia {

	/**	素材类型，video 或 image*/
	public String type;

	/**	素材地址*/
	public String filePath;

	/**	播放时长（秒）*/
	public int length;

	/**	素材序号*/
	public int index;

}
