/*
 * Contract an exporter uses to report start, fractional progress, failure and completion.
 */
package com.zz.combine.music;

public interface ExportCallback {
	void onStart();
	void onProgress(float progress);
	void onError(Throwable t);
	void onComplete();
}
