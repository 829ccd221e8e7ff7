/*
 * Listener for an exchange of command frames: one method receives outgoing bytes, and four others
 * signal events, three of them carrying an int value.
 */
package com.evrevel.bletriggertool.dfu;

public interface Callback_DFU {
    public void onDFUSendData(byte[] data);

    public void onDFUChange(int Value);

    public void onDFUCheckDone();

    public void onDFUSuccess(int Value);

    public void onDFUFailure(int status);
}
