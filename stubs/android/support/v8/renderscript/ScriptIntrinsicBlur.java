package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's ScriptIntrinsicBlur, with only the members
 * BlurBuilder calls. forEach applies a Gaussian blur in plain Java: one pass along the rows, one
 * along the columns, each channel of the ARGB pixels apart, edges repeating the border pixel.
 */
public class ScriptIntrinsicBlur {

	private float radius = 5f;
	private Allocation input;

	private ScriptIntrinsicBlur() {
	}

	/**
	 * The element goes unchecked here; the library accepts only U8 or U8_4 and throws otherwise.
	 */
	public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
		return new ScriptIntrinsicBlur();
	}

	/**
	 * Takes any radius, unlike the library, which throws unless it is above 0 and at most 25.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	/** Blurs the input's pixels into out, which has the input's size. */
	public void forEach(Allocation out) {
		float[] kernel = kernel(radius);
		int w = input.width;
		int h = input.height;
		int[] rows = new int[w * h];
		blur(input.pixels, rows, kernel, w, h, 1, w);
		blur(rows, out.pixels, kernel, h, w, w, 1);
	}

	/** Weights from -r to r of a Gaussian whose sigma is half the radius, summing to 1. */
	private static float[] kernel(float radius) {
		int r = Math.max(1, (int) Math.ceil(radius));
		float sigma = Math.max(radius / 2f, 0.5f);
		float[] kernel = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) {
			kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += kernel[i + r];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		return kernel;
	}

	/**
	 * Blurs lines of length pixels: lines lines, the next pixel of a line step apart, the next
	 * line lineStep apart.
	 */
	private static void blur(int[] from, int[] to, float[] kernel, int length, int lines,
			int step, int lineStep) {
		int r = kernel.length / 2;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				float a = 0, red = 0, green = 0, blue = 0;
				for (int k = -r; k <= r; k++) {
					int j = Math.min(length - 1, Math.max(0, i + k));
					int color = from[base + j * step];
					float weight = kernel[k + r];
					a += weight * (color >>> 24);
					red += weight * ((color >> 16) & 0xff);
					green += weight * ((color >> 8) & 0xff);
					blue += weight * (color & 0xff);
				}
				to[base + i * step] = Math.round(a) << 24 | Math.round(red) << 16
						| Math.round(green) << 8 | Math.round(blue);
			}
		}
	}
}
