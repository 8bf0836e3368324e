package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library's RenderScript context, with only the members
 * BlurBuilder calls. The work is done in plain Java, so the context holds nothing.
 */
public class RenderScript {

	private RenderScript() {
	}

	/**
	 * Never fails here; the library's create can throw RSRuntimeException.
	 */
	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
