/*
 * Shared statics: two fair one-permit semaphores, and the play-model codes that AdManager matches
 * case-insensitively.
 */
package tv.pelbevex.icntvplayersdk;

import java.util.concurrent.Semaphore;

public class Constants {
	public static Semaphore mSemaphoreEnd = new Semaphore(1, true);//初始化信号，准许一个线程访问临界资源
	public static Semaphore mSemaphoreUnit = new Semaphore(1, true);//初始化信号，准许一个线程访问临界资源
	
	public static final String PLAY_MODEL_VOD = "0";//点播
	public static final String PLAY_MODEL_LIVE = "1";//直播
}
