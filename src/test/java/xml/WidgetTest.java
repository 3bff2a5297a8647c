/*
 * Robolectric tests for the small and big widget providers. place binds an id and delivers an
 * update, tap clicks the rendered image, and the asserts read back the started call intent, the
 * latest toast, the saved hidden flag, the shown drawable and the sound player. The played field
 * is filled by a create listener on every MediaPlayer, so it is reset to null before a tap. Each
 * helper idles the main looper after sending so broadcasts are handled first, and place must run
 * for an id before image, shownImage or tap use it.
 */
package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.camel.calleridhidewidget.R;
import com.camel.calleridhidewidget.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowWidgetManager.class)
public class WidgetTest {

    /** Robolectric drops updateAppWidget(ComponentName, RemoteViews); pass it to the provider's bound ids. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns the ids bound in place, so an update addressed to the whole
            // provider reaches id 1 and getViewFor can return its views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowMediaPlayer played;

    @Before
    public void setUp() {
        // Gives every data source an empty media info, so the shadow player accepts whichever
        // sound resource the widget loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Keeps only the latest player's shadow. A tap that creates no player leaves played at
        // whatever it held before.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played = shadow);
    }

    private void place(Class<?> widget, int id) {
        ComponentName provider = new ComponentName(app, widget);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
        // Calling place again for an already bound id re-runs the update, which is how
        // assertPlaced sees a changed saved state.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView image(int id, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId);
    }

    private int shownImage(int id, int viewId) {
        // The resource id the drawable was created from, compared against R.drawable values.
        return shadowOf(image(id, viewId).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id, int viewId) {
        // The click fires the intent the widget set on the image, and idling delivers that
        // broadcast before the asserts.
        image(id, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTap(int id, int viewId, String ussd, String toast, boolean hidden, int image, int sound) {
        played = null;
        tap(id, viewId);
        // Pops the oldest unread started activity, so each assertTap consumes the call from its
        // own tap.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The USSD code is URI-encoded, so *31# becomes tel:*31%23 and #31# becomes tel:%2331%23.
        assertEquals(ussd, call.getData().toString());
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(hidden, new SessionManager(app).isCallerIdHidden());
        assertEquals(image, shownImage(id, viewId));
        // Fails with a NullPointerException rather than an assertion if the tap created no player.
        assertEquals(sound, played.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }

    private void assertPlaced(Class<?> widget, int viewId) {
        place(widget, 1);
        assertEquals(R.drawable.widget_on, shownImage(1, viewId));
        assertTrue(image(1, viewId).hasOnClickListeners());
        // With no saved value the widget shows widget_on. After true is saved, a second placement
        // must show widget_off.
        new SessionManager(app).setCallerIdHidden(true);
        place(widget, 1);
        assertEquals(R.drawable.widget_off, shownImage(1, viewId));
    }

    private void assertTapsToggle(Class<?> widget, int viewId) {
        place(widget, 1);
        assertTap(1, viewId, "tel:*31%23", "Status: Number is hidden", true, R.drawable.widget_off, R.raw.button_off);
        assertTap(1, viewId, "tel:%2331%23", "Status: Number is display", false, R.drawable.widget_on, R.raw.button_on);
        new SessionManager(app).setCallerIdHidden(true); // hidden when the process last ran; the static flag starts false
        // The tap starts from a saved hidden state and must still end on display, the same result
        // as the second tap.
        assertTap(1, viewId, "tel:%2331%23", "Status: Number is display", false, R.drawable.widget_on, R.raw.button_on);
    }

    @Test
    public void smallWidgetPlacedShowsSavedState() {
        assertPlaced(OnOffWidget.class, R.id.imageView2);
    }

    @Test
    public void smallWidgetTapTogglesCallerId() {
        assertTapsToggle(OnOffWidget.class, R.id.imageView2);
    }

    @Test
    public void bigWidgetPlacedShowsSavedState() {
        assertPlaced(OnOffWidgetBig.class, R.id.imageView2big);
    }

    @Test
    public void bigWidgetTapTogglesCallerId() {
        assertTapsToggle(OnOffWidgetBig.class, R.id.imageView2big);
    }

    @Test
    public void tapToastsInHebrewUnderHebrewLocale() {
        Locale before = Locale.getDefault();
        // The finally block restores the previous default, so later tests in the same JVM keep it.
        Locale.setDefault(new Locale("iw"));
        try {
            place(OnOffWidget.class, 1);
            tap(1, R.id.imageView2);
            // The first tap hides and the second shows, the same order as the English toasts in
            // assertTapsToggle.
            assertEquals("סטטוס: המספר יוסתר מהשיחה הבאה", ShadowToast.getTextOfLatestToast());
            tap(1, R.id.imageView2);
            assertEquals("סטטוס: המספר יוצג מהשיחה הבאה", ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void tapPlaysNoSoundWhenSoundFlagSavedFalse() {
        // Writes false under the sound key SoundManager reads. commit saves synchronously, before
        // placement. The tap must then create no player but still save the hidden state.
        app.getSharedPreferences("CallerIdHideWidget", Context.MODE_PRIVATE).edit().putBoolean("isMute", false).commit();
        place(OnOffWidget.class, 1);
        played = null;
        tap(1, R.id.imageView2);
        assertNull(played);
        assertTrue(new SessionManager(app).isCallerIdHidden());
    }

    @Test
    public void clickWithoutExtrasChangesNothing() {
        place(OnOffWidget.class, 1);
        // An explicit intent with no action or extras. The provider must start no call, show no
        // toast, keep false saved and leave widget_on shown.
        app.sendBroadcast(new Intent(app, OnOffWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionManager(app).isCallerIdHidden());
        assertEquals(R.drawable.widget_on, shownImage(1, R.id.imageView2));
    }
}
