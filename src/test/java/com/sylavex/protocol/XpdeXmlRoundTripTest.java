package com.sylavex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sylavex.NepWebClient;
import com.sylavex.PaymentTransaction;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

/**
 * How an XPDE answer is read: unknown elements are skipped, absent lists come back as the readers
 * expect them (extended results empty, transaction data null), the print output is Base64, and a
 * written answer reads back the same (as the kept login answer does).
 */
public class XpdeXmlRoundTripTest {

    @Test
    public void responseReadRules() throws Exception {
        String ticket = Base64.getEncoder().encodeToString("TICKET 12.50 EUR".getBytes("US-ASCII"));
        XPDEResponse response = NepWebClient.deserialize("<XPDEResponse><messageHeader>"
                + "<messageType>ClosingPayment</messageType><futureField>1</futureField></messageHeader>"
                + "<responseBody><globalStatus><result>Success</result></globalStatus>"
                + "<printOutput>" + ticket + "</printOutput></responseBody></XPDEResponse>");
        PaymentTransaction closing = new PaymentTransaction();
        closing.setPrintResponseC(response);
        assertEquals("Success", closing.globalResult);
        assertEquals(Collections.emptyList(), closing.extendedResults);
        assertEquals("TICKET 12.50 EUR", closing.printOutput);
        assertNull(XpdeRequestFactory.getExtendedResultCodes(response));

        response.responseBody.globalStatus.extendedResultList.add("34");
        TransactionData data = new TransactionData();
        data.appTags = "DFE2190102"; // result tag DFE219 = 2: refused
        response.responseBody.transactionDataList = new ArrayList<TransactionData>(Arrays.asList(data));
        PaymentTransaction again = new PaymentTransaction();
        again.setPrintResponseC(NepWebClient.deserialize(NepWebClient.serialize2(response)));
        assertEquals("Refused", again.globalResult);
        assertEquals(Arrays.asList(34), again.extendedResults);
        assertEquals("TICKET 12.50 EUR", again.printOutput);
    }
}
