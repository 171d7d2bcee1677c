/*
 * Paging contract: check isNext, then nextPage delivers the next page through the callback.
 */
package com.eltanex.manager;

public interface ILoadingManager {
	boolean isNext();
	void nextPage(IManagerTasksCallback cbk);
}
