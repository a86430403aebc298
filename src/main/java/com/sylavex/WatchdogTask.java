/*
 * Polls MessageProxy.lastActivityTime; when the inactivity window has passed it takes the client's
 * lock, tests again, resets the timestamp to 0 and hands any pending response to the callback.
 * During completion a TransactionResponse first gets 111 appended to its extended result list.
 */
package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loops forever: once lastActivityTime is set and 95000 ms have passed, it delivers the pending
 * response of client (the last AllPosClient constructed) to the callback and clears it.
 */
public final class WatchdogTask implements Runnable {

public AllPosClient client;
public WatchdogTask(AllPosClient client) {
this.client = client;
}

@Override
public final void run() {
while (true) {
// Lock-free first test keeps the idle loop from locking; 0 means no activity is being timed.
if (MessageProxy.lastActivityTime != 0 && ThreadUtil.isElapsed(MessageProxy.lastActivityTime, 95000)) {
try {
AllPosClient.getLock(client).lock();

// Tested again under the lock, since another thread may change lastActivityTime between the first
// test and lock().
if (MessageProxy.lastActivityTime != 0 && ThreadUtil.isElapsed(MessageProxy.lastActivityTime, 95000)) {
// Reset before dispatch, so the next pass reads 0 and the same timeout cannot fire twice.
MessageProxy.lastActivityTime = 0;
if (AllPosClient.getPendingResponse(client) != null) {

if (AllPosClient.getPendingResponse(client) instanceof TransactionResponse && MessageProxy.isCompletion()) {
SylavexLogger.sylavexLogger.severe("WatchDog() Inactivity timeout occurred during completion");

List<Integer> lst = ((SylavexResponse) AllPosClient.getPendingResponse(client)).getExtendedResultList();
// A response without a list gets a new one so 111 can still be recorded.
if (lst == null) {
lst = new ArrayList<Integer>();
}

lst.add(111);

((TransactionResponse) AllPosClient.getPendingResponse(client)).setExtendedResultList(lst);

}
else {
SylavexLogger.sylavexLogger.severe("WatchDog() Inactivity timeout occurred");
}

AllPosClient.dispatchToCallback(client, AllPosClient.getPendingResponse(client));

AllPosClient.clearPendingResponse(client, null);
}

}
}
catch (Exception exc) {
exc.printStackTrace();
SylavexLogger.sylavexLogger.severe("WatchDog() " + exc);
// Cleared on failure too, so the next pass reads 0 and does not retry the same response.
MessageProxy.lastActivityTime = 0;
AllPosClient.clearPendingResponse(client, null);
}
finally {
AllPosClient.getLock(client).unlock();
}
}
else {
// Only the idle branch sleeps; after a timeout pass the loop re-tests at once, reads 0 and then
// sleeps.
ThreadUtil.sleep(1000);
}
}
}
}
