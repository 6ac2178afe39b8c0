package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ScalingUtilities {

	public enum ScalingLogic {
		FIT
	}

	/**
	 * Decodes an asset with the largest sample size that keeps it at least as big as the box,
	 * then scales it to fit inside the box, aspect kept. Returns null when the asset can't be read.
	 */
	public static Bitmap createScaledBitmapFromAsset(Context context, String assetPath, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (InputStream in = context.getAssets().open(assetPath)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= dstWidth
					&& options.outHeight / (options.inSampleSize * 2) >= dstHeight)
				options.inSampleSize *= 2;
			Bitmap decoded;
			try (InputStream in = context.getAssets().open(assetPath)) {
				decoded = BitmapFactory.decodeStream(in, null, options);
			}
			return decoded == null ? null : ScalingPhotos.scaleBitmapToDimension(context, decoded, dstWidth, dstHeight);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
