package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The app evaluates this prefix followed by the quoted id and the body, so a reply is matched
     * by prefix plus JSONObject.quote(id).
     */
    static final String HTTP = "window.__melrezaHttp&&window.__melrezaHttp(";
    static final String ME = "600111222";
    Host h;
    /**
     * Set from the create reply; until then got() would swap every "-" in a request for C.
     */
    String code = "-";
    /**
     * Counts requests so ids run r1, r2 and so on and never repeat within a test.
     */
    int n;

    @Before public void up() {
        ShareServer.start();
        h = Host.start();
    }

    /** The reply the page got for request id (pool hand-offs may land after a settle). */
    static String reply(String id) throws Exception {
        // Replies may come from a pool thread, so the loop settles the host and retries up to 100
        // times, 50 ms apart, before failing.
        for (int i = 0; i < 100; i++) {
            for (String s : Host.scripts()) {
                // Cutting off the prefix and the final parenthesis, then wrapping in brackets,
                // gives an array whose second item is the body.
                if (s.startsWith(HTTP + JSONObject.quote(id))) return new JSONArray("[" + s.substring(HTTP.length(), s.length() - 1) + "]").getString(1);
            }
            Thread.sleep(50);
            Host.settle();
        }
        throw new AssertionError("no reply for " + id);
    }

    String job(String kind, String x, String y, String z) throws Exception {
        String id = "r" + ++n;
        // The three extra arguments are passed as they are, nulls included, and what they mean
        // depends on kind.
        h.call("cloudJob", id, kind, "127.0.0.1", 19876, x, y, z);
        return reply(id);
    }

    /** The request the stand-in got since the last look: method path?query phone[+key][ claim] body. */
    String got() {
        // take drains what ShareServer recorded, so only requests made since the last call are
        // seen, and only the latest of them is used.
        List<JSONObject> rs = ShareServer.take();
        if (rs.isEmpty()) return "none";
        JSONObject r = rs.get(rs.size() - 1), hs = r.optJSONObject("headers");
        String q = r.optString("query");
        // A missing X-Phone leaves two spaces, as in "POST /create  {...}"; the key value is never
        // shown, only whether X-Key was sent.
        return (r.optString("method") + " " + r.optString("path") + (q.isEmpty() ? "" : "?" + q) + " "
                + hs.optString("X-Phone") + (hs.has("X-Key") ? "+key" : "") + (hs.has("X-Claim") ? " " + hs.optString("X-Claim") : "")
                + " " + r.optString("body")).replace(code, "C");
    }

    /** A company made through the stand-in, whose member ME the page stores. */
    void member() throws Exception {
        JSONObject c = new JSONObject(job("create", "{\"phone\":\"" + ME + "\"}", null, null));
        // create answers with the company code and the member key, which setShareAuth stores for
        // ME.
        code = c.getString("code");
        h.call("setShareAuth", ME, c.getString("key"));
        // Drains the create request so the test's first got() sees only its own calls.
        ShareServer.take();
    }

    @Test public void keysAreHandedOutKeptAndChecked() throws Exception {
        JSONObject c = new JSONObject(job("create", "{\"name\":\"Ruiz\",\"phone\":\"" + ME + "\"}", null, null));
        code = c.getString("code");
        assertEquals("POST /create  {\"name\":\"Ruiz\",\"phone\":\"600111222\"}", got());
        // push sent before any auth is stored comes back with error "auth".
        assertEquals("{\"ok\":false,\"error\":\"auth\"}", job("push", code, "{}", null));
        h.call("setShareAuth", ME, c.getString("key"));
        // kept across a restart: a new bridge loads it
        h = Host.start();
        assertTrue(job("push", code, "{}", null).contains("\"member\":\"600111222\""));

        // join sends mobile only up to 20 chars, email only with its proof
        JSONObject j = new JSONObject(job("join", code, "600333444", "{\"name\":\"Eva\",\"mobile\":\"612\",\"email\":\"e@x.es\"}"));
        // join puts the phone in the body with no member headers, and drops the email because it
        // comes without mailProof.
        assertEquals("POST /join?code=C  {\"phone\":\"600333444\",\"name\":\"Eva\",\"mobile\":\"612\"}", got());
        // The key handed back for the new member is 32 characters long.
        assertEquals(32, j.getString("key").length());
        job("join", code, "600555666", "{\"mobile\":\"123456789012345678901\",\"email\":\"e@x.es\",\"mailProof\":\"p\"}");
        // A mobile of 21 characters is left out, email goes out with its proof, and a missing name
        // is sent as "".
        assertEquals("POST /join?code=C  {\"phone\":\"600555666\",\"name\":\"\",\"email\":\"e@x.es\",\"mailProof\":\"p\"}", got());

        // a member asks a claim code for a phone; the phone claims its key with it (trimmed)
        String claim = new JSONObject(job("claimcode", code, "600777888", null)).getString("claim");
        // claimcode is a member request, with the target phone in the query.
        assertEquals("POST /claimcode?code=C&phone=600777888 600111222+key {}", got());
        // An empty claim still sends the phone with no key and no claim header, and the reply is
        // error "claim".
        assertEquals("{\"ok\":false,\"error\":\"claim\"}", job("claim", code, "600777888", ""));
        assertEquals("POST /claim?code=C 600777888 {}", got());
        assertTrue(job("claim", code, "600777888", " " + claim + " ").contains("\"key\""));
        // The spaces around the claim are trimmed before it goes out in the X-Claim header.
        assertEquals("POST /claim?code=C 600777888 " + claim + " {}", got());

        // no member headers: refused
        assertEquals("{\"ok\":false,\"error\":\"auth\"}", job("mailSend", "e@x.es", "join", "es"));
        assertEquals("POST /mail/send  {\"email\":\"e@x.es\",\"purpose\":\"join\",\"lang\":\"es\"}", got());
        job("mailCheck", "e@x.es", "join", "1234");
        assertEquals("POST /mail/check  {\"email\":\"e@x.es\",\"purpose\":\"join\",\"code\":\"1234\"}", got());
        job("recover", code, "e@x.es", "p");
        assertEquals("POST /recover?code=C  {\"email\":\"e@x.es\",\"mailProof\":\"p\"}", got());
        // An unknown kind sends nothing and answers "".
        assertEquals("", job("nope", code, null, null));
        assertEquals("none", got());
    }

    @Test public void memberKindsSendTheStoredMember() throws Exception {
        member();
        // Each member kind maps to its own path and passes the body through unchanged;
        // ShareServer's reply echoes the path.
        for (String[] k : new String[][]{{"push", "/push"}, {"oinvIssue", "/oinv/issue"}, {"taxAsk", "/tax/ask"}, {"cmailSend", "/cmail/send"}}) {
            JSONObject r = new JSONObject(job(k[0], code, "{\"a\":1}", null));
            assertEquals("POST " + k[1] + "?code=C 600111222+key {\"a\":1}", got());
            assertEquals(k[1], r.getString("path"));
        }
        job("email", code, "e@x.es", "p");
        assertEquals("POST /email?code=C 600111222+key {\"email\":\"e@x.es\",\"mailProof\":\"p\"}", got());
        job("cmailList", code, "", null);
        // cmailList always asks for n=30 and leaves out before when it is empty.
        assertEquals("GET /cmail/list?code=C&n=30 600111222+key ", got());
        job("cmailList", code, "m 9", null);
        // before is form-encoded, so "m 9" goes out as m+9.
        assertEquals("GET /cmail/list?code=C&n=30&before=m+9 600111222+key ", got());
        job("cmailGet", code, "a/1", null);
        // The message id is URL-encoded, so "a/1" goes out as a%2F1.
        assertEquals("GET /cmail/get?code=C&id=a%2F1 600111222+key ", got());
        // pull names a phone: the key goes with the stored member's phone only
        job("pull", code, ME, null);
        assertEquals("GET /pull?code=C&phone=600111222 600111222+key ", got());
        // For any other phone no key is sent, and the refusal comes back as error "auth".
        assertEquals("{\"ok\":false,\"error\":\"auth\"}", job("pull", code, "600999000", null));
        assertEquals("GET /pull?code=C&phone=600999000 600999000 ", got());
    }

    @Test public void actionKindsPickPathAndMethod() throws Exception {
        member();
        // Columns are kind, action, body and the expected request; "none" means nothing is sent,
        // for example an unknown action or "list?p=2;x", while a body that fails to parse goes out
        // as {}.
        String[][] cases = {
            {"board", "list?p=2", "", "GET /board/list?code=C&p=2 600111222+key "},
            {"board", "send", "{bad", "POST /board/send?code=C 600111222+key {}"},
            {"board", "list?p=2;x", "", "none"},
            {"board", "drop", "", "none"},
            {"ws", "orders", null, "GET /ws/orders?code=C 600111222+key "},
            {"ws", "set", "{\"s\":1}", "POST /ws/set?code=C 600111222+key {\"s\":1}"},
            {"ws", "drop", null, "none"},
            {"fsl", "peek", null, "POST /fsl/peek?code=C 600111222+key {}"},
            {"fsl", "out", null, "none"},
            {"vf", "get", null, "GET /vf?code=C 600111222+key "},
            {"vf", "{\"v\":1}", null, "POST /vf?code=C 600111222+key {\"v\":1}"},
            {"poscode", "get", null, "GET /poscode?code=C 600111222+key "},
            {"poscode", "set", "{\"p\":1}", "POST /poscode?code=C 600111222+key {\"p\":1}"},
            {"poscode", "off", null, "POST /poscode?code=C 600111222+key {\"off\":true}"},
            {"poscode", "new", "{\"p\":1}", "POST /poscode?code=C 600111222+key {}"},
            {"weblogin", "list", null, "GET /weblogin/list?code=C 600111222+key "},
            {"weblogin", "approve", "{\"t\":1}", "POST /weblogin/approve?code=C 600111222+key {\"t\":1}"},
            {"weblogin", "drop", null, "none"},
        };
        for (String[] c : cases) {
            String r = job(c[0], code, c[1], c[2]);
            assertEquals(c[0] + " " + c[1], c[3], got());
            // The reply is empty exactly when no request was sent.
            assertEquals(c[0] + " " + c[1], "none".equals(c[3]), r.isEmpty());
        }
    }

    @Test public void activateIsRefused() throws Exception {
        member();
        // The request still goes out with the license in its body, and the page gets ok false with
        // error "license".
        assertEquals("{\"ok\":false,\"error\":\"license\"}", job("activate", code, "LIC-1", null));
        assertEquals("POST /activate?code=C 600111222+key {\"license\":\"LIC-1\"}", got());
    }

    @Test public void docPushedThenPulled() throws Exception {
        member();
        h.call("saveDoc", "inv 1", "application/pdf", "data:application/pdf;base64,JVBERi0xLjQK");
        // pushDoc and pullDoc take the host and port directly, 19877, and answer "ok" or "fail".
        assertEquals("ok", h.call("pushDoc", "127.0.0.1", 19877, code, "shared.pdf", "inv 1"));
        assertEquals("fail", h.call("pushDoc", "127.0.0.1", 19877, code, "x.pdf", "missing"));
        // Pulling a name nobody pushed fails, just like pushing an id with no stored doc.
        assertEquals("fail", h.call("pullDoc", "127.0.0.1", 19877, code, "other.pdf"));
        // pullDoc through cloudJob stores the pulled file under its name, so readDoc returns the
        // same data URL that was pushed.
        job("pullDoc", code, "shared.pdf", null);
        assertEquals("data:application/pdf;base64,JVBERi0xLjQK", h.call("readDoc", "shared.pdf"));
        h.call("setShareAuth", ME, "wrong");
        // After setShareAuth with a wrong key, pulling the same shared name fails.
        assertEquals("fail", h.call("pullDoc", "127.0.0.1", 19877, code, "shared.pdf"));
    }
}
