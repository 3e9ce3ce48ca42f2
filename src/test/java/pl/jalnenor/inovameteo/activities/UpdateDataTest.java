/*
 * Tests UpdateData's fetch, cache and parse steps on their own, without the tabs. update stores
 * each raw XML answer in its own preferences file, and the getters return what was parsed from it.
 * Private steps are called by reflection to show two things: a failing fetch keeps the earlier
 * data, and dates that don't parse are handled in a set way.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Document;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.XmlUtils;
import pl.jalnenor.inovameteo.activities.views.WeatherDetails;

public class UpdateDataTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls a private method by name with every argument passed as a String. It therefore fits
     * only methods whose parameters are all String and whose result is boolean.
     */
    private static boolean call(UpdateData data, String method, String... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(data, method, params);
    }

    @Test
    public void eachAnswerIsCachedAndParsedFromTheCache() {
        UpdateData data = UpdateData.getInstance(app);
        // One update for 00-001 fills the weather, comment and agent caches. The counts below are
        // what was parsed from them: 3 days, 1 agent and 2 contacts.
        data.update("00-001");
        assertTrue(app.getSharedPreferences(UpdateData.WEATHER_DATA, 0).getString("pogoda", "").contains("<prognoza>"));
        assertTrue(app.getSharedPreferences(UpdateData.COMMENTS_DATA, 0).getString("komentarz", "").contains("Rzepak"));
        assertTrue(app.getSharedPreferences(UpdateData.CONTACT_DATA, 0).getString("przedstawiciel", "")
                .contains("Wiśniewski"));
        assertEquals(3, data.getWeatherDetails().size());
        assertEquals(1, data.getLocalAgents().size());
        assertEquals(2, data.getContactElements().size());
        assertTrue(data.getAgriculturalComment().startsWith("Rzepak"));
        assertTrue("id 10 is the orchard comment", data.getOrchardComment().startsWith("Zalecany"));
        assertEquals("21.04.2013", data.getOrchardDate());
    }

    @Test
    public void anErrorOrAnAnswerWithoutForecastKeepsThePreviousData() {
        UpdateData data = UpdateData.getInstance(app);
        data.update("60-001");
        String weather = app.getSharedPreferences(UpdateData.WEATHER_DATA, 0).getString("pogoda", "");

        // Each failing call returns false. The cached weather text and the 3 days, 2 agents and
        // agricultural comment from the 60-001 update all stay in place.
        assertFalse(call(data, "updateWeather", "200", "16.9"));
        assertFalse("no prognoza is refused", call(data, "updateWeather", "0", "0"));
        assertFalse(call(data, "updateLocalAgents", "99-999"));
        assertFalse(call(data, "updateComments", "99-999"));

        assertEquals(weather, app.getSharedPreferences(UpdateData.WEATHER_DATA, 0).getString("pogoda", ""));
        assertEquals(3, data.getWeatherDetails().size());
        assertEquals(2, data.getLocalAgents().size());
        assertTrue(data.getAgriculturalComment().startsWith("Trwają"));
    }

    @Test
    public void unparseableDatesKeepTheRawTextInCommentsAndAreBlankInWeather() {
        UpdateData data = UpdateData.getInstance(app);
        Document doc = XmlUtils.XmlFromString("<x><komentarz id=\"3\"><komentarz_text>Siew</komentarz_text>"
                + "<data_modyfikacji>wczoraj</data_modyfikacji></komentarz></x>");
        // parseComments is called directly on a built document. Comment id 3 lands in the
        // agricultural fields, and its unparseable date "wczoraj" is kept as it is.
        ReflectionHelpers.callInstanceMethod(data, "parseComments", ClassParameter.from(Document.class, doc));
        assertEquals("wczoraj", data.getAgriculturalDate());

        WeatherDetails details = new WeatherDetails(app);
        // In WeatherDetails an unparseable date gives "", and a frost risk of "NO" shows as "-".
        details.setDetails("Kalisz", "jutro", "1", "2", "3", "1", "9", "4", "NO", "5", "0", "10", "E", "2", "1010");
        assertEquals("", details.getDate());
        assertEquals("Kalisz", ((android.widget.TextView) details.findViewById(R.id.weatherDetailsTvCity)).getText().toString());
        assertEquals("-", ((android.widget.TextView) details.findViewById(R.id.groundFrostRiskValue)).getText().toString());
    }
}
