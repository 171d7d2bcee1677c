/*
 * Receives either a loaded list of tasks or an LPResponse describing the failure.
 */
package com.eltanex.manager;

import com.eltanex.data.LPResponse;

import java.util.List;

public interface IManagerTasksCallback {
	int onFinish(List tasks);
	void onException(LPResponse error);
}
