/*
 * Runs a document evaluation on a BackgroundTask owned by the builder. A copy of the session's
 * parameter map is passed to Iterators.run after applyRowLimit, and the result goes to the
 * callback on success. On failure the builder returns to mode 0 and the error is reported.
 */
package com.hg.doc;

import com.hg.swing.BackgroundTask;
import com.hg.swing.ErrorReporter;

import java.util.Map;

import org.dom4j.Document;

/**
 * Loads a document in the background and hands the result to the
 * supplied ResultCallback.
 */
public class BackgroundRunner {
	ResultCallback callback;
	Document2 session;
	public Exception error;
	DocBuilder owner;
	
	public BackgroundRunner(DocBuilder owner, ResultCallback callback, Document2 session) {
		this.owner = owner;
		this.callback = callback;
		this.session = session;
	}
	
	public void run() {
		BackgroundTask task = new BackgroundTask(owner) {
			private Document2 result;
			
			public void doInBackground() throws Exception {
				// session.xdata is restored in the finally block, so the evaluation leaves it as
				// it was, even on failure.
				Document saved = session.xdata;
				try {
					Map params = (Map)(session.paramMap.clone());
					owner.applyRowLimit();
					result = Iterators.run(null, session, params);
				}
				finally {
					session.xdata = saved;
				}
			}
		
			public void onSuccess() {
				callback.accept(result);
			}
			
			public void showError(Exception ex) {
				owner.selectMode(0);
				ErrorReporter.report(owner, ex);
			}
		};
		task.start();
	}
}
