/*
 * Mutable holder for where and how a floating image ad is drawn: the slot's start and length, a
 * media code, a screen rectangle, three offsets and the image URL. AdManager fills one from a
 * seven-field layout string, scaling x, y, width and height to the screen and storing left, top
 * and right as parsed.
 */
package tv.pelbevex.been;

public class AdLayout {
	private int slotPosition;
	private int slotDuration;
	private int mediaType;
	private int x;
	private int y;
	private int width;
	private int height;
	private int left;
	private int top;
	private int right;
	private String url;
	
	/**
	 * Slot position, duration and media type start at -1 and the geometry at 0; the URL starts
	 * empty rather than null, so getUrl returns null only after setUrl is given null.
	 */
	public AdLayout() {
		super();
		this.slotPosition = -1;
		this.slotDuration = -1;
		this.mediaType = -1;

		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;

		this.left = 0;
		this.top = 0;
		this.right = 0;

		this.url = "";
	}
	
	public int getSlotPosition() {
		return slotPosition;
	}
	public void setSlotPosition(int slotPosition) {
		this.slotPosition = slotPosition;
	}
	public int getSlotDuration() {
		return slotDuration;
	}
	public void setSlotDuration(int slotDuration) {
		this.slotDuration = slotDuration;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
