/*
 * Runs as a started service that, for one book, loads the page widths stored in the database,
 * computes and saves missing ones with MuPDF on a background task, and broadcasts the list. Each
 * generate command hands its path and id to a new task, which stops the service for that start id
 * once it has broadcast.
 */
package ru.dordevia.pdfreader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.artifex.mupdfdemo.MuPDFCore;

import java.util.ArrayList;

import ru.dordevia.lifetools.task.Executor;
import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.tools.Thumbnailer;

public class PDFCoreService extends Service implements Constants {
	private String pdfPath;
	private long pdfId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other command keeps this result; only the thumbnail command returns
		// not sticky.
		int result = Service.START_STICKY_COMPATIBILITY;
		String command = intent == null ? COMMAND_UNKNOWN : intent
				.getStringExtra(EXTRA_COMMAD);
		
		if (COMMAND_GENERATE_THUMBNAILS.equals(command)) {
			this.pdfPath = intent.getStringExtra(EXTRA_PATH);
			this.pdfId= intent.getLongExtra(EXTRA_BOOK_ID,0);
			GetWidthsPagesTask task = new GetWidthsPagesTask(startId);
			Executor.execute(task);
			result = Service.START_NOT_STICKY;
		}
		return result;
	}

	private final class GetWidthsPagesTask extends
			AsyncTask<Void, Void, ArrayList<Integer>> {
		// Taken when the command arrives, so a later command cannot change them under the task.
		private final String pdfPath = PDFCoreService.this.pdfPath;
		private final long pdfId = PDFCoreService.this.pdfId;
		private final int startId;

		GetWidthsPagesTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected ArrayList<Integer> doInBackground(Void... params) {
			MuPDFCore muPdf = null;
			Context context = getApplicationContext();
			try {
				muPdf = new MuPDFCore(context, pdfPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DatabaseManager db= DatabaseManager.getInstance(context);
			ArrayList<Integer> listWidths= new ArrayList<Integer>();
			listWidths= db.getAllPageWidths(pdfId);
			if(muPdf==null){
				listWidths=null;
			}else
			if(listWidths.size()!=muPdf.countPages()){
				// compute and store widths of pages not yet in the database
				for(int page=listWidths.size(); page<muPdf.countPages(); page++){
					int w=Thumbnailer.getThumbnailWidth(muPdf, page); 
					db.addWidth((page+1),w,pdfId);
					listWidths.add(w);
				}
			}
			if (muPdf != null) {
				muPdf.onDestroy();
			}
			return listWidths;
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> result) {
			sendBroadcastActionWidths(result,
					ACTION_WIDTHS_DOWNLOADED);
			// The service stops itself after the broadcast of its last command.
			stopSelf(startId);
		}

	}

	private void sendBroadcastActionWidths(ArrayList<Integer> widths,
			String action) {
		Intent intent = new Intent(action);
		// A null list, from a PDF that failed to open, sends the intent without the widths extra.
		if (widths != null) {
			intent.putIntegerArrayListExtra(SEND_LIST_WIDTHS, widths);
		}
		sendBroadcast(intent);
	}

}
