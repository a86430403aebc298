package com.sylavex.standalone;

import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host side of StandAloneClient in the tests: answers the UI requests the client posts from a script
 * (by a piece of the request's text) and collects what the client reports back.
 * A reply whose item is not offered counts as no answer. Unscripted: MESSAGE gets "", QUESTION its first button, KEYS_ENTRY and MENU null (the code's timeout).
 */
final class TestUi implements UIExtendedCallback {
    final List<UIRequest> posted = Collections.synchronizedList(new ArrayList<UIRequest>());
    private final Map<String, LinkedList<String>> script = new LinkedHashMap<String, LinkedList<String>>();
    private final BlockingQueue<Object> ended = new LinkedBlockingQueue<Object>();

    /** Requests whose text contains {@code text} get these replies in turn; the last one repeats. */
    synchronized TestUi on(String text, String... replies) {
        script.put(text, new LinkedList<String>(Arrays.asList(replies)));
        return this;
    }

    @Override
    public synchronized String postUIRequest(UIRequest request) {
        posted.add(request);
        String message = request.getMessage() == null ? "" : request.getMessage();
        for (Map.Entry<String, LinkedList<String>> e : script.entrySet()) {
            if (message.contains(e.getKey())) {
                LinkedList<String> replies = e.getValue();
                String reply = replies.size() > 1 ? replies.poll() : replies.peek();
                // like a real host, only an offered button or menu item can be chosen
                return request.getLabelList() == null || Arrays.asList(request.getLabelList()).contains(reply.split(";")[0]) ? reply : null;
            }
        }
        if (request.getActionType() == ActionType.MESSAGE) return "";
        if (request.getActionType() == ActionType.QUESTION && request.getLabelList() != null) return request.getLabelList()[0];
        return null;
    }

    /** How many posted requests have text containing {@code text}. */
    int count(String text) {
        int n = 0;
        synchronized (posted) {
            for (UIRequest r : posted) if (r.getMessage() != null && r.getMessage().contains(text)) n++;
        }
        return n;
    }

    /** The next thing the client reported, which must be of the given type. */
    @SuppressWarnings("unchecked")
    <T> T next(Class<T> type) throws InterruptedException {
        Object o = ended.poll(60, TimeUnit.SECONDS);
        assertTrue("expected a " + type.getSimpleName() + ", got " + o, type.isInstance(o));
        return (T) o;
    }

    @Override public void loginEnded(LoginResponse r) { ended.add(r); }
    @Override public void transactionEnded(TransactionResponse r) { ended.add(r); }
    @Override public void getTerminalInformationEnded(TerminalInformation r) { ended.add(r); }
    @Override public void fetchLocalTransactionListEnded(int count) { ended.add(count); }
    @Override public void getTransactionEnded(GetDataResponse r) { ended.add(r); }
    @Override public void getTransactionListEnded(GetDataResponse r) { ended.add(r); }
    @Override public void getReconciliationEnded(GetDataResponse r) { ended.add(r); }
    @Override public void getReconciliationListEnded(GetDataResponse r) { ended.add(r); }
    @Override public void sendNotificationEnded(SylavexResponse r) { ended.add(r); }
}
