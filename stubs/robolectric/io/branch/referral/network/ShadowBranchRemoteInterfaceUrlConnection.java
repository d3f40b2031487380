/*
 * Stand-in for Branch's server, which is not to be had here (the SDK has its address built in, and
 * there is no network): a Robolectric shadow of the Branch SDK's HTTP client, installed through
 * robolectric.properties. It answers what the app's Branch calls post, as the server would:
 *
 * - v1/install and v1/open: a session, with ids that the stand-in makes; an open keeps the
 *   identity that it posts;
 * - v1/url: a short link whose path is made from the posted link data (channel, feature, data),
 *   so that the same data gives the same link and other data another;
 * - v1/close: success; any other path: an error, as a server answers an unknown path.
 */
package io.branch.referral.network;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BranchRemoteInterfaceUrlConnection.class)
public class ShadowBranchRemoteInterfaceUrlConnection {

    private static final String LINK_DOMAIN = "https://bnc.lt/";
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    @Implementation
    public BranchRemoteInterface.BranchResponse doRestfulPost(String url, JSONObject payload) {
        // The host of url is never contacted: only the part from "/v1/" picks the answer. The real
        // class posts the payload over HTTP to url.
        String path = url.substring(url.indexOf("/v1/") + 1);
        try {
            JSONObject answer = new JSONObject();
            switch (path) {
                case "v1/install":
                case "v1/open":
                    boolean install = path.equals("v1/install");
                    String identity = install ? newId() : payload.optString("identity_id", newId());
                    answer.put("session_id", newId());
                    answer.put("identity_id", identity);
                    answer.put("device_fingerprint_id", install ? newId() : payload.optString("device_fingerprint_id", newId()));
                    answer.put("link", LINK_DOMAIN + "a/" + payload.optString("branch_key") + "?identity_id=" + identity);
                    answer.put("data", new JSONObject().put("+clicked_branch_link", false).put("+is_first_session", install).toString());
                    break;
                case "v1/url":
                    String data = payload.optString("channel") + "|" + payload.optString("feature") + "|" + payload.opt("data");
                    answer.put("url", LINK_DOMAIN + Long.toString(data.hashCode() & 0xffffffffL, 36));
                    break;
                case "v1/close":
                    break;
                default:
                    return error(404, "Not found: " + path);
            }
            return new BranchRemoteInterface.BranchResponse(answer.toString(), 200);
        } catch (JSONException e) {
            return error(400, e.getMessage());
        }
    }

    private static String newId() {
        return Long.toString(nextId.incrementAndGet());
    }

    private static BranchRemoteInterface.BranchResponse error(int code, String message) {
        return new BranchRemoteInterface.BranchResponse("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}", code);
    }
}
