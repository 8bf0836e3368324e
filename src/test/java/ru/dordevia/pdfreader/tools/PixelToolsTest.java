/*
 * Checks PixelTools.getEdges in two ways: on a generated text page drawn by MuPDFCore at one pixel
 * per point, against edges worked out from font metrics, and on small white bitmaps with black
 * boxes drawn into them, against exact pixel bounds.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.dordevia.pdfreader.TestSupport;

import static org.junit.Assert.assertEquals;

/** The text block that PixelTools.getEdges finds on a page, which the double-tap zoom fills the view with. */
@RunWith(RobolectricTestRunner.class)
public class PixelToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The widest of the four lines, so it alone sets the right edge.
	 */
	private static final String LONGEST = "Ut enim ad minim veniam, quis nostrud exercitation ullamco";

	@Test
	public void findsTheTextBlockOfAPage() throws Exception {
		File pdf = TestSupport.makePdf(folder.newFile("block.pdf"),
				"Lorem ipsum dolor sit amet\n" + LONGEST + "\nsed do eiusmod tempor\nmagna aliqua");
		// The A4 page drawn 595 x 842 px, one pixel a point: the block starts at (72, 82).
		Bitmap page = new MuPDFCore(RuntimeEnvironment.getApplication(), pdf.getPath())
				.drawPage(0, 595, 842, 0, 0, 595, 842);

		RectF edges = PixelTools.getEdges(page);

		// Found on a copy 150 px wide, so to about 4 px: the cap height above the first baseline
		// (82), the descent below the last (136), the end of the longest line.
		float right = 72 + PDType1Font.HELVETICA.getStringWidth(LONGEST) / 1000 * 14;
		assertEquals(72, edges.left, 6);
		assertEquals(72, edges.top, 6);
		assertEquals(right, edges.right, 6);
		assertEquals(138, edges.bottom, 6);
	}

	/** Black boxes {left, top, right, bottom}, inclusive, 10 px in from the corner of a white working copy. */
	private static Bitmap boxes(int[]... boxes) {
		Bitmap bitmap = Bitmap.createBitmap(150, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int[] box : boxes)
			for (int x = box[0]; x <= box[2]; x++)
				for (int y = box[1]; y <= box[3]; y++)
					bitmap.setPixel(x + 10, y + 10, Color.BLACK);
		return bitmap;
	}

	@Test
	public void joinsPiecesThatOverlapInAChainAndTakesTheLowestBottom() {
		// Three pieces, each overlapping the next, make one block.
		RectF chain = PixelTools.getEdges(boxes(new int[] { 0, 0, 20, 0 }, new int[] { 30, 0, 40, 0 },
				new int[] { 28, 5, 28, 5 }, new int[] { 14, 10, 14, 10 }, new int[] { 50, 8, 60, 8 },
				new int[] { 36, 13, 36, 13 }));
		// Right and bottom come out one past the last black pixel, 60 + 10 + 1 = 71 and 13 + 10 +
		// 1 = 24, while left and top are the first black pixel, 0 + 10.
		assertEquals(new RectF(10, 10, 71, 24), chain);

		// A tall line found before a shorter piece beside it: the block ends at the line's foot.
		RectF column = PixelTools.getEdges(boxes(new int[] { 0, 0, 0, 30 }, new int[] { 20, 10, 30, 10 }));
		// The tall line ends at row 30, so 30 + 10 + 1 = 41, well below the short piece's 21.
		assertEquals(41, column.bottom, 0);
	}
}
