/*
 * Callback that receives a single BlankCount result.
 */
package com.sytetor.snapcheats.wordchums;

import fenravik.BlankCount;

public interface ResultListener {
	void onResult(BlankCount result);
}
