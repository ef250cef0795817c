/*
 * Replacement for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2): the answer of one pick, with the
 * result code of the started activity and the picked data (null when nothing was picked).
 */
package com.miguelbcr.ui.rx_paparazzo2.entities;

public class Response<T, D> {
    private final T targetUI;
    private final D data;
    private final int resultCode;

    public Response(T targetUI, D data, int resultCode) {
        this.targetUI = targetUI;
        this.data = data;
        this.resultCode = resultCode;
    }

    public T targetUI() {
        return targetUI;
    }

    public D data() {
        return data;
    }

    public int resultCode() {
        return resultCode;
    }
}
