package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

/**
 * What a client reports to the application. postUIRequest blocks until the user answers and
 * returns the answer.
 */
public interface UICallback {

    String postUIRequest(UIRequest uiRequest);

    void loginEnded(LoginResponse loginResponse);

    void transactionEnded(TransactionResponse transactionResponse);

    void getTerminalInformationEnded(TerminalInformation terminalInformation);

    void fetchLocalTransactionListEnded(int localTransactionsCount);
}
