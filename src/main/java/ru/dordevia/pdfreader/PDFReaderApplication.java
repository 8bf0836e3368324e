package ru.dordevia.pdfreader;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application's context for code that has none of its own, such as the fields of
 * Constants, which need the app's resources.
 */
public class PDFReaderApplication extends Application
{
	static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
}
