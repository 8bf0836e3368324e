package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's Element, with only the member BlurBuilder calls:
 * the four-byte RGBA pixel element, the only one the blur works on.
 */
public class Element {

	private Element() {
	}

	/**
	 * rs goes unused here; the library builds the element on that context.
	 */
	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
