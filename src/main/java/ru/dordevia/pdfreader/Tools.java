/*
 * Static helpers and mutable layout state for the PDF reader. They cover grid column sizing,
 * file-system scanning for a root directory, MD5-named icon and thumbnail files, memory-aware
 * bitmap decoding, dp-to-pixel conversion, view position sums and animated visibility changes.
 * Several public static fields act as shared settings that other code reads and overwrites. The
 * bitmap decoding falls back to Constants.defBitmap, and countImages depends on Constants.memory,
 * which comes from getMemorySize.
 */
package ru.dordevia.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.tools.PDFFilter;
import ru.dordevia.pdfreader.tools.Thumbnailer;

public class Tools
{
	public static final int PORT_COLUMNS = 36;
	public static final int LAND_COLUMNS = 60;
	public static final float DIR_HIGHT_IN_INCH = 0.4f;
	public static final int DIR_DEFAULT_HIGHT = 7;
	public static int actionBarHeight;
	private static MessageDigest md5 = null;
	private static float IconSize = 300f;
	public static int portColumsCount = 3;
	public static int landColumsCount = 6;
	
	
	/**
	 * These start from the defaults: 36/3 = 12 and 60/6 = 10, so itemsInRow = 36/12 = 3.
	 * setColumsCount recomputes only the two FILE_COLUMNS values, not columns, itemsInRow or
	 * fileColumns.
	 */
	public static int FILE_COLUMNS_PORT_HIGHT = PORT_COLUMNS/portColumsCount;
	public static int FILE_COLUMNS_LAND_HIGHT = LAND_COLUMNS/landColumsCount;
	public static int columns = PORT_COLUMNS;
	public static int itemsInRow = columns/FILE_COLUMNS_PORT_HIGHT;
	public static int dirHight = DIR_DEFAULT_HIGHT;
	public static int fileColumns = FILE_COLUMNS_PORT_HIGHT;
	
	public static int width = 500;
	public static int height = 900;
	public static int marginForAnimation = 0;
	public static String rootDir = "/mnt";
	public static boolean needWaitForCancel = false;
	public static PDFFilter filter = new PDFFilter();
	
	
	
	public static DisplayMetrics getMetrics(Activity context)
	{
		 DisplayMetrics metrics = new DisplayMetrics();
	     context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	     return metrics;
	}
	
	/**
	 * Searches depth-first over filter-accepted entries in sorted order and sets rootDir to the
	 * first path segment of the first file found. For example, "/storage/emulated/0/a.pdf" gives
	 * "/storage". The return leaves only the current level, so a caller's remaining subdirectories
	 * are still scanned, and a later match overwrites rootDir.
	 */
	public static void getRootDirectory(File dir)
	{
		if ((dir.isDirectory()) && (dir.canRead()))
		{
			File[] files = dir.listFiles(filter);
			
			if (files != null)
			{
				Arrays.sort(files);
				
				for (File file: files)
				{
					if (file.isFile())
					{
						String[] path = file.getPath().split("/");
						if (path.length > 1)
						{
							rootDir = "/" + path[1];
							return;
						}
					}
				}	
				
				for (File file: files)
				{
					if (file.isDirectory())
					{
						getRootDirectory(file);	
					}
				}
			}
		}
	}
	
	public static void hideKeyboard(View anyView)
	{
		InputMethodManager imm = (InputMethodManager)anyView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
	}
	
	/**
	 * A count of zero throws ArithmeticException in the divisions below.
	 */
	public static void setColumsCount(int portCount, int landCount)
	{
		portColumsCount = portCount;
		landColumsCount = landCount;
		
		FILE_COLUMNS_PORT_HIGHT = PORT_COLUMNS/portColumsCount;
		FILE_COLUMNS_LAND_HIGHT = LAND_COLUMNS/landColumsCount;
	}
	
