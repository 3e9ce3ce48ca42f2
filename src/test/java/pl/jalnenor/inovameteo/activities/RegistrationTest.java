/*
 * Drives registration and login through the MainActivity tab host and UpdateData. UI tests type
 * into the registration tab with fill, answer the accept dialog, and then read toasts, the current
 * tab, the shown dialogs and the SharedPreferences file UpdateData.USER_DATA. Other tests call
 * UpdateData.register and authentication directly. storedHash connects the two kinds of test,
 * because it reads the hash element out of the XML that a successful registration saves under
 * "uzytkownik". After each click the tests call idle() before asserting anything.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.XmlUtils;

@SuppressWarnings("deprecation")
public class RegistrationTest extends AppTest {

    /**
     * Sets all five inputs on every call, including unticking boxes, so values from an earlier
     * call in the same test never carry over. It then presses btnLogin, which runs the field
     * checks and opens the accept dialog once they all pass.
     */
    private static void fill(RegistrationActivity reg, String email, String postalCode, boolean agricultural,
            boolean orchard, String acreage) {
        ((EditText) reg.findViewById(R.id.etEmail)).setText(email);
        ((EditText) reg.findViewById(R.id.etPostalcode)).setText(postalCode);
        ((CheckBox) reg.findViewById(R.id.cbCultAgri)).setChecked(agricultural);
        ((CheckBox) reg.findViewById(R.id.cbCultOrchard)).setChecked(orchard);
        ((EditText) reg.findViewById(R.id.etAcreage)).setText(acreage);
        reg.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    /**
     * The registration screen is whichever activity the host's LocalActivityManager has current.
     * The cast therefore only holds while tab 0 is showing.
     */
    private static RegistrationActivity registrationTab(MainActivity main) {
        return (RegistrationActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Looks through every dialog recorded as shown, not only the latest one. A dialog matches only
     * if it is an AlertDialog still on screen whose message equals the remember2activate string.
     */
    private static boolean reminderShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && RuntimeEnvironment.getApplication()
                    .getString(R.string.remember2activate).equals(shadowOf((AlertDialog) dialog).getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static String storedHash() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(UpdateData.USER_DATA, 0);
        // A missing preference defaults to "", and after a refused registration the test expects
        // "" back from here.
        return XmlUtils.getValue(XmlUtils.XmlFromString(prefs.getString("uzytkownik", "")), "hash");
    }

    @Test
    public void newUserRegistersAndSeesTheWeather() throws Exception {
        MainActivity main = start();
        fill(registrationTab(main), newEmail(), "60-001", true, false, "12");
        // The login click opened this accept dialog. Its Accept button starts the actual
        // registration.
        Dialog accept = ShadowDialog.getLatestDialog();
        accept.findViewById(R.id.dialogBtnAccept).performClick();
        idle();

        assertFalse(accept.isShowing());
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertTrue(main.getTabHost().getTabWidget().isEnabled());
        assertEquals("Poznań", UpdateData.getInstance(main).getCity());
        assertTrue("an inactive account is reminded", reminderShown());
        assertEquals(32, storedHash().length());
    }

    @Test
    public void returningUserSeesTheWeatherAndIsRemindedWhileInactive() throws Exception {
        // Stores a registered user for 00-001 before start(), so the host opens straight on tab 1
        // without the form.
        registered("00-001");
        MainActivity main = start();
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals("00-001", UpdateData.getInstance(main).getPostalCode());
        assertEquals(3, UpdateData.getInstance(main).getWeatherDetails().size());
        assertTrue(reminderShown());
    }

    @Test
    public void rulesShowTheTermsTabWhoseBackReturns() throws Exception {
        MainActivity main = start();
        fill(registrationTab(main), newEmail(), "60-001", true, true, "3");
        Dialog accept = ShadowDialog.getLatestDialog();
        accept.findViewById(R.id.dialogBtnSeeRules).performClick();
        idle();
        assertFalse(accept.isShowing());
        // Tab 6 is a WebViewActivity that loaded the dialog_url string. Pressing back there
        // returns the host to tab 0.
        assertEquals(6, main.getTabHost().getCurrentTab());
        WebViewActivity terms = (WebViewActivity) main.getLocalActivityManager().getCurrentActivity();
        assertEquals(main.getString(R.string.dialog_url),
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        terms.onBackPressed();
        idle();
        assertEquals(0, main.getTabHost().getCurrentTab());
    }

    @Test
    public void fieldsAreCheckedInOrderEachWithItsToast() throws Exception {
        MainActivity main = start();
        RegistrationActivity reg = registrationTab(main);
        // The email is checked first. With a bad address only the wrong_email toast appears, and
        // the postal code keeps its typed "12345" because reformatting is never reached.
        fill(reg, "Zly adres", "12345", false, false, "");
        assertEquals(main.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        assertEquals("nothing later is checked", "12345",
                ((EditText) reg.findViewById(R.id.etPostalcode)).getText().toString());
        // Mixed-case addresses pass, so the toast comes from the four-digit postal code.
        fill(reg, "Jan.Kowalski@Example.pl", "1234", false, false, "");
        assertEquals("capitals pass", main.getString(R.string.wrongPostalcode), ShadowToast.getTextOfLatestToast());
        fill(reg, "jan@example.pl", "12345", false, false, "");
        assertEquals(main.getString(R.string.choose_cultivation), ShadowToast.getTextOfLatestToast());
        // Once the email and code pass, "12345" is rewritten in the field as "12-345". The check
        // then fails because no cultivation box is ticked.
        assertEquals("12-345", ((EditText) reg.findViewById(R.id.etPostalcode)).getText().toString());
        // With a box ticked, acreage "0", "2.5" and "" are each refused with enter_acreage. The
        // acreage is the assertion message, so a failure names its input.
        for (String acreage : new String[] {"0", "2.5", ""}) {
            fill(reg, "jan@example.pl", "12-345", true, false, acreage);
            assertEquals(acreage, main.getString(R.string.enter_acreage), ShadowToast.getTextOfLatestToast());
        }
        // No failed attempt opened a dialog. The first valid set, with acreage "4", does, and its
        // Back button closes it.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        fill(reg, "jan@example.pl", "12-345", true, false, "4");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnBack).performClick();
        assertFalse("back closes the accept dialog", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cultivationIsOneTwoOrThreeForTheCheckedBoxes() throws Exception {
        RegistrationActivity reg = registrationTab(start());
        boolean[][] boxes = {{true, false}, {false, true}, {true, true}};
        for (int i = 0; i < boxes.length; i++) {
            fill(reg, "jan@example.pl", "60-001", boxes[i][0], boxes[i][1], "5");
            // Reads the private cultivation string by reflection. Agricultural alone gives "1",
            // orchard alone "2" and both "3", which is i + 1 for rows 0, 1 and 2.
            assertEquals(String.valueOf(i + 1), ReflectionHelpers.getField(reg, "cultivation"));
        }
    }

    @Test
    public void refusedRegistrationToastsTheReasonAndStays() throws Exception {
        MainActivity main = start();
        fill(registrationTab(main), newEmail(), "99-999", true, false, "5");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnAccept).performClick();
        idle();
        // The toast is reg_error, a space, and the reason for refusing 99-999. The host stays on
        // tab 0 and no hash is stored.
        assertEquals(main.getString(R.string.reg_error) + " Nieznany kod pocztowy 99-999",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertEquals("", storedHash());
    }

    @Test
    public void registerStoresTheUserWithItsPlaceOnlyOnSuccess() {
        UpdateData data = UpdateData.getInstance(RuntimeEnvironment.getApplication());
        String email = newEmail();
        // A successful register saves the postal code and the place's coordinates as strings; for
        // example, 20-001 gives "51.2465" and "22.5684".
        assertTrue(data.register(email, "20-001", "2", "8"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(UpdateData.USER_DATA, 0);
        assertEquals("20-001", prefs.getString("kod_pocztowy", ""));
        assertEquals("51.2465", prefs.getString("latitude", ""));
        assertEquals("22.5684", prefs.getString("longitude", ""));
        assertEquals("20-001", data.getPostalCode());
        String hash = storedHash();

        // A second register with the same email returns false and keeps the first hash and postal
        // code.
        assertFalse("the same e-mail again is refused", data.register(email, "60-001", "1", "8"));
        assertEquals(hash, storedHash());
        assertEquals("20-001", prefs.getString("kod_pocztowy", ""));
    }

    @Test
    public void authenticationOfActiveInactiveAndUnknownUsers() throws Exception {
        registered("24-100");
        UpdateData data = UpdateData.getInstance(RuntimeEnvironment.getApplication());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent.clear();
        assertTrue(data.authentication());
        assertTrue(sent.get(0).getBooleanExtra(MainActivity.MSG_ACTIVATE, false));

        // Activates the account with a GET on port 18080 that passes the stored hash as h. The
        // response is read to its end before the stream closes.
        try (InputStream in = new URL("http://localhost:18080/activate?h=" + storedHash()).openStream()) {
            in.readAllBytes();
        }
        sent.clear();
        assertTrue(data.authentication());
        assertTrue("an active user is not reminded", sent.isEmpty());
        assertEquals("24-100", data.getPostalCode());

        // Swaps in a user whose hash is "0bad". Authentication then returns false with the
        // auth_error toast, and a later start() stays on registration.
        RuntimeEnvironment.getApplication().getSharedPreferences(UpdateData.USER_DATA, 0).edit()
                .putString("uzytkownik", "<xmlresponse><uzytkownik><hash>0bad</hash></uzytkownik></xmlresponse>")
                .commit();
        assertFalse(data.authentication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_error) + " Nieznany użytkownik",
                ShadowToast.getTextOfLatestToast());
        MainActivity main = start();
        assertEquals("an unknown user stays on registration", 0, main.getTabHost().getCurrentTab());
    }
}
