/*
 * Callback used to refresh a view that shows one download.
 */
package com.garsavo.tubebox.dm;

public interface BaseDownloadView {
	public void updateView();
	public void updateProgress();
}
