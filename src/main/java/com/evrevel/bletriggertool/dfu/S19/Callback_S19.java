/*
 * Receives the outcome of parsing an S-record file: every record, or failure.
 */
package com.evrevel.bletriggertool.dfu.S19;

public interface Callback_S19 {
    void onAnalysisSuccess(S19_Code[] data);
    void onAnalysisFailure();
}
