/*
 * Seeds the first profile with a phone verification required since a past timestamp, logs in, and
 * waits for the details stack to show a page other than the profile tab. That page must carry the
 * skippable email validation route. The test then checks that the auth prefs stored a prompt time,
 * so the prompt was recorded as well as shown.
 */
package app.verification;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthPrefs;
import app.media.DetailsFragmentStack;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;

/** A phone verification the server asks for since long ago opens the verify page. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @Test
    public void aLongPendingVerificationOpensTheSkippableVerifyPage() throws Exception {
        Servers.backend(seed -> seed.getAsJsonArray("profiles").get(0).getAsJsonObject()
                .addProperty("phone_verification_required", "2023-01-10T09:00:00+0000"));
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();

        // A one-element array lets the polling lambda keep the fragment it found, since a captured
        // local must be effectively final.
        Fragment[] page = new Fragment[1];
        // Requiring an added fragment whose tag is not the profile's keeps the main screen's own
        // first tab from passing the wait.
        Page.waitFor(() -> (page[0] = DetailsFragmentStack.getCurrentFragment()) != null && page[0].isAdded()
                && !MainActivity.PROFILE_FRAGMENT.equals(page[0].getTag()));
        // the details page names its config (DetailsPageConfig) in its description
        Page.waitFor(() -> page[0].toString().contains("url: #/login/validate/email;skippable=true"));
        // Any value above zero means a prompt time was written during this session.
        assertTrue(AuthPrefs.getLastPromptTime(RuntimeEnvironment.getApplication()) > 0);
    }
}
