package cn.norrovia.account;

import cn.norrovia.core.ULCop;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The tests' server on 127.0.0.1:18080 (cop_addr and s_sdk_common_account_addr): cop answers
 * loopTime as ACCOUNT_LOOP_TIMEOUT; each POST's form field updata is recorded, as kept ("Successful") or
 * refused (while status is not 200).
 */
public class StatisticsServer {
    /**
     * These lists are thread-safe because the server's thread adds to them while the test thread
     * reads them.
     */
    public static final List<JsonObject> kept = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> refused = new CopyOnWriteArrayList<>();
    /**
     * Both fields are volatile, so a test's change is seen by the server's thread on its next
     * request.
     */
    public static volatile int status = 200;
    public static volatile String loopTime = "1000";
    private static final MockWebServer server = new MockWebServer();

    public static void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String body = request.getBody().readUtf8();
                // Any request that is not a POST is treated as the cop fetch.
                if (!"POST".equals(request.getMethod())) {
                    return new MockResponse().setBody("{\"code\":1,\"i_sdk_account_loop_timeout\":\"" + loopTime + "\"}");
                }
                // status is read once, so every record of one request lands in the same list even
                // if the test changes it meanwhile.
                int answer = status;
                try {
                    // The body is "updata=" followed by a URL-encoded JSON array of record
                    // objects.
                    for (JsonValue record : JsonArray.readFrom(URLDecoder.decode(body.replaceFirst("^updata=", ""), "UTF-8"))) {
                        (answer == 200 ? kept : refused).add(record.asObject());
                    }
                } catch (Exception e) {
                    // A body that cannot be read gets 400. Records read before the failure stay in
                    // their list.
                    answer = 400;
                }
                // The body is "Successful" even on errors, so only the response code tells the
                // client the outcome.
                return new MockResponse().setResponseCode(answer).setBody("Successful");
            }
        });
        // The port is fixed, so only one of these servers can run at a time.
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    public static void stop() throws IOException {
        server.shutdown();
    }

    /** A full start: waits for the cop answer (so the service takes its loop time), then to the game. */
    public static GameActivity launch(AndroidHost host) {
        host.launch();
        // The cop string stays "{}" until an answer has been applied.
        host.runUntil(() -> !"{}".equals(ULCop.getCopJsonString()), 10_000);
        return host.untilGame();
    }

    /** The updata of the first record in the list with this typeid and this field, or null. */
    public static JsonArray find(List<JsonObject> records, String typeid, String field) {
        for (JsonObject record : records) {
            JsonArray updata = record.get("updata").asArray();
            if (typeid.equals(record.get("typeid").asString()) && updata.values().contains(JsonValue.valueOf(field))) {
                return updata;
            }
        }
        return null;
    }
}
