package titanium;


import com.sylavex.mpos.lib.SylavexModule;
import com.sylavex.mposapp.jdc.MposJdcActivity;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.nepweb.NepWebServer;

/**
 * Plays Titanium's part (starts the jdc app's root activity, creates the Sylavex module, hands it the JS
 * calls) and the app JS's part (init, start, login, a debit, the transaction list), against the NepWeb
 * stand-in started in-process. Prints every event the module fires; answers each postUIRequest: a progress
 * MESSAGE with "", any other request with the next of the answers given as -Danswers="a|b|..."
 * (a KEYS_ENTRY answer reads "VALIDER;text", a MENU answer is the chosen label, a QUESTION answer the button).
 * Run: mvn -q -B test -Dtest=TitaniumHostExample -Dsurefire.failIfNoSpecifiedTests=false \
 *      -Danswers="Scan code QR|VALIDER;2876543210987654"
 */
@RunWith(RobolectricTestRunner.class)
public class TitaniumHostExample {
    private final LinkedList<String> answers = new LinkedList<String>();
    private final BlockingQueue<Object[]> ended = new LinkedBlockingQueue<Object[]>();

    @Test
    public void run() throws Exception {
        for (String answer : System.getProperty("answers", "").split("\\|")) {
            if (!answer.isEmpty()) answers.add(answer);
        }
        NepWebServer server = new NepWebServer();
        server.start();
        System.out.println("NepWeb stand-in at " + server.url());

        // Titanium: the app starts its root activity, then creates the module
        MposJdcActivity root = Robolectric.buildActivity(MposJdcActivity.class).setup().get();
        final SylavexModule sylavex = new SylavexModule();
        sylavex.setEventListener((source, event, data) -> {
            System.out.println("event " + event + " " + show(data));
            if (event.equals("postUIRequest")) {
                String answer = answer((KrollDict) data);
                System.out.println("  answer " + (answer == null ? "(none left)" : '"' + answer + '"'));
                try {
                    sylavex.postUIRequestResult(answer);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                ended.add(new Object[]{event, data});
            }
        });

        // the app's JS
        try {
            sylavex.init(SylavexModule.UICALLBACKTYPE_EXTENDED, false);
            sylavex.start();
            System.out.println("Sylavex.version = " + sylavex.getVersion());
            Object[] urls = {server.url()};
            sylavex.login(js("username", "caissier1", "password", "Caisse#1", "nepWebUrlList", urls,
                    "loadBalancingAlgorithm", SylavexModule.LOADBALANCING_FIRST_ALIVE, "supplierName", "example"));
            String token = ((KrollDict) ((KrollDict) await("loginEnded")).get("response")).getString("token");
            sylavex.startTransaction(js("type", SylavexModule.TRANSACTIONTYPE_DEBIT, "amount", 1250,
                    "currency", js("alphaCode", "EUR", "fraction", 2, "numericalCode", 978)[0],
                    "forceCall", false, "merchantTransactionId", "EX1"));
            await("transactionEnded");
            sylavex.getTransactionList(js("username", "caissier1", "permanentToken", token, "nepWebUrlList", urls,
                    "loadBalancingAlgorithm", SylavexModule.LOADBALANCING_FIRST_ALIVE,
                    "viewName", SylavexModule.VIEWNAME_Transaction_View, "requestFilter",
                    js("periodCount", 1, "timePeriod", SylavexModule.TIMEPERIOD_DAY, "page", 1, "perPage", 10)[0]));
            await("getTransactionListEnded");
        } finally {
            server.stop();
        }
    }

    private String answer(KrollDict request) {
        if (request.getInt("actionType") == SylavexModule.ACTIONTYPE_MESSAGE) return "";
        return answers.poll();
    }

    /** Waits (at most 60 s) for the event, as JS waits for its listener to be called; returns its data. */
    private Object await(String event) throws InterruptedException {
        for (Object[] e; (e = ended.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(event)) return e[1];
        }
        throw new IllegalStateException("no " + event + " within 60 s");
    }

    /** A JS object as Titanium hands it over: the arguments array holding one Map. */
    private static Object[] js(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return new Object[]{map};
    }

    /** Renders an event's data as JS would see it (arrays spelled out). */
    private String show(Object value) {
        if (value instanceof Map) {
            List<String> items = new ArrayList<String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) items.add(e.getKey() + "=" + show(e.getValue()));
            return "{" + String.join(", ", items) + "}";
        }
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(show(Array.get(value, i)));
            return Arrays.toString(items.toArray());
        }
        return value instanceof String && ((String) value).contains("\n") ? "\"" + ((String) value).replace("\n", "\\n") + "\"" : String.valueOf(value);
    }
}
