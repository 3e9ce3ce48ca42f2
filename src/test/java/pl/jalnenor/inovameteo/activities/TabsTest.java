/*
 * Checks what the weather, comments and contacts tabs show once a user for 60-001 is stored and
 * the host is started. A tab is reached either by sending a MainActivity message or by
 * setCurrentTab. The LocalActivityManager's current activity is then cast to the expected screen,
 * and its views are compared with the data UpdateData holds; some views are read from private
 * fields by reflection. Drawables are identified by the resource id they were created from.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.views.ContactElement;
import pl.jalnenor.inovameteo.activities.views.LocalAgent;
import pl.jalnenor.inovameteo.activities.views.WeatherDetails;

@SuppressWarnings("deprecation")
public class TabsTest extends AppTest {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Stores a user for 60-001 before start() and then sends the given message. With MSG_WEATHER
     * the weather screen is current afterwards.
     */
    private static MainActivity startOnTab(String extra) throws Exception {
        registered("60-001");
        MainActivity main = start();
        send(extra);
        return main;
    }

    @Test
    public void weatherTabShowsTheSummaryAndOnePagePerDay() throws Exception {
        MainActivity main = startOnTab(MainActivity.MSG_WEATHER);
        WeatherActivity weather = (WeatherActivity) main.getLocalActivityManager().getCurrentActivity();
        ViewPager pager = (ViewPager) weather.findViewById(R.id.pager);
        // This forecast gives four pages, whereas with no forecast the pager holds just one.
        assertEquals(4, pager.getAdapter().getCount());

        // The summary page comes from WeatherActivity's private mWeather field, and its date is
        // today in dd.MM.yyyy.
        View summary = ReflectionHelpers.getField(weather, "mWeather");
        assertEquals("Poznań", text(summary, R.id.weatherTvCity));
        assertEquals("4 / 15 °C", text(summary, R.id.weatherTvTemp));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(summary, R.id.weatherTvDate));
        assertEquals(R.drawable.day_1_medium,
                shadowOf(((ImageView) summary.findViewById(R.id.weatherIvMorning)).getDrawable()).getCreatedFromResId());

        WeatherDetails day = UpdateData.getInstance(main).getWeatherDetails().get(2);
        // Details index 2 is two days ahead: 2 × 86,400,000 ms adds 48 hours to now. The result is
        // formatted with the Polish full weekday name followed by dd.MM.yyyy.
        assertEquals(new SimpleDateFormat("EEEE, dd.MM.yyyy", new Locale("pl"))
                .format(new Date(System.currentTimeMillis() + 2 * 86400000L)), day.getDate());
        assertEquals("2 / 11 °C", text(day, R.id.tempMinMaxValue));
        assertEquals("3 °C", text(day, R.id.tempAtGroundValue));
        assertEquals("yes", text(day, R.id.groundFrostRiskValue));
        // Frost risk differs by day: it is "yes" on day 2 but "-" on day 0.
        assertEquals("-", text(UpdateData.getInstance(main).getWeatherDetails().get(0), R.id.groundFrostRiskValue));
        assertEquals("2 h", text(day, R.id.insolationValue));
        assertEquals("6 mm", text(day, R.id.precipationValue));
        assertEquals("80 %", text(day, R.id.probabilityOfPrecipitationValue));
        assertEquals("   7 m/s", text(day, R.id.windValue));
        // The wind direction icon is the compound drawable at index 0, the left one, placed beside
        // the space-padded value.
        assertEquals(R.drawable.wind_nnw, shadowOf(((TextView) day.findViewById(R.id.windValue))
                .getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("1004 hPa", text(day, R.id.atmosphericPressureValue));
        assertEquals(R.drawable.night_6_small,
                shadowOf(((ImageView) day.findViewById(R.id.weatherDetailsIvNight)).getDrawable()).getCreatedFromResId());
        // getInEvening gives a drawable built from the same night_6_small resource as the night
        // image.
        assertEquals(R.drawable.night_6_small, shadowOf(day.getInEvening()).getCreatedFromResId());

        // Jumping to page 2 without animation also moves the CirclePageIndicator, whose private
        // mCurrentPage reads 2 after idle().
        pager.setCurrentItem(2, false);
        idle();
        CirclePageIndicator indicator = (CirclePageIndicator) weather.findViewById(R.id.indicator);
        assertEquals(2, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
    }

    @Test
    public void weatherTabWithoutAForecastShowsOneBlankPage() throws Exception {
        // No user is stored here, so there is no forecast. The pager's single page is exactly of
        // class View, not a subclass.
        MainActivity main = start();
        send(MainActivity.MSG_WEATHER);
        idle();
        ViewPager pager = (ViewPager) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.class, pager.getChildAt(0).getClass());
    }

    @Test
    public void commentsTabShowsTheAgriculturalAndOrchardPages() throws Exception {
        MainActivity main = startOnTab(MainActivity.MSG_WEATHER);
        // Tab 2 holds CommentActivity. Its private mComment1 is the agricultural page and
        // mComment2 the orchard page, and the pager has both as children.
        main.getTabHost().setCurrentTab(2);
        idle();
        CommentActivity comments = (CommentActivity) main.getLocalActivityManager().getCurrentActivity();
        View agricultural = ReflectionHelpers.getField(comments, "mComment1");
        View orchard = ReflectionHelpers.getField(comments, "mComment2");
        assertEquals("Komentarz rolniczy 22.04.2013", text(agricultural, R.id.commentTvDate));
        assertEquals("Poznań", text(agricultural, R.id.commentTvCity));
        assertEquals("Trwają siewy kukurydzy; gleba dobrze ogrzana.", text(agricultural, R.id.commentTv));
        assertEquals("Komentarz sadowniczy 20.04.2013", text(orchard, R.id.commentTvDate));
        assertTrue(text(orchard, R.id.commentTv).startsWith("W sadach"));
        assertEquals(2, ((ViewPager) comments.findViewById(R.id.pager)).getChildCount());
    }

    @Test
    public void contactsTabShowsAgentsAndCropManagersWithTheirButtons() throws Exception {
        MainActivity main = startOnTab(MainActivity.MSG_WEATHER);
        // Tab 3 holds ContactActivity. The agent and manager views it shows are the ones kept by
        // UpdateData, attached to its layout.
        main.getTabHost().setCurrentTab(3);
        idle();
        ContactActivity contacts = (ContactActivity) main.getLocalActivityManager().getCurrentActivity();
        Application app = RuntimeEnvironment.getApplication();
        UpdateData data = UpdateData.getInstance(main);

        assertEquals(2, data.getLocalAgents().size());
        LocalAgent agent = data.getLocalAgents().get(1);
        assertSame(contacts.findViewById(R.id.contactLocalContainer), agent.getParent());
        assertEquals("Anna Nowak", text(agent, R.id.contactLocalTvName));
        assertEquals("anna.nowak@example.pl", text(agent, R.id.contactLocalTvEmailValue));
        agent.findViewById(R.id.contactLocalBtnCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:602300400", call.getDataString());
        agent.findViewById(R.id.contactLocalBtnSms).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("602300400", sms.getStringExtra("address"));
        agent.findViewById(R.id.contactLocalBtnEmail).performClick();
        // The email button wraps its send intent in a chooser, so the address is found inside the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna.nowak@example.pl", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ContactElement manager = data.getContactElements().get(0);
        assertNotNull(manager.getParent());
        assertEquals("Tomasz Lewandowski", text(manager, R.id.contactElementTvSalesName));
        assertEquals("Kierownik upraw rolniczych", text(manager, R.id.contactElementTvSalesManager));
        manager.findViewById(R.id.contactElementBtnCall1).performClick();
        assertEquals("tel:605600700", shadowOf(app).getNextStartedActivity().getDataString());
        // Starting these call, SMS and email intents leaves the contacts screen running.
        assertFalse(contacts.isFinishing());
    }
}
