package ru.dordevia.pdfreader.adapter.asymmetric;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.adapter.DefaultPDFAdapter;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.FolderData;
import ru.dordevia.pdfreader.light.R;

import static org.junit.Assert.assertEquals;

/** How AsymmetricGridViewAdapter packs the browse grid's items into rows of 36 column units. */
@RunWith(RobolectricTestRunner.class)
public class AsymmetricPackingTest {

	private DefaultPDFAdapter adapter;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AsymmetricGridView grid = (AsymmetricGridView) LayoutInflater.from(activity)
				.inflate(R.layout.browse_layout, null).findViewById(R.id.grid);
		grid.setRequestedColumnCount(36);
		adapter = new DefaultPDFAdapter(activity, new SparseArray<DelegateAdapter>(), grid, new ArrayList<BrowseData>(),
				new IAsymmetricAdapterListener() {
					public void checkItemsCount() {
					}

					public void calculationStart() {
					}

					public void calculationFinished(boolean needsModify) {
					}

					public void clearKeyBoard() {
					}
				}, false);
	}

	private static BrowseData file(String name, int span) {
		return new BrowseData("/f/" + name + ".pdf", span, span);
	}

	private static FolderData folder(String name) {
		return new FolderData("/" + name, 4, 36, true);
	}

	private void append(List<BrowseData> items, int mode, int rows) throws InterruptedException {
		adapter.appendItems(new ArrayList<>(items), mode, false);
		TestSupport.idleUntil(() -> adapter.getRowCount() == rows, 5000);
	}

	private String rows() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getRowCount(); i++)
			rows.append(adapter.itemsPerRow.get(i).getRowHeight()).append(adapter.itemsPerRow.get(i).getItems()).append(' ');
		return rows.toString().trim();
	}

	@Test
	public void rowsTakeItemsBySpanAndAFullWidthItemStandsAlone() throws Exception {
		append(List.of(folder("A"), file("s1", 12), file("big", 24), file("s2", 12), file("s3", 12), folder("B"),
				file("e", 12)), AsymmetricGridViewAdapterContract.MODE_CREATE, 5);

		// the big item raises its row to 24 units, so both small ones share that row beside it
		assertEquals("4[/A] 24[/f/s1.pdf, /f/big.pdf, /f/s2.pdf] 12[/f/s3.pdf] 4[/B] 12[/f/e.pdf]", rows());
	}

	@Test
	public void appendedItemsFillTheLastRowFirstExceptWhileTheScanAdds() throws Exception {
		append(List.of(folder("A"), file("a", 12)), AsymmetricGridViewAdapterContract.MODE_CREATE, 2);

		append(List.of(file("b", 12), file("c", 12), file("d", 12)), AsymmetricGridViewAdapterContract.MODE_REMOVE_ITEMS, 3);
		assertEquals("4[/A] 12[/f/a.pdf, /f/b.pdf, /f/c.pdf] 12[/f/d.pdf]", rows());

		append(List.of(file("e", 12)), AsymmetricGridViewAdapterContract.MODE_ADD_ITEMS, 4);
		assertEquals("4[/A] 12[/f/a.pdf, /f/b.pdf, /f/c.pdf] 12[/f/d.pdf] 12[/f/e.pdf]", rows());
	}
}
