/*
 * Looks up resource ids by name at run time in the context's own package, with one wrapper per
 * resource type, so code can find views and layouts by string name.
 */
package com.nortavo.platform.common;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public final class ResourceUtil {

	private static int find(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// treat 0 as not found.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return find(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return find(context, name, "layout");
	}

	public static int getStringId(Context context, String name) {
		return find(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return find(context, name, "drawable");
	}

	public static int getColorId(Context context, String name) {
		return find(context, name, "color");
	}

	public static int getDimenId(Context context, String name) {
		return find(context, name, "dimen");
	}

	public static int getStyleId(Context context, String name) {
		return find(context, name, "style");
	}
}
