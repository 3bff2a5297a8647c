/*
 * Drives a home-screen widget that toggles caller-ID hiding, with SessionManager's stored boolean
 * as the only record of the current state. onUpdate draws the button image for that state and
 * wires a click to a broadcast back to this provider that carries an "appWidgetId" extra and no
 * action. onReceive treats an action-less intent with extras as a click: it flips the stored
 * state, may play a sound, shows a toast, dials a USSD code through ACTION_CALL and redraws the
 * widget. USSDToCallableUri turns those codes into tel: URIs.
 */
package xml;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.camel.calleridhidewidget.R;
import com.camel.calleridhidewidget.SessionManager;
import com.camel.calleridhidewidget.SoundManager;

import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class OnOffWidget extends AppWidgetProvider {
    /**
     * Set by each click to the new state: true after switching to hidden, false after switching to
     * shown; being static it is shared by every instance of this class in the process.
     */
    private static boolean status = false;
    private RemoteViews remoteViews;
    private ComponentName watchWidget;
    /**
     * Holds the player for the latest click sound; each player releases itself once playback
     * completes.
     */
    MediaPlayer mp;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // The flag read here, not any widget state, decides which image is drawn, so the widget
        // shows whatever state the last click stored.
        SessionManager session = new SessionManager(context);

        // Hidden caller ID is drawn with widget_off and shown caller ID with widget_on; onReceive
        // keeps the same mapping.
        if (session.isCallerIdHidden()) {
            for (int i = 0; i < N; i++) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget);
                watchWidget = new ComponentName(context, OnOffWidget.class);
                // An explicit intent with an extra but no action: onReceive recognises a click by
                // exactly this shape, a null action plus non-null extras.
                Intent intentClick = new Intent(context, OnOffWidget.class);
                intentClick.putExtra("appWidgetId", "" + appWidgetIds[0]);
                remoteViews.setImageViewResource(R.id.imageView2, R.drawable.widget_off);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[0], intentClick, 0);
                remoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
                // Updating by ComponentName replaces the views of every placed instance of this
                // provider at once.
                appWidgetManager.updateAppWidget(watchWidget, remoteViews);
            }
        } else {
            for (int i = 0; i < N; i++) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget);
                watchWidget = new ComponentName(context, OnOffWidget.class);
                Intent intentClick = new Intent(context, OnOffWidget.class);
                intentClick.putExtra("appWidgetId", "" + appWidgetIds[0]);
                remoteViews.setImageViewResource(R.id.imageView2, R.drawable.widget_on);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[0], intentClick, 0);
                remoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
                appWidgetManager.updateAppWidget(watchWidget, remoteViews);
            }

        }

    }


    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget actions such as updates to onUpdate; a click
        // has no action, so it falls through to the handling below.
        super.onReceive(context, intent);

        SessionManager session = new SessionManager(context);
        SoundManager sound = new SoundManager(context);
        // Only the language code is compared: "iw" selects the Hebrew messages, anything else the
        // English ones.
        String language = Locale.getDefault().getLanguage();

        if (intent.getAction() == null) {
            final Bundle extras = intent.getExtras();

            // An action-less intent without extras is ignored and toggles nothing.
            if (extras != null) {

                remoteViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget);
                // The branch follows the state before the click: if the number was hidden, this
                // click shows it, and the reverse.
                if (session.isCallerIdHidden()) {


                    // MediaPlayer.create returns an already prepared player, so start can follow
                    // at once.
                    if (sound.isSoundOn()){
                        mp = MediaPlayer.create(context, R.raw.button_on);
                        mp.start();
                        mp.setOnCompletionListener(MediaPlayer::release);
                    }


                    remoteViews.setImageViewResource(R.id.imageView2, R.drawable.widget_on);
                    status = false;
                    // The code #31# goes through USSDToCallableUri and becomes tel:%2331%23.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, USSDToCallableUri("#31#"));
                    // Starting an activity from a receiver's Context, which is not an Activity,
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The stored flag flips before the call starts, so the next click and the next
                    // onUpdate already read the new state.
                    session.setCallerIdHidden(false);

                    if (language.equals("iw")){
                        Toast.makeText(context, "סטטוס: המספר יוצג מהשיחה הבאה", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "Status: Number is display" , Toast.LENGTH_LONG).show();
                    }
                    context.startActivity(callIntent);
                } else {

                    if (sound.isSoundOn()){
                        mp = MediaPlayer.create(context, R.raw.button_off);
                        mp.start();
                        mp.setOnCompletionListener(MediaPlayer::release);
                    }

                    remoteViews.setImageViewResource(R.id.imageView2, R.drawable.widget_off);
                    status = true;
                    // The opposite code, *31#, becomes tel:*31%23.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, USSDToCallableUri("*31#"));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    session.setCallerIdHidden(true);

                    if (language.equals("iw")){
                        Toast.makeText(context, "סטטוס: המספר יוסתר מהשיחה הבאה", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "Status: Number is hidden" , Toast.LENGTH_LONG).show();
                    }
                    context.startActivity(callIntent);
                }

                watchWidget = new ComponentName(context, OnOffWidget.class);
                // The click target is rebuilt from the incoming intent, so the redrawn button
                // keeps sending the same extras back.
                remoteViews.setOnClickPendingIntent(R.id.imageView2, PendingIntent.getBroadcast(context, 0, intent, 0));
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(watchWidget, remoteViews);
            }
        } else {
            super.onReceive(context, intent);
        }

    }

    /**
     * Returns a broadcast to this provider's class with the given action and request code 0; since
     * that intent has an action, onReceive hands it to the base class instead of toggling.
     */
    protected PendingIntent ShowId(final Context context, final String action) {
        final Intent intent = new Intent(context, this.getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    protected PendingIntent HideId(final Context context, final String action) {
        final Intent intent = new Intent(context, this.getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    // Builds a tel: URI for a USSD code, encoding '#' so it is not read as a fragment
    public Uri USSDToCallableUri ( String sUssd )
    {
        String  uriString   =   "";

        // Input already starting with tel: gets no second scheme prefix.
        if  ( !sUssd.startsWith ( "tel:" ) )
            uriString   +=  "tel:";

        for  ( char  c : sUssd.toCharArray() )
        {
            // Each # becomes %23 while every other character is copied unchanged; for *31# the
            // result is tel:*31%23.
            if  ( c == '#' )
                uriString   +=  Uri.encode ( "#" );
            else
                uriString   +=  c;
        }

        return  Uri.parse ( uriString );
    }

}
