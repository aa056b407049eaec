/*
 * Static Android bitmap helpers that decode image files with downsampling and EXIF rotation, crop
 * or scale to squares or to a longest side, round corners, rotate images onto larger canvases,
 * layer two drawables, write JPEG files with an orientation tag, and draw text onto bitmaps. The
 * methods share no state. Several read resources through ApplicationContextProvider.getContext(),
 * so that context must be available before they run. Some return the input bitmap itself when no
 * change is needed, so callers cannot count on getting a separate copy.
 */
package com.ixvimex.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixvimex.ApplicationContextProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtility
{
	/*
	 *	METHOD TO CLEAN IMAGEVIEW 
	 */
	public static void cleanImageView(ImageView imageView)    
	{
		if (imageView == null)
			return;
		
		// Only BitmapDrawable content is recycled; any other drawable is left in place untouched.
		if ((imageView.getDrawable() == null) || !(imageView.getDrawable() instanceof BitmapDrawable))
	    	return;
	  
	    // clean up the view's image for the sake of memory
	    BitmapDrawable b = (BitmapDrawable)imageView.getDrawable();

	    if (b == null || b.getBitmap() == null)
	        return;

	    // After recycling, the bitmap's pixels are gone, so no other view or cache holding the
	    // same bitmap may draw it again.
	    b.getBitmap().recycle();
	    // Clearing the drawable stops the view from drawing the recycled bitmap on its next pass.
	    imageView.setImageDrawable(null);
	}
	
	/*
	 * DP TO PIXELS
	 */
	public static int dp2px(Context context, int dp)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/*
	 *	METHOD TO GET CORRECTLY ORIENTED IMAGE 
	 */
	public static Bitmap getCorrectlyOrientedImage(String path, int maxSize, int maxHeight) throws IOException
	{
	    // The first decode only fills in outWidth and outHeight, without allocating pixels, so the
	    // sample size can be chosen before the real decode.
	    BitmapFactory.Options bounds = new BitmapFactory.Options();
	    bounds.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, bounds);
	
	    int origWidth = bounds.outWidth;
	    int origHeight = bounds.outHeight;
	    int inSampleSize = 1;
	
	    // Integer ratios, e.g. 4000x3000 against 1000x1000 gives 4 and 3, and the minimum 3 keeps
	    // both sides at or above the limits. A zero limit disables downsampling, and an image
	    // smaller than the limits yields 0, which still decodes at full size.
	    int ratioWidth = maxSize == 0 || maxHeight == 0 ? 1 : origWidth/maxSize;
	    int ratioHeight = maxSize == 0 || maxHeight == 0 ? 1 : origHeight/maxHeight;
	    inSampleSize = Math.min(ratioWidth, ratioHeight);
	
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inSampleSize = inSampleSize;
	    opts.inPurgeable=true;
	
	    Bitmap original = BitmapFactory.decodeFile(path, opts);
	    // Orientation is read from the file's EXIF data; a missing tag counts as normal.
	    ExifInterface exif = new ExifInterface(path);
	    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
	    Log.d("EXIF", "Exif: " + orientation);
	    Matrix m = new Matrix();
	    
	    // Only the three pure rotations change the matrix; mirrored orientation values leave it as
	    // identity.
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
	      m.postRotate(180);
	    else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
	      m.postRotate(90);
	    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
	      m.postRotate(270);
	
	    // Any tag value above 0, including normal and mirrored values, goes through createBitmap
	    // with the matrix, while 0 returns the decoded bitmap directly.
	    if (orientation > 0) // ONLY IF ORIENTATION SPECIFIED
	    	return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true); // rotating bitmap
	    else
	    	return original;
	}
	
	/*
	 *	GET CROPPED 
	 */
	public static Bitmap getCroppedToSquareBitmap(Bitmap original)
	{
	    Bitmap result = original;
	    // Crops the centered square of the shorter side, e.g. 300x500 starts at y = 100 and keeps
	    // 300x300. A square input is returned unchanged.
	    if (original.getWidth() < original.getHeight()) {
	        result = Bitmap.createBitmap(original, 0, (int)((original.getHeight() - original.getWidth())/2.0f), original.getWidth(), original.getWidth());
	    } else if (original.getWidth() > original.getHeight()) {
	        result = Bitmap.createBitmap(original, (int)((original.getWidth() - original.getHeight())/2.0f), 0, original.getHeight(), original.getHeight());
	    }

	    return result;
	}
	
	/*
	 *	GET CROPPED TO SPECIFIED SIZE
	 */
	public static Bitmap getCroppedToSquareBitmap(Bitmap original,int size)
	{    
	    // Crops a centered size x size square, e.g. 200x300 with size 150 starts at (25,75). If
	    // size exceeds the shorter side, the square is reduced to that side.
	    if (size < original.getHeight() || size < original.getWidth()) {
	    		size = Math.min(size, Math.min(original.getWidth(), original.getHeight()));
	    		return Bitmap.createBitmap(original, (int)((original.getWidth() - size)/2.0f), (int)((original.getHeight() - size)/2.0f),size , size);
	    }
	    
	    // When both sides are already at most size, the original is returned uncropped.
	    return original;
	}
	
	/*
	 *	DISPLAY ROTATION IN DEGREES
	 */
	private static int getDisplayOrientation()
	{
		// Maps the display's Surface rotation constant to degrees; any value other than 90, 180 or
		// 270 becomes 0.
		int orientation = ((WindowManager) ApplicationContextProvider.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		
		if (orientation == Surface.ROTATION_90)
			return 90;
		else if (orientation == Surface.ROTATION_180)
			return 180;
		else if (orientation == Surface.ROTATION_270)
			return 270;
		
		return 0;
	}
	
	/*
	 *	GET BITMAP HAVING LONGEST SIDE EQUAL TO side
	 */
	public static Bitmap getScaledToSideBitmap(Bitmap original, int side)
	{
		// The factor is the longer side divided by the target, e.g. 800x600 with side 400 gives 2,
		// producing 400x300. A side larger than the image gives a factor below 1 and enlarges it.
		float scaleFactor = 0;
		
		if (original.getWidth() < original.getHeight())
			scaleFactor = (float) original.getHeight() / side;
		else
			scaleFactor = (float) original.getWidth() / side;
		
		// The original is returned only when its longer side equals side exactly.
		if (scaleFactor == 1)
			return original;
		else {
			return Bitmap.createScaledBitmap(original, (int)(original.getWidth() / scaleFactor) ,(int)(original.getHeight() / scaleFactor), true);
		}
	}
	
	/*
	 *	GET SCALED FOR SPECIFIC SIZE
	 */
	public static Bitmap getSquaredToSizeBitmap(Bitmap original, int size)
	{
		if (size == original.getHeight() && size == original.getWidth())
			return original;
		else {
			// Scales both sides to size independently, so a non-square input is stretched rather
			// than cropped.
			return Bitmap.createScaledBitmap(original, size, size, true);
		}
	}
	
	/**
	* 
	* Returns rounded bitmap version of @param bitmap with radius @param radius
	* 
	* @param bitmap the bitmap image to round
	* @param radius radius of the corners (max = Math.min(bitmap height, bitmap width) / 2)
	* @return a rounded bitmap
	* 
	*/
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int radius)
	{
		Bitmap result = null;

		try
		{
			// The output has the input's size with an alpha channel, so the cut-off corners can
			// stay transparent.
			result = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
		
			int color = 0xff424242;
			Paint paint = new Paint();
			Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = radius;

			// Radii outside 1 to half the shorter side are clamped to that half, e.g. 100x60 with
			// radius 50 becomes 30, which turns the short edges into full semicircles.
			if (radius <= 0 || radius > Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2)
				roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;

			paint.setAntiAlias( true);
			canvas.drawARGB( 0, 0, 0, 0);
			paint.setColor( color);
			// The rounded rectangle acts as a mask; with SRC_IN only its alpha matters, so the
			// grey color never shows.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN));
			// The bitmap's pixels are kept only where the mask was drawn, leaving the corners
			// transparent.
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		catch (NullPointerException e)
	  	{
		}
	  	catch (OutOfMemoryError o)
	 	{
	  	}

		// Errors are swallowed, so the result is null when a null input or failed allocation stops
		// createBitmap, and may be an incomplete bitmap if drawing failed afterwards.
		return result;
	}
	
	/**
	 * FUNCTION TO ROTATE RESIDENT BITMAP
	 * @param resId
	 * @param degrees
	 * @return
	 */
	public static Bitmap rotateBitmap(int resId,float degrees)
	{
		// The decoded resource is copied into a mutable ARGB_8888 bitmap; a resource that fails to
		// decode makes the copy call throw.
		Bitmap icon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),resId).copy(Bitmap.Config.ARGB_8888, true);
		
		return rotateBitmap(icon, degrees);
	}

	/**
	 * FUNCTION TO ROTATE BITMAP
	 * @param icon
	 * @param degrees
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap icon, float degrees)
	{
		if (icon == null)
			return null;
    
	    int width = icon.getWidth();
	    int height = icon.getHeight();
	    
	    // Get the square matrix required to hold the rotated icon without clipping
	    int diagonal = (int) Math.round(Math.sqrt((width * width) + (height * height)));
	    
	    final Bitmap bmOut = Bitmap.createBitmap(diagonal, diagonal, Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(bmOut);
	    final Matrix mMatrix = new Matrix();
	    // The image is first centered in the square, then rotated about the square's center.
	    mMatrix.setTranslate((diagonal - width) / 2f, (diagonal - height) / 2f);
	    mMatrix.postRotate(degrees, diagonal / 2, diagonal / 2);
	    canvas.drawBitmap(icon, mMatrix, null);
	    
	    return bmOut;
	}
	
	public static Drawable getDrawableByCombiningWithDrawable(Drawable drawable1,Drawable drawable2)
	{
		LayerDrawable layerDrawable = null;
		Drawable[] layers = new Drawable[2];
		layers[0] = drawable1;
		layers[1] = drawable2;

		layerDrawable = new LayerDrawable(layers);

		// The layer drawable's intrinsic size is the larger of the two layers, so half the
		// difference centers the second layer, e.g. 100x100 with 40x40 gives insets of 30 on each
		// side.
		float heightDiff = (float)(layerDrawable.getIntrinsicHeight() - layers[1].getIntrinsicHeight()) / 2;
		float widthDiff = (float)(layerDrawable.getIntrinsicWidth() - layers[1].getIntrinsicWidth()) / 2;
		
	    layerDrawable.setLayerInset(1,(int)(widthDiff + 0.5f), (int)(heightDiff + 0.5f), (int)(widthDiff + 0.5f), (int)(heightDiff + 0.5f)); 

	    return layerDrawable;
	}

	/*
	 *	FUNCTION TO ROTATE DRAWABLE AND ITS INNER BITMAP 
	 */
	public static Drawable rotateDrawable(int resId,float degrees)
	{
		Bitmap icon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),resId).copy(Bitmap.Config.ARGB_8888, true);
	    
	    // The square side is the larger of the icon's two dimensions.
	    int w = icon.getHeight();
	    int h = icon.getWidth();
	    
	    if (w != h)
	    	w = h = Math.max(w, h);
	    
	    Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas cvs = new Canvas(dest);
	    Matrix matrix = new Matrix();
	
	    // Rotation done here (degrees, counter-clockwise)
	    matrix.postRotate(-degrees, w/2, w/2);
	    // The icon is drawn at the top-left corner and rotated about (w/2, w/2), which is the
	    // icon's own center only when it is square.
	    cvs.drawBitmap(icon, matrix, null);
		
		return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), dest);
	}
	
	/*
	 *	FUNCTION TO ROTATE DRAWABLE (BUT ONLY ITS INNER BITMAP)
	 */
	public static Drawable rotateDrawableOnlyBitmap(int resId,float degrees)
	{
		// Same diagonal-canvas rotation as rotateBitmap, but the result is wrapped in a
		// BitmapDrawable.
		Bitmap icon = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),resId).copy(Bitmap.Config.ARGB_8888, true);

	    int width = icon.getWidth();
	    int height = icon.getHeight();
	    
	    // Get the square matrix required to hold the rotated icon without clipping
	    int diagonal = (int) Math.round(Math.sqrt((width * width) + (height * height)));
	    
	    final Bitmap bmOut = Bitmap.createBitmap(diagonal, diagonal, Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(bmOut);
	    final Matrix mMatrix = new Matrix();
	    mMatrix.setTranslate((diagonal - width) / 2f, (diagonal - height) / 2f);
	    mMatrix.postRotate(degrees, diagonal / 2, diagonal / 2);
	    canvas.drawBitmap(icon, mMatrix, null);
		
		return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bmOut);
	}
	
	public static void writePhotoJpg(Bitmap bitmap,String fileName,int orientation)
	{
		File file = new File(fileName);

    	// Where to write file
		try
		{
			file.createNewFile();

			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// The JPEG is written at quality 100, and the stream is closed in the finally
				// block even if compression fails.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
			finally
			{
				out.close();
			}

			// EXIF is added only after the stream is closed, because ExifInterface rewrites the
			// finished file. The orientation value is stored as a tag only, and the pixels are not
			// rotated.
			ExifInterface exif = new ExifInterface(fileName);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		catch (Exception e)
		{
			// Any failure is only printed, so callers cannot tell whether the file or its tag was
			// written.
			e.printStackTrace();
		}
	}
	
	/*
	 *	METHOD TO WRITE TEXT ON DRAWABLE
	 */
	public static Bitmap writeTextOnDrawable(int resId, String progressText,float fontSize,int fontColor,float offsetLeft,float offsetTop)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(),resId).copy(Bitmap.Config.ARGB_8888, true);

		Paint progressTextPaint = new Paint();
		progressTextPaint.setStyle(Paint.Style.FILL);
		progressTextPaint.setColor(fontColor);
		// Font size and both offsets are multiplied by scaledDensity, e.g. 12 at scaledDensity 2
		// draws 24 px text. offsetTop is the text baseline, not its top.
		progressTextPaint.setTextSize(fontSize * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
		progressTextPaint.setFakeBoldText(true);

		Canvas tempCanvas = new Canvas(bitmap);
		tempCanvas.drawText(progressText,offsetLeft * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity,offsetTop * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity, progressTextPaint);
		
		return bitmap;
	}

	/**
	 * Bold text of the given colour and size on a light rectangle with 30 px padding, as a map icon.
	 */
	public static Drawable createTextDrawable(Context context, String text, int color, int textSize)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// textSize is used directly in pixels, without any density scaling.
		paint.setTextSize(textSize);
		paint.setColor(color);
		paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// 60 px adds 30 px of padding on each side, matching the x position of 30 used in
		// drawText.
		int width = textBounds.width() + 60;
		int height = textBounds.height() + 60;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(android.graphics.Color.argb(200, 255, 255, 255));
		// The baseline is centered, then raised 8 px, e.g. bounds height 20 gives a canvas height
		// of 80 and a baseline at 40 + 10 - 8 = 42.
		canvas.drawText(text, 30, height / 2f + textBounds.height() / 2f - 8, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
