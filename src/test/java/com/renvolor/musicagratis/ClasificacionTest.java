/*
 * Checks StandingActivity for both rankings after logging in through the app. The header must show
 * the logged-in user's own position, name and score, and the list must show every user in
 * descending order with 1-based positions. With the server stopped, a connection-error Snackbar
 * must appear and the loading overlay must be hidden.
 */
package com.renvolor.musicagratis;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClasificacionTest extends ConServidor {

    /**
     * Logging in first writes user.txt, so the header has a user to show. The button id chooses
     * the boolean extra, and esperar lets the ranking download finish.
     */
    private static StandingActivity abrir(int boton) {
        entrar("marta@example.com", "marta123");
        LoadingActivity inicio = arrancarApp();
        inicio.findViewById(boton).performClick();
        StandingActivity clasificacion = siguiente(inicio, StandingActivity.class);
        esperar();
        return clasificacion;
    }

    private static void comprobar(StandingActivity s, String[] propia, String[][] filas) {
        assertEquals(View.INVISIBLE, s.findViewById(R.id.flCargando).getVisibility());
        assertEquals(propia[0], texto(s, R.id.tvPosicion));
        assertEquals(propia[1], texto(s, R.id.tvNombre));
        assertEquals(propia[2], texto(s, R.id.tvPuntos));
        RecyclerView rv = (RecyclerView) s.findViewById(R.id.rvClasificacion);
        ClasAdapter adapter = (ClasAdapter) rv.getAdapter();
        assertEquals(filas.length, adapter.getItemCount());
        for (int i = 0; i < filas.length; i++) {
            ClasAdapter.ClasViewHolder holder = adapter.onCreateViewHolder(rv, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals((i + 1) + "º", holder.tvPosicion.getText().toString());
            assertEquals(filas[i][0], holder.tvNombre.getText().toString());
            assertEquals(filas[i][1], holder.tvPuntos.getText().toString());
        }
    }

    @Test
    public void porPuntos() {
        comprobar(abrir(R.id.btPuntos), new String[]{"3º", "marta", "620"}, new String[][]{
                {"ana", "950"}, {"luis", "800"}, {"marta", "620"}, {"pedro", "400"}, {"sofia", "150"}});
    }

    @Test
    public void porRecord() {
        // This ranking is ordered by record rather than points, so the same users appear in a
        // different order and the logged-in user moves from third to fourth.
        comprobar(abrir(R.id.btRecord), new String[]{"4º", "marta", "80"}, new String[][]{
                {"luis", "300"}, {"pedro", "210"}, {"ana", "120"}, {"marta", "80"}, {"sofia", "50"}});
    }

    @Test
    public void sinRespuestaAvisaDelError() throws Exception {
        // Stopping the shared server makes connections fail. finally restarts it so later tests in
        // the class still reach it, because it is started only once per class.
        servidor.stop();
        try {
            StandingActivity s = org.robolectric.Robolectric.buildActivity(StandingActivity.class).setup().get();
            assertEquals(s.getString(R.string.error_conexion), snackbar(s));
            assertEquals(View.INVISIBLE, s.findViewById(R.id.flCargando).getVisibility());
        } finally {
            servidor.start();
        }
    }
}
