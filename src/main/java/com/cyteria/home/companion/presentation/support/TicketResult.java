/*
 * Carries one ticket-send status code from SupportViewModel to SupportFragment, whose handler acts
 * on codes 0 to 2.
 */
package com.cyteria.home.companion.presentation.support;

public class TicketResult {

    // 0 = sending, 1 = sent, 2 = failed
    private int code;

    public TicketResult(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }

}
