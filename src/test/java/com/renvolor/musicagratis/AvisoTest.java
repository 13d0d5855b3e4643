/*
 * Checks the daily alarm that LoadingActivity schedules. Its interval must be one day. Firing it
 * once must post exactly one notification about the newest song, opening LoadingActivity, and
 * write that song's id to ultimo.txt. Firing it again after the notifications are cleared must
 * post nothing.
 */
package com.renvolor.musicagratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AvisoTest extends ConServidor {

    @Test
    public void laAlarmaAvisaUnaVezDeLaUltimaCancion() throws Exception {
        LoadingActivity inicio = arrancarApp();
        ShadowAlarmManager.ScheduledAlarm alarma =
                shadowOf((AlarmManager) inicio.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarma.getIntervalMs());
        NotificationManager avisos = (NotificationManager) inicio.getSystemService(Context.NOTIFICATION_SERVICE);

        // send() delivers the broadcast directly, and esperar then runs the main looper so work
        // the receiver queued completes before the asserts.
        alarma.operation.send();
        esperar();
        assertEquals(1, shadowOf(avisos).getAllNotifications().size());
        Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("Pluie sur Paris", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(inicio.getString(R.string.aprende_fr) + " Les Essais - Pluie sur Paris",
                aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("cancionFR06", leer("ultimo.txt"));

        // The second send checks that a song already recorded in ultimo.txt is not announced
        // again.
        avisos.cancelAll();
        alarma.operation.send();
        esperar();
        assertEquals(0, shadowOf(avisos).getAllNotifications().size());
    }
}
