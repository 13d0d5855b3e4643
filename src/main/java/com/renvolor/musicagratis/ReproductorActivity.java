/*
 * Shows the chosen song's title and author from the starting Intent and loads the YouTube embed
 * page for its id_cancion into a WebView with JavaScript enabled.
 */
package com.renvolor.musicagratis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

public class ReproductorActivity extends AppCompatActivity {
    private TextView tvTitulo, tvAutor;
    private WebView wvReproductor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reproductor);
        Intent i = getIntent();
        tvTitulo = (TextView) findViewById(R.id.tvTitulo);
        tvAutor = (TextView) findViewById(R.id.tvAutor);
        wvReproductor = (WebView) findViewById(R.id.wvReproductor);

        tvTitulo.setText(i.getStringExtra("titulo_cancion"));
        tvAutor.setText(i.getStringExtra("autor_cancion"));

        // Reproductor de YouTube para la canción, en los dos modos (nivel 0: solo escuchar)
        wvReproductor.getSettings().setJavaScriptEnabled(true);
        // The same embed URL is loaded whatever the "nivel" extra holds, since only id_cancion,
        // titulo_cancion and autor_cancion are read here. A missing id_cancion is concatenated as
        // the text "null".
        wvReproductor.loadUrl("https://www.youtube.com/embed/" + i.getStringExtra("id_cancion"));
    }
}
