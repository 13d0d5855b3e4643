/*
 * Exercises the song list that LoadingActivity fills from ServidorStub. Rows are bound by hand
 * through the adapter and checked for title, author, flag image and level image. Then a row's
 * image is clicked to open the mode dialog, and the Intent it starts is followed into
 * ReproductorActivity.
 */
package com.renvolor.musicagratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CancionesTest extends ConServidor {

    /**
     * Creates and binds a holder directly instead of reading an attached child view, so any
     * position can be checked without a layout pass. esperar lets work the bind posted to the main
     * looper finish before the caller asserts.
     */
    private static VideosAdapter.VideoVewHolder fila(LoadingActivity inicio, int posicion) {
        RecyclerView rv = (RecyclerView) inicio.findViewById(R.id.rvVideos);
        VideosAdapter adapter = (VideosAdapter) rv.getAdapter();
        VideosAdapter.VideoVewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, posicion);
        esperar();
        return holder;
    }

    private static int imagen(ImageView iv) {
        // Identifies the drawable by the resource id Robolectric recorded when creating it, so the
        // check does not depend on drawable equality.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listaMuestraLasCancionesConBanderaYNivel() {
        LoadingActivity inicio = arrancarApp();
        String[][] esperadas = {
                {"Pluie sur Paris", "Les Essais"}, {"Notte a Roma", "I Campioni"},
                {"Noches de Madrid", "Grupo Prueba"}, {"Sol de Oaxaca", "Los Ejemplos"},
                {"Rainy London", "Sample Band"}, {"Highway Lights", "The Examples"}};
        int[] banderas = {R.drawable.france, R.drawable.italy, R.drawable.spain,
                R.drawable.mexico, R.drawable.unitedkingdom, R.drawable.unitedstates};
        int[] niveles = {R.drawable.circlered, R.drawable.circleyellow, R.drawable.circlegreen};

        // The expected order is the server's order, highest id first, so index 0 is the newest
        // song. The level images cycle red, yellow, green through niveles[i % 3]; for example, row
        // 4 gives 4 % 3 = 1 and expects yellow.
        assertEquals(6, ((RecyclerView) inicio.findViewById(R.id.rvVideos)).getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            VideosAdapter.VideoVewHolder holder = fila(inicio, i);
            assertEquals(esperadas[i][0], holder.tvTitulo.getText().toString());
            assertEquals(esperadas[i][1], holder.tvAutor.getText().toString());
            assertEquals(banderas[i], imagen(holder.ivBandera));
            assertEquals(niveles[i % 3], imagen(holder.ivNivel));
            // Every row's image view must carry the tag "1" after the bind and the looper run.
            assertEquals("1", holder.ivImagen.getTag());
        }
    }

    @Test
    public void dialogoAbreElReproductorConLaCancionYSuModo() {
        LoadingActivity inicio = arrancarApp();
        // These are paired arrays: the easy button must start the player with nivel 2 and the
        // listen-only button with nivel 0, while the default of -1 in getIntExtra exposes an
        // absent extra.
        int[] botones = {R.id.btFacil, R.id.btSoloEscuchar};
        int[] niveles = {2, 0};
        for (int b = 0; b < 2; b++) {
            // Row 1 is the second-newest song, whose id and language are checked in the Intent.
            // The dialog is opened again from the same row on each pass.
            fila(inicio, 1).ivImagen.performClick();
            ShadowDialog.getLatestDialog().findViewById(botones[b]).performClick();
            Intent intent = shadowOf(inicio).getNextStartedActivity();
            assertEquals(ReproductorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("cancionIT05", intent.getStringExtra("id_cancion"));
            assertEquals("it", intent.getStringExtra("idioma"));
            assertEquals(niveles[b], intent.getIntExtra("nivel", -1));

            // Replays the started Intent into a real ReproductorActivity to check that the extras
            // reach the title, the author and the WebView URL.
            ReproductorActivity reproductor = Robolectric.buildActivity(ReproductorActivity.class, intent).setup().get();
            assertEquals("Notte a Roma", texto(reproductor, R.id.tvTitulo));
            assertEquals("I Campioni", texto(reproductor, R.id.tvAutor));
            assertEquals("https://www.youtube.com/embed/cancionIT05",
                    shadowOf((android.webkit.WebView) reproductor.findViewById(R.id.wvReproductor)).getLastLoadedUrl());
        }
    }
}
