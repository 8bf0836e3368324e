/*
 * Checks how DefaultPDFAdapter packs browse entries into grid rows that are 36 column units wide.
 * Each test builds the adapter over a real AsymmetricGridView inflated from browse_layout, with
 * one delegate under view type 0 that makes bare views carrying no-op holders. Items are appended
 * with a mode, and then the test waits through TestSupport.idleUntil for the expected row count or
 * callback count, because the rows are not ready as soon as the call returns. rows() renders the
 * whole layout as one string, so a single assertion checks every row's height and members.
 */
package ru.dordevia.pdfreader.adapter.asymmetric;

import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;
import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.adapter.DefaultPDFAdapter;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.FolderData;
import ru.dordevia.pdfreader.light.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How AsymmetricGridViewAdapter packs the browse grid's items into rows of 36 column units. */
@RunWith(RobolectricTestRunner.class)
public class AsymmetricPackingTest {

	private DefaultPDFAdapter adapter;
	private AsymmetricGridView grid;
	/**
	 * Counts calculationFinished callbacks, one per packing pass;
	 * setItemsPacksTheListAndAnEmptyResultStillReportsTheEnd waits for it to reach 1 and then 2.
	 */
	private int finished;

	/** File cells as plain views, each with the holder that the adapter binds. */
	private final DelegateAdapter<BrowseData> cells = new DelegateAdapter<BrowseData>() {
		public View getView(Context context, int position, View convertView, ViewGroup parent) {
			return null;
		}

		public View getViewWithHolder(Context context, int position) {
			View view = new View(context);
			view.setTag(getHolderInstance(view));
			return view;
		}

		public MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> getHolderInstance(View view) {
			return new MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>() {
				public void bindView(BrowseData item) {
				}

				public void simpleBindView(BrowseData item) {
				}

				public void open() {
				}

				public void select() {
				}
			};
		}
	};

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		grid = (AsymmetricGridView) LayoutInflater.from(activity)
				.inflate(R.layout.browse_layout, null).findViewById(R.id.grid);
		// Spans are measured against this count, so a 12-span file takes a third of a row and a
		// 36-span entry takes the whole row.
		grid.setRequestedColumnCount(36);
		SparseArray<DelegateAdapter> delegates = new SparseArray<DelegateAdapter>();
		delegates.put(0, cells);
		// Starts with an empty list, so the rows come only from what each test appends.
		adapter = new DefaultPDFAdapter(activity, delegates, grid, new ArrayList<BrowseData>(),
				new IAsymmetricAdapterListener() {
					public void checkItemsCount() {
					}

					public void calculationStart() {
					}

					public void calculationFinished(boolean needsModify) {
						finished++;
					}

					public void clearKeyBoard() {
					}
				}, false);
	}

	/**
	 * The path is /f/<name>.pdf, which is how rows() prints the file.
	 */
	private static BrowseData file(String name, int span) {
		return new BrowseData("/f/" + name + ".pdf", span, span);
	}

	private static FolderData folder(String name) {
		// As the expected strings show, a header makes a row of height 4 that it holds alone.
		return new FolderData("/" + name, 4, 36, true);
	}

	/**
	 * Passes a mutable copy because List.of lists are immutable; the wait fails after 5000 ms if
	 * the row count never reaches rows.
	 */
	private void append(List<BrowseData> items, int mode, int rows) throws InterruptedException {
		adapter.appendItems(new ArrayList<>(items), mode, false);
		TestSupport.idleUntil(() -> adapter.getRowCount() == rows, 5000);
	}

	/**
	 * Prints each row as its height followed by its items, for example "4[/A] 12[/f/a.pdf]". trim
	 * drops the trailing space, and an adapter with no rows gives "".
	 */
	private String rows() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getRowCount(); i++)
			rows.append(adapter.itemsPerRow.get(i).getRowHeight()).append(adapter.itemsPerRow.get(i).getItems()).append(' ');
		return rows.toString().trim();
	}

	@Test
	public void rowsTakeItemsBySpanAndAFullWidthItemStandsAlone() throws Exception {
		// Trace: A fills row 0 at height 4. s1 (12) opens row 1, big (24) raises that row to 24,
		// and s2 (12) still fits beside them. s3 starts row 2, B takes row 3 alone, and e ends up
		// in row 4, which makes five rows.
		append(List.of(folder("A"), file("s1", 12), file("big", 24), file("s2", 12), file("s3", 12), folder("B"),
				file("e", 12)), AsymmetricGridViewAdapterContract.MODE_CREATE, 5);

		// the big item raises its row to 24 units, so both small ones share that row beside it
		assertEquals("4[/A] 24[/f/s1.pdf, /f/big.pdf, /f/s2.pdf] 12[/f/s3.pdf] 4[/B] 12[/f/e.pdf]", rows());
	}

	@Test
	public void aRowDrawsEachItemItHoldsUnderAViewTypeInRange() throws Exception {
		// Packs into four rows: A, then s with big, then B, then big2 followed by the eight 6-span
		// files.
		List<BrowseData> items = new ArrayList<>(List.of(folder("A"), file("s", 12), file("big", 24), folder("B"), file("big2", 24)));
		for (int i = 0; i < 8; i++)
			items.add(file("t" + i, 6));
		append(items, AsymmetricGridViewAdapterContract.MODE_CREATE, 4);

		// the tall item that no longer fits beside the small one goes on in the next column
		ViewGroup row = (ViewGroup) adapter.getView(1, null, grid);
		// Row 1's view holds two children, one for each column that its items fill.
		assertEquals(2, row.getChildCount());
		// Row 3 holds big2 and all eight t files, which is 9 items.
		assertEquals(9, adapter.itemsPerRow.get(3).getItems().size());
		// An Android list adapter must report every view type below getViewTypeCount, so row 3's
		// mixed content must still map into that range.
		assertTrue(adapter.getItemViewType(3) < adapter.getViewTypeCount());
	}

	@Test
	public void setItemsPacksTheListAndAnEmptyResultStillReportsTheEnd() throws Exception {
		// setItems replaces the list and packs it; the test waits for the first finished callback.
		adapter.setItems(new ArrayList<>(List.of(folder("A"), file("a", 12))));
		TestSupport.idleUntil(() -> finished == 1, 5000);
		assertEquals("4[/A] 12[/f/a.pdf]", rows());

		// The third argument true clears the existing rows, as the last test also shows. Appending
		// nothing must still fire calculationFinished and leave no rows.
		adapter.appendItems(new ArrayList<BrowseData>(), AsymmetricGridViewAdapterContract.MODE_CREATE, true);
		TestSupport.idleUntil(() -> finished == 2, 5000);
		assertEquals("", rows());
	}

	@Test
	public void entriesFromACursorKeepTheirSpansAndMatchByPath() {
		// The cursor's path column becomes the folder's path, which equals(String) then compares
		// against.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "path", "dir" });
		cursor.addRow(new Object[] { 1, "/d/e", "/d" });
		cursor.moveToFirst();
		FolderData folder = new FolderData(cursor, 4, 36);
		assertEquals(4, folder.getRowSpan());
		assertTrue(folder.equals("/d/e"));

		BrowseData bare = new BrowseData("/d/a.pdf", 0, 0), inFolder = new BrowseData("/d/a.pdf", "/d");
		// Whatever equals answers for a bare entry and one in a folder, a HashSet must agree with
		// it, so hashCode has to stay consistent with equals.
		assertEquals(bare.equals(inFolder), new HashSet<>(List.of(inFolder)).contains(bare));
	}

	@Test
	public void appendedItemsFillTheLastRowFirstExceptWhileTheScanAddsOrTheRowsAreCleared() throws Exception {
		// Starts from two rows: the header A, then a with 12 units.
		append(List.of(folder("A"), file("a", 12)), AsymmetricGridViewAdapterContract.MODE_CREATE, 2);

		// In MODE_REMOVE_ITEMS the new items first fill a's row: b and c bring it to 36 units, and
		// d opens a third row.
		append(List.of(file("b", 12), file("c", 12), file("d", 12)), AsymmetricGridViewAdapterContract.MODE_REMOVE_ITEMS, 3);
		assertEquals("4[/A] 12[/f/a.pdf, /f/b.pdf, /f/c.pdf] 12[/f/d.pdf]", rows());

		// In MODE_ADD_ITEMS e starts a new row even though d's row has room for it.
		append(List.of(file("e", 12)), AsymmetricGridViewAdapterContract.MODE_ADD_ITEMS, 4);
		assertEquals("4[/A] 12[/f/a.pdf, /f/b.pdf, /f/c.pdf] 12[/f/d.pdf] 12[/f/e.pdf]", rows());

		// With clearing set, the earlier rows are dropped and only f's row remains.
		adapter.appendItems(new ArrayList<>(List.of(file("f", 12))), AsymmetricGridViewAdapterContract.MODE_REMOVE_ITEMS, true);
		TestSupport.idleUntil(() -> adapter.getRowCount() == 1, 5000);
		assertEquals("12[/f/f.pdf]", rows());
	}
}