	/**
	 * One digest instance is shared across calls and reset before each reuse. The path bytes use
	 * the platform default charset. BigInteger drops leading zeros, so the hex name can be shorter
	 * than 32 characters.
	 */
	public static final String getMd5(String pdfPath)
	{
		if (md5 == null)
			try
			{
				md5 = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException(e);
			}
		else
			md5.reset();
		md5.update(pdfPath.getBytes());
		return new BigInteger(1, md5.digest()).toString(16);
	}

	public static final File getIcon(Context context, String pdfPath)
	{
		String name = Tools.getMd5(pdfPath);
		return new File(context.getFilesDir(), name + ".png");
	}

	/**
	 * Rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5 + 0.5 = 5 pixels.
	 */
	public static final int convertDpToInt(Context context, int dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public static final File getThumbnail(Context context, String pdfPath)
	{
		String name = Tools.getMd5(pdfPath);
		return new File(context.getCacheDir(), name + "-th.png");
	}

	/**
	 * Gives "doc" for "/a/b/doc.pdf". A name with no '.' makes the end index -1, and substring
	 * throws.
	 */
	public static final String getNamePart(String name)
	{
		return name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
	}

	public static final Bitmap decodeFileToSize(File f, Point p)
	{
		return decodeFileToSize(f, p.x, p.y);
	}

	public static final Bitmap decodeFileToSize(File f, PointF p)
	{
		return decodeFileToSize(f, (int) p.x, (int) p.y);
	}

	public static final Bitmap decodeFileToSize(File f)
	{
		return decodeFileToSize(f, Thumbnailer.TH_H * 2, Thumbnailer.TH_H * 2);
	}

	/**
	 * Reads only the first line of /proc/meminfo and keeps its last run of digits; "MemTotal:
	 * 1882344 kB" yields 1882344. An IOException leaves the result 0.
	 */
	public static final long getMemorySize()
	{
		long totRam = 0;
		String lastValue = "";
		RandomAccessFile reader = null;
		try
		{
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			while (m.find())
			{
				lastValue = m.group(1);
			}
			reader.close();

			totRam = Long.parseLong(lastValue);

		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeStream(reader);
		}
		return totRam;
	}

	/**
	 * Bounds are divided by 3 first. The power-of-two sample size then doubles while both halved
	 * sides stay at or above those bounds. For a 2400x3000 image with bounds 600x900, the targets
	 * are 200x300, and the loop passes 1200x1500, 600x750 and 300x375 before stopping, which gives
	 * scale 8. A missing file, OutOfMemoryError or failed decode returns Constants.defBitmap.
	 */
	public static final Bitmap decodeFileToSize(File f, int MAX_WIDTH, int MAX_HIGH)
	{
		FileInputStream fis = null;
		FileInputStream fis2 = null;
		try
		{
			// Decode image size
			MAX_WIDTH = MAX_WIDTH / 3;
			MAX_HIGH = MAX_HIGH / 3;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);

			BitmapFactory.decodeStream(fis, null, o);
			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while (true)
			{
				if (width_tmp / 2 < MAX_WIDTH || height_tmp / 2 < MAX_HIGH)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis2 = new FileInputStream(f);

			Bitmap b = null;
			if (fis2 != null)
			{
				b = BitmapFactory.decodeStream(fis2, null, o2);
			}
			else
				return Constants.defBitmap;

			if (b != null)
			{
				return b;
			}
			return Constants.defBitmap;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		finally
		{
			Tools.closeStream(fis);
			Tools.closeStream(fis2);
		}
		return Constants.defBitmap;
	}

	/**
	 * Accepts null, and swallows both IOException and RuntimeException from close, so finally
	 * blocks can call it unconditionally.
	 */
	public static void closeStream(Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException | RuntimeException e)
		{
			// ignore
		}
	}

	/**
	 * Constants.memory is in the kB units of /proc/meminfo. Up to 500000 gives 50 images, up to
	 * 1000000 gives 100, and above that 150. A failed read of 0 therefore gives 50.
	 */
	public static int countImages()
	{
		if (Constants.memory <= 500000)
		{
			return 50;
		}
		else if (Constants.memory <= 1000000)
		{
			return 100;
		}
		else
		{
			return 150;
		}
	}

	/**
	 * Copies until EOF in 1024-byte chunks. Neither stream is closed here; a read or write error
	 * goes to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		while (true)
		{
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}
	
	public static float getIconSize()
	{
		return IconSize;
	}
	
	/**
	 * Sums getLeft up the parent chain. It stops at a view with no parent, at a direct child of
	 * the root view, or at a direct child of an AsymmetricGridView, so the result is relative to
	 * that container.
	 */
	public static int getRelativeLeft(View myView) {
	    if (myView == null)
	        return 0;

	    View parent = (View)myView.getParent();
	    if(parent == null)
	    	return myView.getLeft();
	    else if ((parent == myView.getRootView()) || (parent.getClass() == AsymmetricGridView.class))
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft(parent);
	}

	public static int getRelativeTop(View myView) {
	    if (myView == null)
	        return 0;
	    View parent = (View)myView.getParent();
	    if(parent == null)
	        return myView.getTop();
	    else if ((myView.getParent() == myView.getRootView()) || (myView.getParent().getClass() == AsymmetricGridView.class))
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop(parent);
	}
	
	/**
	 * Below DENSITY_HIGH, a portrait height of 800 gives 800/2.66 ≈ 300.75. At high density,
	 * portrait uses integer division, so h = 1920 gives exactly 480.
	 */
	public static void countIconSize(int currentOrientation, int density, int w, int h)
	{
		if(density < DisplayMetrics.DENSITY_HIGH)
		{
			if(currentOrientation == Configuration.ORIENTATION_PORTRAIT)
				IconSize = (float)(h/2.66);
			else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				IconSize = (float)(h/2.5);
			else
				IconSize = 300f;
		} else
		{
			if(currentOrientation == Configuration.ORIENTATION_PORTRAIT)
				IconSize = h/4;
			else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				IconSize = (float)(h/2.7);
			else
				IconSize = 300f;
		}
	}
	
	public static int dpToPx(Context context, float dp)
	{
	    float scale = context.getResources().getDisplayMetrics().density;
	    int pixels = (int) (dp * scale + 0.5f);

	    return pixels;
	}
	
	public static int getScreenWidth(Context context)
	{
		if (null == context)
			return 0;
		return getDisplayMetrics(context).widthPixels;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	/**
	 * Cancelling the property animator also stops any pending withEndAction from
	 * changeViewVisability from running later and overriding the visibility set here.
	 */
	public static void clearViewAnimationAndSetVisibility(View v, int visibility)
	{
		v.clearAnimation();
		v.animate().cancel();
		if (v.getVisibility() != visibility)
			v.setVisibility(visibility);
	}
	
	/**
	 * Hiding shrinks the view to scale 0 and sets the target visibility when the shrink ends.
	 * Showing starts from scale 0 and grows to 1; showing a view that is still shrinking grows it
	 * back and cancels the hide. All other transitions switch immediately without animation.
	 */
	public static void changeViewVisability(final View v, final int visibility, final int duration)
	{
		int curVisibility = v.getVisibility();
		if (curVisibility == visibility)
		{
			if (visibility == View.VISIBLE)
				v.animate().scaleX(1).scaleY(1).setDuration(duration).start();
			return;
		}
		
		if (curVisibility == View.VISIBLE && visibility == View.GONE)
		{
			v.animate().scaleX(0).scaleY(0).setDuration(duration).withEndAction(new Runnable()
			{
				@Override
				public void run()
				{
					v.setVisibility(visibility);
				}
			}).start();
		}
		else if (curVisibility == View.GONE && visibility == View.VISIBLE)
		{
			// The scale is zeroed before the view becomes visible, so its first drawn frame is not
			// shown at full size before the grow starts.
			v.setScaleX(0);
			v.setScaleY(0);
			v.setVisibility(View.VISIBLE);
			v.animate().scaleX(1).scaleY(1).setDuration(duration).start();
		}
		else
			v.setVisibility(visibility);
	}
}
