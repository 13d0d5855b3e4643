/*
 * Launch screen: on creation it makes sure the two shared files exist, schedules a daily repeating
 * broadcast to MyBroadcastReceiver, sets up the song grid and three buttons, and starts a
 * GetVideos task that fetches the song list. GetVideos downloads off the main thread through the
 * receiver helper's getDDBB. Back on the main thread it splits the response into item:...:::
 * records, turns each into a Video with getUltimo and shows them through VideosAdapter, or shows a
 * red Snackbar when the result is null. The profile button routes by whether user.txt has content,
 * and the two ranking buttons open StandingActivity with a boolean extra.
 */
package com.renvolor.musicagratis;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadingActivity extends AppCompatActivity {

    private Activity activity;
    private FrameLayout flCargando;
    private RecyclerView rvVideos;
    private Button btPerfil, btPuntos, btRecord;
    /**
     * Filled only by GetVideos.onPostExecute; the adapter is given this same list object.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * In this class it is used only for its getDDBB and getUltimo helpers; the alarm reaches the
     * receiver class through an explicit Intent instead.
     */
    private MyBroadcastReceiver receptor = new MyBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        activity = this;
        rvVideos = (RecyclerView) findViewById(R.id.rvVideos);
        flCargando = (FrameLayout) findViewById(R.id.flCargando);
        btPerfil = (Button) findViewById(R.id.btPerfil);
        btPuntos = (Button) findViewById(R.id.btPuntos);
        btRecord = (Button) findViewById(R.id.btRecord);

        //Ficheros compartidos: las demás pantallas solo los escriben si existen
        File path = getFilesDir();
        // createNewFile does nothing and returns false when the file already exists, so existing
        // contents survive every start; an IOException is only printed and startup goes on.
        try {
            new File(path, "user.txt").createNewFile();
            new File(path, "ultimo.txt").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Alarma diaria que avisa de la última canción
        Intent aviso = new Intent(this, MyBroadcastReceiver.class);
        aviso.setAction("com.learning.sample.tm.ACTION");
        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeated onCreate yield an equal
        // PendingIntent, and AlarmManager cancels an earlier alarm for an equal PendingIntent
        // before setting the new one. The first delivery is due now, then about once a day.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, aviso, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // A fixed size lets RecyclerView skip relaying out itself when the adapter's content
        // changes.
        rvVideos.setHasFixedSize(true);

        //Conseguir orientacion
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rvVideos.setLayoutManager(new GridLayoutManager(this, 1));
        } else {
            rvVideos.setLayoutManager(new GridLayoutManager(this, 2));
        }

        btPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Sin usuario guardado vamos al registro
                if (new File(getFilesDir(), "user.txt").length() > 0) {
                    startActivity(new Intent(activity, PerfilActivity.class));
                } else {
                    startActivity(new Intent(activity, RegistroActivity.class));
                }
            }
        });

        btPuntos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirClasificacion(true);
            }
        });

        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirClasificacion(false);
            }
        });

        GetVideos gv = new GetVideos(flCargando, "http://quizapp.example/TM/controladores/controlador-videos.php?opcion=getVideos");
        gv.execute();
    }

    /**
     * The "clasificacion" extra carries true from the points button and false from the record
     * button.
     */
    private void abrirClasificacion(boolean clasificacion) {
        Intent intent = new Intent(activity, StandingActivity.class);
        intent.putExtra("clasificacion", clasificacion);
        startActivity(intent);
    }

    /**
     * The URL comes in through the constructor, not through execute's arguments; pb is the loading
     * overlay that is hidden once data arrives.
     */
    public class GetVideos extends AsyncTask<String, String, String> {

        String link;
        FrameLayout pb;

        public GetVideos(FrameLayout pb, String link) {
            this.pb = pb;
            this.link = link;
        }

        @Override
        protected String doInBackground(String... args) {
            // Runs on a worker thread. The returned string is handed to onPostExecute on the main
            // thread, where null is treated as a connection failure.
            return receptor.getDDBB(link);
        }

        // After completing background job this method is called.
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the response is not null we fill the song list, otherwise
            // we show a Snackbar.
            if (result != null) {
                // The overlay is hidden only on this branch, so it stays visible when the request
                // fails.
                pb.setVisibility(View.INVISIBLE);
                // The lazy match runs each record from "item:" to the first ":::" after it, so
                // "item:id:3---...---:::item:id:2---...---:::" yields two matches. m.group()
                // passes the whole match, markers included, to getUltimo.
                Matcher m = Pattern.compile("item:(.*?):::").matcher(result);
                while (m.find()) {
                    videos.add(receptor.getUltimo(m.group()));
                }
                rvVideos.setAdapter(new VideosAdapter(videos, activity));
            } else {
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error_conexion), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                snackbar.show();
            }
        }
    }
}
