/*
 * Resolves resource ids by type and name in the context's own package at run time, and reads
 * strings by name.
 */
package com.sytadex.signpanel;

import android.content.Context;

/**
 * Finds the library's own resources by name, so the library needs no R class of its own.
 */
public class ResUtil
{
	/**
	 * Returns 0 when the name is absent.
	 */
	public static int getId(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(Context context, String name)
	{
		// An absent name yields id 0, which makes this lookup throw.
		return context.getResources().getString(getId(context, "string", name));
	}
}
