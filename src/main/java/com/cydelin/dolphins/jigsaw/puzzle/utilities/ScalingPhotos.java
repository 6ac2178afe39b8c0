package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;

public class ScalingPhotos {

	public static Bitmap readImage(Context context, String assetPath, int width, int height) {
		return ScalingUtilities.createScaledBitmapFromAsset(context, assetPath, width, height, ScalingUtilities.ScalingLogic.FIT);
	}

	/** The image blurred by scaling it down to an eighth and back up with filtering. */
	public static Bitmap readBlurryImage(Context context, String assetPath, int width, int height) {
		Bitmap image = readImage(context, assetPath, width, height);
		if (image == null)
			return null;
		Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / 8), Math.max(1, image.getHeight() / 8), true);
		return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
	}

	/** The bitmap scaled to fit inside width x height, aspect kept. */
	public static Bitmap scaleBitmapToDimension(Context context, Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
