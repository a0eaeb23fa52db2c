/*
 * Reads files bundled in the app's assets: an existence check and a bitmap load. Both turn a
 * missing file into a false or null result instead of an exception.
 */
package com.weltaria.common.utils;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * @Description: assets 文件读取
 */
public class FilesUtil {

	public static boolean assetFileExists(Context context, String fileName) {
		try {
			// Existence is tested by opening the asset and closing it again at once.
			context.getAssets().open(fileName).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap loadAssestPicBitmap(String dir, String fileName, Context context) {
		// try-with-resources closes the stream. decodeStream gives null for data it cannot decode.
		try (InputStream in = context.getAssets().open(dir + "/" + fileName)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
