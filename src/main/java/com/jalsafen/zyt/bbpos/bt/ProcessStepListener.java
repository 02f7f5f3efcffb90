/*
 * Callback carrying only an error code for one processing step.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface ProcessStepListener {
	void onStep(int error);
}
