package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MuPDF's native core (com.artifex.mupdfdemo.MuPDFCore), with only the members the
 * app calls. Apache PDFBox opens, measures, draws and searches the document. Page sizes and search
 * boxes are in PDF points with the origin at the top left of the page as drawn. The preview,
 * thumbnail and page tasks share a core between threads, so every call is synchronized.
 */
public class MuPDFCore {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private PDDocument document;
	private PDFRenderer renderer;

	/** Opens the PDF file at path; throws when it is not a readable PDF. */
	public MuPDFCore(Context context, String path) throws Exception {
		// Only PDF files open here, through PDFBox, which throws its own exception for anything
		// else; MuPDF itself also opens XPS and CBZ files.
		this(PDDocument.load(new File(path)));
	}

	/** Opens a PDF held in memory; throws when it is not a readable PDF. */
	public MuPDFCore(Context context, byte[] buffer) throws Exception {
		this(PDDocument.load(buffer));
	}

	private MuPDFCore(PDDocument document) {
		this.document = document;
		this.renderer = new PDFRenderer(document);
	}

	public synchronized int countPages() {
		return document.getNumberOfPages();
	}

	/** The size of the page as drawn (crop box, turned by the page rotation), in points. */
	public synchronized PointF getPageSize(int page) {
		PDPage pdPage = document.getPage(page);
		PDRectangle box = pdPage.getCropBox();
		if (pdPage.getRotation() % 180 != 0) {
			return new PointF(box.getHeight(), box.getWidth());
		}
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws the patchW x patchH part at (patchX, patchY) of the page scaled to pageW x pageH, on
	 * white. Parts of the patch outside the page stay white.
	 */
	public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH) {
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setBackground(Color.WHITE);
			graphics.clearRect(0, 0, patchW, patchH);
			graphics.translate(-patchX, -patchY);
			graphics.clipRect(0, 0, pageW, pageH);
			renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			return null;
		} finally {
			graphics.dispose();
		}
		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		return Bitmap.createBitmap(pixels, patchW, patchH, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Finds every occurrence of text on the page, ignoring case. Words are joined by single
	 * spaces, lines too, so a phrase may run over a line break; such a hit gets one box around
	 * all its letters.
	 */
	public synchronized RectF[] searchPage(int page, String text) {
		final StringBuilder pageText = new StringBuilder();
		final List<TextPosition> letters = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> positions) {
					if (pageText.length() > 0) {
						pageText.append(' ');
						letters.add(null);
					}
					for (TextPosition position : positions) {
						String unicode = position.getUnicode();
						for (int i = 0; i < unicode.length(); i++) {
							pageText.append(unicode.charAt(i));
							letters.add(position);
						}
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.writeText(document, Writer.nullWriter());
		} catch (IOException e) {
			return new RectF[0];
		}
		String haystack = pageText.toString();
		List<RectF> hits = new ArrayList<RectF>();
		int length = text.length();
		for (int start = 0; length > 0 && start + length <= haystack.length(); start++) {
			if (!haystack.regionMatches(true, start, text, 0, length)) {
				continue;
			}
			RectF box = null;
			for (int i = start; i < start + length; i++) {
				TextPosition letter = letters.get(i);
				if (letter == null) {
					continue;
				}
				float left = letter.getXDirAdj();
				float bottom = letter.getYDirAdj();
				RectF letterBox = new RectF(left, bottom - letter.getHeightDir(),
						left + letter.getWidthDirAdj(), bottom);
				if (box == null) {
					box = letterBox;
				} else {
					box.union(letterBox);
				}
			}
			if (box != null) {
				hits.add(box);
			}
		}
		return hits.toArray(new RectF[0]);
	}

	/** Closes the document. */
	public synchronized void onDestroy() {
		try {
			document.close();
		} catch (IOException e) {
		}
	}
}
