package com.synolix.lib;

/**
 * Implemented by a view that shows the banner's page count and current page.
 */
public interface PageIndicator {

	public void setPageCount(int n);

	/**
	 * n is the list position, from 0 to count minus 1, not the pager position.
	 */
	public void setCurrentPage(int n);

}
