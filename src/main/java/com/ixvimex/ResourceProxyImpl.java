/*
 * Resolves strings, bitmaps and drawables for the map library's resource proxy from this app's R
 * classes, matching each enum constant's name to a field of the same name by reflection. When no
 * such field exists or any step throws, each method falls back to the base
 * myDefaultResourceProxyImpl lookup for the same constant, so app resources override the defaults
 * only where names match.
 */
package com.ixvimex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.ixvimex.GCInterface.myDefaultResourceProxyImpl;
import com.ixvimex.GCInterface.myResourceProxy;

public class ResourceProxyImpl extends myDefaultResourceProxyImpl {
	// ===========================================================
	// Fields
	// ===========================================================

	private final Context mContext;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public String getString(final myResourceProxy.string pResId) {
		try {
			// getInt(null) reads the static R field; a missing field throws NoSuchFieldException
			// and the base class value is returned instead.
			final int id = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getString(id);
		} catch (final Exception e) {
			return super.getString(pResId);
		}
	}

	@Override
	public String getString(final myResourceProxy.string pResId, final Object... pFormatArgs) {
		try {
			// Same name lookup, with the arguments formatted into the app string.
			final int id = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getString(id, pFormatArgs);
		} catch (final Exception e) {
			return super.getString(pResId, pFormatArgs);
		}
	}

	@Override
	public Bitmap getBitmap(final myResourceProxy.bitmap pResId) {
		try {
			final int id = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			// decodeResource returns null for a drawable that is not a bitmap, and that null is
			// returned without falling back.
			return BitmapFactory.decodeResource(mContext.getResources(), id);
		} catch (final Exception e) {
			return super.getBitmap(pResId);
		}
	}

	@Override
	public Drawable getDrawable(final myResourceProxy.bitmap pResId) {
		try {
			// Same reflective lookup in R.drawable, returning the app's drawable when a field with
			// the constant's name exists.
			final int id = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getResources().getDrawable(id);
		} catch (final Exception e) {
			return super.getDrawable(pResId);
		}
	}


}
