/*
 * Shows the ranking screen: it fetches all users from the remote service, fills a RecyclerView
 * with at most the first 100, and highlights the local user's position in the header. The intent
 * extra clasificacion picks the mode. True keeps the server's order and shows points; false sorts
 * by record, highest first, and shows the record. onCreate starts GetUsers and then reads the
 * local user's name and points from user.txt. Since onPostExecute also runs on the main thread, it
 * can only run after onCreate returns, so those fields are ready before the ranking is matched.
 */
package com.renvolor.musicagratis;

import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

public class StandingActivity extends AppCompatActivity {

    private Activity activity;
    private TextView tvPosicion, tvNombre, tvPuntos;
    private FrameLayout flCargando;
    private RecyclerView rvClasificacion;
    private List<User>usuarios= new ArrayList<>();
    /**
     * True means the points ranking in server order; false means the record ranking. The intent
     * default is true.
     */
    private boolean clasificacion;
    /**
     * Filled from user.txt. An empty nombre means no user is logged in, and the position lookup is
     * then skipped.
     */
    private String nombre="", puntos="", record="";
    private int posicion=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standing);
        activity=this;
        Intent i=getIntent();
        clasificacion=i.getBooleanExtra("clasificacion", true);
        rvClasificacion=(RecyclerView)findViewById(R.id.rvClasificacion);
        flCargando=(FrameLayout) findViewById(R.id.flCargando);
        tvPosicion=(TextView)findViewById(R.id.tvPosicion);
        tvNombre=(TextView)findViewById(R.id.tvNombre);
        tvPuntos=(TextView)findViewById(R.id.tvPuntos);

        rvClasificacion.setHasFixedSize(true);

        //Conseguir orientacion
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
            // One column in portrait and two otherwise.
            rvClasificacion.setLayoutManager(new GridLayoutManager(this, 1));
        }
        else{
            rvClasificacion.setLayoutManager(new GridLayoutManager(this, 2));
        }

        GetUsers gu=new GetUsers(this, flCargando, "http://gamesrv.example/TM/controladores/controlador-users.php?opcion=getUsers");
        gu.execute();

        //Recogemos datos del usuario
        File path = this.getFilesDir();
        File file = new File(path, "user.txt");
        if (file.exists()) {
            // Reads the whole file in one buffer, sized from its length.
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            // Open the file and read the contents into the byte array.
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                in.read(bytes);
                in.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Expects at least three newline-separated lines (name, points, record), as written by
            // RegistroActivity; fewer lines would throw ArrayIndexOutOfBoundsException. An empty
            // file leaves the fields as "".
            String text = new String(bytes);
            //Comprobar usuario logeado
            if(!text.equals("")){
                nombre=text.split("\n")[0];
                puntos=text.split("\n")[1];
                record=text.split("\n")[2];
            }
        }
    }

    /**
     * Inner task that fetches every user once and builds the ranking on the main thread from the
     * activity's fields.
     */
    public class GetUsers extends AsyncTask<String, String, String> {

        String link;
        Context context;
        FrameLayout pb;

        public GetUsers(Context context, FrameLayout pb, String link) {
            this.context=context;
            this.pb = pb;
            this.link = link;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            return getTextFromUrl(link);
        }

        // After completing background job this method is called.
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // If the response is not null we fill the ranking, otherwise
            // we show a Snackbar.
            if(result!=null) {
                pb.setVisibility(View.INVISIBLE);
                // Unlike the error path, the overlay is hidden before parsing.
                rellenarUsuarios(usuarios, result);
                if(clasificacion){
                    boolean encontrado=false;
                    // In this branch the list is not sorted here, so the position is the user's
                    // index in the server's order, plus one.
                    for(int i=0;i<usuarios.size()&&!encontrado&&!nombre.equals("");i++){
                        if(usuarios.get(i).getNombre_user().equalsIgnoreCase(nombre)){
                            posicion=i+1;
                            // Adds the º ordinal sign, so index 0 shows as 1º.
                            tvPosicion.setText(String.valueOf(posicion)+"\u00ba");
                            tvNombre.setText(nombre);
                            tvPuntos.setText(puntos);
                            encontrado=true;
                        }
                    }
                    // The list is cut only after the lookup, so a user at index 149 still shows
                    // 150º even though only 100 rows are listed.
                    if(usuarios.size()>100){
                        usuarios=usuarios.subList(0, 100);
                    }
                    ClasAdapter adapter=new ClasAdapter(usuarios, activity, clasificacion);
                    rvClasificacion.setAdapter(adapter);
                }
                else{
                    // Highest record first. The position and the shown value then come from this
                    // sorted order.
                    Collections.sort(usuarios, new CustomComparatorRecord());
                    boolean encontrado=false;
                    for(int i=0;i<usuarios.size()&&!encontrado&&!nombre.equals("");i++){
                        if(usuarios.get(i).getNombre_user().equalsIgnoreCase(nombre)){
                            posicion=i+1;
                            tvPosicion.setText(String.valueOf(posicion)+"\u00ba");
                            tvNombre.setText(nombre);
                            tvPuntos.setText(usuarios.get(i).getRecord());
                            encontrado=true;
                        }
                    }
                    /**Mostrar los 100 primeros registros*/
                    if(usuarios.size()>100){
                        // subList returns a view of the first 100 entries, and the adapter uses
                        // that view.
                        usuarios=usuarios.subList(0, 100);
                    }
                    ClasAdapter adapter=new ClasAdapter(usuarios, activity, clasificacion);
                    rvClasificacion.setAdapter(adapter);
                }
            }
            else{
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error_conexion), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                snackbar.show();
                pb.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same item:...::: and key:value--- parsing as in RegistroActivity; each item appends a User,
     * and a missing key gives "".
     */
    private void rellenarUsuarios(List<User> usuarios, String s) {
        final String REGEX_PUNTOS_ACUMULADOS = "puntos_acumulados:(.*?)---";
        final String REGEX_RECORD = "record:(.*?)---";
        final String REGEX_ITEMS = "item:(.*?):::";
        final String REGEX_NOMBRE = "nombre_user:(.*?)---";
        final String REGEX_EMAIL = "email:(.*?)---";
        Matcher m = Pattern.compile(REGEX_ITEMS).matcher(s);
        while (m.find()) {
            String nombre="";
            String email="";
            String puntos="";
            String record="";
            Matcher m2 = Pattern.compile(REGEX_NOMBRE).matcher(m.group(1));
            while (m2.find()) {
                nombre=m2.group(1);
            }
            Matcher m3= Pattern.compile(REGEX_EMAIL).matcher(m.group(1));
            while (m3.find()) {
                email=m3.group(1);
            }

            Matcher m4= Pattern.compile(REGEX_PUNTOS_ACUMULADOS).matcher(m.group(1));
            while (m4.find()) {
                puntos=m4.group(1);
            }

            Matcher m5 = Pattern.compile(REGEX_RECORD).matcher(m.group(1));
            while (m5.find()) {
                record=m5.group(1);
            }
            User user = new User(nombre, email, puntos, record);
            usuarios.add(user);
        }
    }

    /**
     * Orders users by record, highest first, by parsing each record as an int. For records "30"
     * and "50", 50 − 30 = 20 > 0, so "50" sorts before "30". A non-numeric record throws
     * NumberFormatException.
     */
    public class CustomComparatorRecord implements Comparator<User> {
        @Override
        public int compare(User o1, User o2) {
            if(o1.getRecord()==o2.getRecord()){
                return 0;
            }
            else{
                return Integer.parseInt(o2.getRecord())-Integer.parseInt(o1.getRecord());
            }
        }
    }

    /**
     * Blocking GET that returns the trimmed body, or null when there is no entity or the request
     * throws; it is called only from doInBackground.
     */
    private String getTextFromUrl(String link){
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(link);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String result = EntityUtils.toString(entity);
                httpClient.getConnectionManager().shutdown();
                return result.trim();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
