package com.talrivio.synchat;

import org.apache.http.HttpResponse;

/**
 * Called by HttpTask on the main thread once its request is done; the results are in its foundN
 * fields.
 */
public interface OnHttpTaskCompleted {
	void onTaskCompleted(HttpResponse response);
}
