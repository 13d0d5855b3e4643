/*
 * Shows the signed-in user's name, points and record from user.txt and ranks that user against all
 * users fetched from the server. onCreate reads the file and starts ComprobarUser, whose worker
 * downloads the user list. On the main thread, rellenarUsuarios parses the list into usuarios. The
 * user is ranked first in server order and then again after sorting by record. A failed download
 * closes the screen, and the logout button empties user.txt before closing.
 */
package com.renvolor.musicagratis;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PerfilActivity extends AppCompatActivity {
    private Button btCerrarSesion;
    private String nombre;
    private String puntos;
    private String record;
    private String puntosclas;
    private String recordclas;
    private TextView tvNombre;
    private TextView tvPuntos;
    private TextView tvRecord;
    private TextView tvPuntosClas;
    private TextView tvRecordClas;
    private FrameLayout flCargando;
    /**
     * Appended to by rellenarUsuarios and reordered in place by the record sort; nothing here
     * clears it.
     */
    private List<User> usuarios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        tvNombre = (TextView) findViewById(R.id.tvNombre);
        tvPuntos = (TextView) findViewById(R.id.tvPuntos);
        tvRecord = (TextView) findViewById(R.id.tvRecord);
        tvPuntosClas = (TextView) findViewById(R.id.tvPuntosClas);
        tvRecordClas = (TextView) findViewById(R.id.tvRecordClas);
        flCargando = (FrameLayout) findViewById(R.id.flCargando);

        btCerrarSesion = (Button) findViewById(R.id.btCerrarSesion);

        btCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preparamos el fichero
                Context context = getApplicationContext();
                File sdcard = context.getFilesDir();
                File fileUser = new File(sdcard, "user.txt");
                // Si existe el fichero lo machacamos
                if (fileUser.exists()) {
                    try {
                        FileOutputStream fstream = new FileOutputStream(fileUser);
                        fstream.write("".getBytes());
                        fstream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
        });

        // Datos del fichero
        File sdcard = getFilesDir();
        // user.txt must hold at least three newline-separated lines: name, points and record. With
        // fewer lines, the split indexing below fails, and a missing file gives an empty string.
        File fileUser = new File(sdcard, "user.txt");
        //Read text from file
        byte[] entrada = new byte[(int) fileUser.length()];
        try {
            FileInputStream fis = new FileInputStream(fileUser);
            fis.read(entrada);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        String user = new String(entrada);
        nombre = user.split("\n")[0];
        puntos = user.split("\n")[1];
        record = user.split("\n")[2];

        tvNombre.setText(nombre);
        tvPuntos.setText("P: " + puntos);
        tvRecord.setText("R: " + record);

        // Lanzamos bd, si no hay datos cerramos
        String link = "http://quizapp.example/TM/controladores/controlador-users.php?opcion=getUsers";

        ComprobarUser cu = new ComprobarUser(PerfilActivity.this, flCargando, link);
        cu.execute();
    }

    public class ComprobarUser extends AsyncTask<String, String, String> {
        Context context;
        FrameLayout pb;
        String link;

        public ComprobarUser(Context context, FrameLayout pb, String link) {
            this.context = context;
            this.pb = pb;
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            return getTextFromUrl(link);
        }

        @Override
        protected void onPostExecute(String actualizar) {
            super.onPostExecute(actualizar);
            // A null body means the download failed, and the screen is closed.
            if (actualizar != null) {
                rellenarUsuarios(usuarios, actualizar);
                int i = 0;
                // The first rank is the 1-based position in the order the server returned, e.g.
                // index 2 gives 3º. Names are compared ignoring case, and if several match, the
                // last one sets the text.
                for (i = 0; i < usuarios.size(); i++) {
                    if (usuarios.get(i).getNombre_user().equalsIgnoreCase(nombre)) {
                        puntosclas = String.valueOf(i + 1) + "º";
                        tvPuntosClas.setText("P: " + puntosclas);
                    }
                }

                // The sort reorders usuarios in place, so the rank in server order has to be read
                // before it.
                Collections.sort(usuarios, new CustomComparatorRecord());
                for (i = 0; i < usuarios.size(); i++) {
                    if (usuarios.get(i).getNombre_user().equalsIgnoreCase(nombre)) {
                        recordclas = String.valueOf(i + 1) + "º";
                        tvRecordClas.setText("R: " + recordclas);
                    }
                }
            } else {
                finish();
            }
        }

    }

    /**
     * Appends one User per item:...::: block. Each field keeps its last key:value--- match within
     * the block, and missing fields stay empty strings.
     */
    private void rellenarUsuarios(List<User> usuarios, String actualizar) {
        Pattern el = Pattern.compile("item:(.*?):::");
        Matcher matcher = el.matcher(actualizar);

        while (matcher.find()) {
            String nombre_user = "";
            String correo = "";
            String puntos_acumulados = "";
            String record = "";

            Pattern el_nombre_user = Pattern.compile("nombre_user:(.*?)---");
            Matcher matcher_nombre_user = el_nombre_user.matcher(matcher.group(1));
            while (matcher_nombre_user.find()) {
                nombre_user = matcher_nombre_user.group(1);
            }

            Pattern el_correo = Pattern.compile("email:(.*?)---");
            Matcher matcher_correo = el_correo.matcher(matcher.group(1));
            while (matcher_correo.find()) {
                correo = matcher_correo.group(1);
            }
            Pattern el_puntos_acumulados = Pattern.compile("puntos_acumulados:(.*?)---");
            Matcher matcher_puntos_acumulados = el_puntos_acumulados.matcher(matcher.group(1));
            while (matcher_puntos_acumulados.find()) {
                puntos_acumulados = matcher_puntos_acumulados.group(1);
            }
            Pattern el_record = Pattern.compile("record:(.*?)---");
            Matcher matcher_record = el_record.matcher(matcher.group(1));
            while (matcher_record.find()) {
                record = matcher_record.group(1);
            }

            User user = new User(nombre_user, correo, puntos_acumulados, record);
            usuarios.add(user);
        }
    }

    /**
     * Orders users by record, highest first. With o1 at 30 and o2 at 50 it returns 50 - 30 = 20,
     * placing the 50 first. Records must be integer text for parseInt.
     */
    public class CustomComparatorRecord implements Comparator<User> {

        @Override
        public int compare(User o1, User o2) {
            if (o1.getRecord() == o2.getRecord()) {

                return 0;

            } else {

                return Integer.parseInt(o2.getRecord()) - Integer.parseInt(o1.getRecord());

            }
        }

    }

    /**
     * A blocking GET that returns the trimmed body, or null on a missing entity or a protocol or
     * I/O error; it is called only from doInBackground, so it stays off the main thread.
     */
    private String getTextFromUrl(String link) {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(link);
            HttpResponse response = client.execute(get);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                String actualizar = EntityUtils.toString(entity).trim();
                client.getConnectionManager().shutdown();

                return actualizar;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
