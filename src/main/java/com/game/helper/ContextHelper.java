/*
 * Stores one static Context set by init and returns it; getContext returns null before init.
 */
package com.game.helper;

import android.content.Context;

public class ContextHelper {
	private static Context CONTEXT_INSTANCE;

	public static void init(Context context) {
		CONTEXT_INSTANCE = context;
	}

	public static Context getContext() {
		return CONTEXT_INSTANCE;
	}
}
