/*
 * Runs DatabaseManager against files made in a TemporaryFolder and added either the way the scan
 * adds them (scanned, through addFile) or the way opening adds them (checkFileAndAddIfNotExist).
 * shown flattens each result into strings, so every expected list fixes grouping, order and column
 * spans at once. Tools.columns and Tools.fileColumns are static and feed the spans, so setUp sets
 * them again before every test.
 */
package ru.dordevia.pdfreader.tools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.data.BrowseData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's database: folder groups, search, the recent group and each file's page. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseManager db;
	private String root;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		root = tmp.getRoot().getPath();
		// the portrait grid, as BrowseFragment sets it
		Tools.columns = 36;
		Tools.fileColumns = 12;
	}

	/** Creates the file, as the scan finds it, and records it with the scan's call. */
	private String scanned(String relative) throws Exception {
		File file = new File(root, relative);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The parent path given here is the folder whose header the file is listed under.
		db.addFile(new BrowseData(file.getPath(), file.getParent()));
		return file.getPath();
	}

	/** Each entry as its path, a folder header in brackets, a file with its column span. */
	private static List<String> shown(List<BrowseData> items) {
		List<String> result = new ArrayList<String>();
		for (BrowseData item : items)
			result.add(item.getType() == 1 ? "[" + item.getPath() + "]"
					: new File(item.getPath()).getName() + " " + item.getColumnSpan());
		return result;
	}

	private List<String> files() {
		List<String> result = new ArrayList<String>();
		for (BrowseData item : db.getFiles())
			result.add(new File(item.getPath()).getName());
		return result;
	}

	@Test
	public void allFilesGroupedByFolderWithVanishedFilesDropped() throws Exception {
		String x = scanned("a/x.pdf");
		String y = scanned("a/y.pdf");
		String z = scanned("b/z.pdf");
		// changeState puts y in the recent group, where it spans 24, twice fileColumns, while it
		// still appears under its own folder too.
		db.changeState(y);
		new File(z).delete();
		String a = root + "/a", b = root + "/b";

		assertEquals(List.of("[Recent documents]", "y.pdf 24", "[" + a + "]", "x.pdf 12", "y.pdf 12", "[" + b + "]",
				"z.pdf 12"), shown(db.getAllFiles(1, false)));
		// With true the deleted z and its folder header drop out, and afterwards getFiles no
		// longer returns z either.
		assertEquals(List.of("[Recent documents]", "y.pdf 24", "[" + a + "]", "x.pdf 12", "y.pdf 12"),
				shown(db.getAllFiles(1, true)));
		assertEquals(List.of("x.pdf", "y.pdf"), files());

		new File(x).delete();
		new File(y).delete();
		// With no file left on disk, even the Recent documents header is gone.
		assertTrue(db.getAllFiles(1, true).isEmpty());
	}

	@Test
	public void searchMatchesNamesOnlyAndGroupsThemUnderFolders() throws Exception {
		scanned("a/War and Peace.pdf");
		scanned("a/Anna.pdf");
		scanned("war/Cold war.pdf");
		scanned("war/notes.pdf");
		String a = root + "/a", war = root + "/war";

		// Case is ignored and only file names count: notes.pdf under the folder war is not found,
		// and pdf matches no extension.
		assertEquals(List.of("[" + a + "]", "War and Peace.pdf 12", "[" + war + "]", "Cold war.pdf 12"),
				shown(db.search("WAR")));
		assertTrue(db.search("pdf").isEmpty());

		// rows come by State: a, b, then a again
		db.checkFileAndAddIfNotExist(root + "/c/Война_и_мир.pdf");
		db.checkFileAndAddIfNotExist(root + "/d/Мир.pdf");
		db.checkFileAndAddIfNotExist(root + "/c/Мирный.pdf");
		String c = root + "/c", d = root + "/d";
		// By State the rows are Мирный (c), Мир (d), Война_и_мир (c); grouping keeps each folder
		// at its first place, so c comes first with both of its files, then d.
		assertEquals(List.of("[" + c + "]", "Мирный.pdf 12", "Война_и_мир.pdf 12", "[" + d + "]", "Мир.pdf 12"),
				shown(db.searchRus("МИР")));
		// A space in the query matches the underscore in Война_и_мир, and Мир.pdf has no и before
		// its мир.
		assertEquals(List.of("[" + c + "]", "Война_и_мир.pdf 12"), shown(db.searchRus("и мир")));
	}

	@Test
	public void recentDocumentsLayoutsForPortraitAndLandscape() throws Exception {
		for (int i = 1; i <= 2; i++)
			db.checkFileAndAddIfNotExist(root + "/r/" + i + ".pdf");
		// Spans are multiples of fileColumns: 24 = 2 × 12 in portrait, and 30 = 3 × 10 in
		// landscape with 60 columns.
		assertEquals(List.of("[Recent documents]", "2.pdf 24", "1.pdf 24"), shown(db.getRecentDoc(1)));
		Tools.columns = 60;
		Tools.fileColumns = 10;
		assertEquals(List.of("[Recent documents]", "2.pdf 30", "1.pdf 30"), shown(db.getRecentDoc(2)));

		for (int i = 3; i <= 5; i++)
			db.checkFileAndAddIfNotExist(root + "/r/" + i + ".pdf");
		assertEquals(List.of("[Recent documents]", "5.pdf 20", "4.pdf 20", "3.pdf 20", "2.pdf 10", "1.pdf 10"),
				shown(db.getRecentDoc(2)));
		Tools.columns = 36;
		Tools.fileColumns = 12;
		// In portrait the order becomes 5, 3, 2, 4, 1: the spans 24 + 12 and 12 + 24 each add up
		// to the 36 columns, leaving 1 alone at 12.
		assertEquals(List.of("[Recent documents]", "5.pdf 24", "3.pdf 12", "2.pdf 12", "4.pdf 24", "1.pdf 12"),
				shown(db.getRecentDoc(1)));

		for (int i = 6; i <= 12; i++)
			db.checkFileAndAddIfNotExist(root + "/r/" + i + ".pdf");
		// Twelve recent files give 10 entries, header included, in either orientation.
		assertEquals(10, db.getRecentDoc(1).size());
		assertEquals(10, db.getRecentDoc(2).size());
	}

	@Test
	public void stateAndPageBookkeeping() throws Exception {
		String one = scanned("s/one.pdf");
		String two = scanned("s/two.pdf");
		// Being scanned alone does not make a file recent.
		assertTrue(db.getRecentDoc(1).isEmpty());

		long id = db.checkFileAndAddIfNotExist(one);
		// A path that is already stored keeps its id and gets no second row.
		assertEquals(id, db.checkFileAndAddIfNotExist(one));
		assertEquals(List.of("one.pdf", "two.pdf"), files());
		db.changeState(db.getAllFiles(1, true).get(2)); // two, as the grid shows it under its folder
		db.changeState(one);
		assertEquals(List.of("[Recent documents]", "one.pdf 24", "two.pdf 24"), shown(db.getRecentDoc(1)));

		// The page defaults to 0, also for a path with no row at all.
		assertEquals(0, db.getPage(one));
		db.changePage(one, 7);
		assertEquals(7, db.getPage(one));
		assertEquals(0, db.getPage(root + "/s/unknown.pdf"));

		new File(two).delete();
		db.changePage(two, 3);
		// A page set on the deleted two does not keep it in getFiles.
		assertEquals(List.of("one.pdf"), files());

		db.addWidth(1, 100, id);
		db.addWidth(2, 120, id);
		db.addWidth(1, 50, id + 1);
		// Only the rows of this id come back; the width stored for id + 1 is left out.
		assertEquals(List.of(100, 120), db.getAllPageWidths(id));

		db.deleteFile(one);
		assertTrue(files().isEmpty());
	}
}
