/*
 * Refreshes the app's Branch referral link on a background worker thread, driven by intents from
 * the push and token listeners. Credits-renewal intents do nothing. Any other action first tries
 * to fetch a GCM token, using the sender ID from manifest meta-data. Then, if no link is stored in
 * the default preferences or the action is an ID renewal, it asks Branch for a short URL carrying
 * that token and stores the result asynchronously.
 */
package net.rallalor.mm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import net.rallalor.appscopemedia.R;
import net.rallalor.util.Props;
import net.rallalor.util.Trace;

public class ReferralsService extends IntentService {

    /**
     * Only ID_SERVICE_RENEWAL forces a new link; REFERRAL_SESSION_RENEWAL creates one only when
     * none is stored, and REFERRAL_CREDITS_RENEWAL is ignored.
     */
    public static final String ID_SERVICE_RENEWAL = "net.rallalor.dashcam.ID_SERVICE_RENEWAL";
    public static final String REFERRAL_CREDITS_RENEWAL = "net.rallalor.dashcam.REFERRAL_CREDITS_RENEWAL";
    public static final String REFERRAL_SESSION_RENEWAL = "net.rallalor.dashcam.REFERRAL_SESSION_RENEWAL";

    private static final String REFERRALS_BUCKET = "referral";
    private static final String TAG = "ReferralsService";

    /**
     * Link control-parameter key that carries the GCM token.
     */
    private static final String PARAM_GCM_TOKEN = "aar_gcm_token";

    public ReferralsService() {
        super("ReferralsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // credits renewal requests are ignored
        if (!REFERRAL_CREDITS_RENEWAL.equals(intent.getAction())) {

            boolean isRefreshId = ID_SERVICE_RENEWAL.equals(intent.getAction());
            String gcmToken = null;

            try  {
                /* Get GCM token first, if it has to be passed as parameter to Branch. */

                Object gcmSenderId = Props.getMeta(this, Props.META_GCM_SENDER_ID);

                if (gcmSenderId == null) {
                    Trace.e(TAG, Props.META_GCM_SENDER_ID);
                } else {

                    InstanceID instanceID = InstanceID.getInstance(this);

                    // This blocking network call runs here on the IntentService worker thread
                    // rather than the main thread.
                    gcmToken = instanceID.getToken(
                            gcmSenderId.toString(), // this line may contain sender ID or multiple sender ID's separated by commas
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                            null                  // optional parameters
                    );
                }
            } catch (Exception e) {
                // Any failure leaves gcmToken null, and the link is still generated without the
                // token parameter.
                Trace.e(TAG, "gcmToken unavailable", e); // we can do without GCM token
            }

            Branch.getInstance();

            // configure Branch links
            final SharedPreferences preferences = Props.getPreferences(this);

            // Example: on first run, with nothing stored, a link is generated; a stored link with
            // a session renewal skips this block; a stored link with an ID renewal generates a new
            // link that overwrites the old one.
            if (!preferences.contains(Props.REFERRAL_LINK) || isRefreshId) {

                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("referral_link")
                        .setTitle(getString(R.string.referral_link_title))
                        .setContentDescription(getString(R.string.referral_link_content_description))
                        .setContentImageUrl(getString(R.string.referral_link_image_url))
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                LinkProperties linkProperties = new LinkProperties()
                        .setChannel(getString(R.string.referral_link_channel))
                        .setFeature(getString(R.string.referral_link_feature));

                if (gcmToken != null) {

                    linkProperties.addControlParameter(PARAM_GCM_TOKEN, gcmToken);
                }

                // The listener runs later; only a successful result is saved, so after an error
                // with no stored link the next non-credits request tries again.
                branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {

                    @Override
                    public void onLinkCreate(String url, BranchError branchError) {
                        if (branchError == null) {
                            Trace.d(TAG, "got referral link " + url);
                            preferences.edit().putString(Props.REFERRAL_LINK, url).apply();
                        }
                    }
                });
            }

            stopSelf();
        }
    }

}
