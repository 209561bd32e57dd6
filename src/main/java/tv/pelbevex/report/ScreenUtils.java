/*
 * Scales layout sizes designed for a 1920x1080 screen to the current display, and splits
 * semicolon-separated key=value strings into a map. Every screen method casts the context to
 * Activity and reads the default display, so callers must pass an Activity. The helpers keep no
 * state.
 */
package tv.pelbevex.report;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ScreenUtils {
	private static final float RESOLUTIONX = 1920f;// 基准分辨率X
	
	private static final float RESOLUTIONY = 1080f;// 基准分辨率Y

	public static int scaleWidth(Context context, int width) {
		int mScreen=((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		// Adding 0.5 before the int cast rounds to nearest for non-negative sizes: 100 px on a
		// 1280-wide display gives 100/1920*1280 = 66.67, plus 0.5 is 67.17, which truncates to 67.
		return (int) (width / RESOLUTIONX * mScreen + 0.5);
	}

	public static int scaleHeight(Context context, int height) {
		int mScreen=((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		return (int) (height / RESOLUTIONY * mScreen + 0.5);
	}
	
	public static int scaleWidthLegacy(Context context, int width) {
		int mScreen=((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		return (int) (width / RESOLUTIONX * mScreen + 0.5);
	}
	
	public static int scaleHeightLegacy(Context context, int height) {
		int mScreen=((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		return (int) (height / RESOLUTIONY * mScreen + 0.5);
	}

	public static int getScreenHeight(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay()
				.getHeight();
	}

	public static int getScreenWidth(Context context) {
		return ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();
	}
	
	public static Map<String, String> parseParams(String value){
		Map<String, String> map = new HashMap<String, String>();
		if(value==null||value.equals(""))
			return null;
		// A string of only semicolons splits to an empty array and returns null; null or empty
		// input also returns null rather than an empty map.
		String[] params = value.split(";");//参数以分号分隔
		if(params==null||params.length<=0)
			return null;
		for (int i = 0; i < params.length; i++) {
			String param = params[i];
			if(param==null||param.equals(""))
				continue;
			String[] kv = param.split("=");//key-value用等号分隔
			// Pieces with no "=" or with more than one, such as "a=b=c", are skipped, as is "a="
			// because split drops the trailing empty value; a repeated key keeps its last value.
			if(kv==null||kv.length!=2)
				continue;
			map.put(kv[0], kv[1]);
		}
		return map;
	}
}
