/*
 * Handles account sign-up and login against a remote users service over HTTP GET, saves the
 * signed-in user to the app-private file user.txt, and closes the screen on success. Sign-up runs
 * as a chain: the register button checks the form, ComprobarUser downloads every user and checks
 * that the name and email are free, and only then does RegisterUser send the new account. Login
 * hashes the password, and GetUser asks the service for the one matching user. Each task fetches
 * text through getTextFromUrl on a background thread, then parses it on the main thread with the
 * rellenar methods, which fill the shared usuarios list or usuario field.
 */
package com.renvolor.musicagratis;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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

public class RegistroActivity extends AppCompatActivity {

    /**
     * Sign-up fields are the first four; the fields ending in L belong to the login form.
     */
    private EditText etNumbreUser, etEmail, etPass, etConfPass, etEmailL, etPassL;
    private FrameLayout flCargando;
    private Button btSignIn, btLogIn;
    /**
     * Filled by rellenarUsuarios from the getUsers response; each fetch appends to it and this
     * class never clears it.
     */
    private List<User> usuarios = new ArrayList<User>();
    /**
     * Held so the inner tasks can find the content view for their Snackbars, since their own
     * context is the application context.
     */
    private Activity activity;
    //Constantes para encriptar Md5
    private final char[] CONSTS_HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Set by rellenarUsuario and read by GetUser right after that call returns true; it stays null
     * until the first successful login parse.
     */
    private User usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        activity=this;
        etNumbreUser=(EditText)findViewById(R.id.etUserName);
        etEmail=(EditText)findViewById(R.id.etEmail);
        etPass=(EditText)findViewById(R.id.etPass);
        etConfPass=(EditText)findViewById(R.id.etPassConfirm);
        etEmailL=(EditText)findViewById(R.id.etEmailL);
        etPassL=(EditText)findViewById(R.id.etPassL);
        flCargando=(FrameLayout)findViewById(R.id.flCargando);
        btSignIn=(Button)findViewById(R.id.btRegistrar);
        btLogIn=(Button) findViewById(R.id.btLogIn);

        btSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Comprobamos si esta en blanco
                if(!etNumbreUser.getText().toString().equals("") && !etEmail.getText().toString().equals("") && !etPass.getText().toString().equals("") && !etConfPass.getText().toString().equals("")){
                    //Comprobamos si las contraseñas coinciden
                    if(!etPass.getText().toString().equals(etConfPass.getText().toString())){
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.pass_no_coinciden), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                        snackbar.show();
                    }
                    else{
                        // The loading overlay stays visible across the whole
                        // ComprobarUser/RegisterUser chain; whichever task ends the chain hides
                        // it.
                        flCargando.setVisibility(View.VISIBLE);
                        //Comprobamos si el usuario existe ya
                        ComprobarUser cu=new ComprobarUser(getApplicationContext(), flCargando, "http://gamesrv.example/TM/controladores/controlador-users.php?opcion=getUsers");
                        // A new task is built on each click because an AsyncTask instance can be
                        // executed only once.
                        cu.execute();

                    }
                }
                else{//Parte en blanco
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.rellena), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    snackbar.show();
                }
            }
        });

        btLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flCargando.setVisibility(View.VISIBLE);
                // Login does no blank check: an empty password is still hashed and sent, and the
                // service's answer decides the result.
                String password=encriptaEnMD5(etPassL.getText().toString());
                String email = etEmailL.getText().toString();
                // Only the email needs Uri.encode; the hash is made of lowercase hex characters,
                // which are already safe in a query string.
                GetUser gu1=new GetUser(getApplicationContext(),flCargando, "http://gamesrv.example/TM/controladores/controlador-users.php?opcion=getUser&email="+Uri.encode(email)+"&pass="+password);
                gu1.execute();
            }
        });
    }

    /**
     * Blocking GET that returns the trimmed response body. It returns null when the response has
     * no entity or when the request throws, and callers treat null as a connection failure. It
     * must run off the main thread, which is why it is only called from doInBackground.
     */
    private String getTextFromUrl(String link){
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(link);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // Trimming lets callers compare the body exactly, as RegisterUser does against "ok".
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

    private void rellenarUsuarios(List<User> usuarios, String s) {
        final String REGEX_PUNTOS_ACUMULADOS = "puntos_acumulados:(.*?)---";
        final String REGEX_RECORD = "record:(.*?)---";
        final String REGEX_ITEMS = "item:(.*?):::";
        final String REGEX_NOMBRE = "nombre_user:(.*?)---";
        final String REGEX_EMAIL = "email:(.*?)---";
        Matcher m = Pattern.compile(REGEX_ITEMS).matcher(s);
        while (m.find()) {
            String nombre = "";
            String email = "";
            String puntos = "";
            String record = "";
            // Each inner loop keeps the last match, so a repeated key wins with its final value,
            // and a missing key leaves the field as "".
            Matcher m2 = Pattern.compile(REGEX_NOMBRE).matcher(m.group(1));
            while (m2.find()) {
                nombre = m2.group(1);
            }
            Matcher m3 = Pattern.compile(REGEX_EMAIL).matcher(m.group(1));
            while (m3.find()) {
                email = m3.group(1);
            }
            Matcher m4 = Pattern.compile(REGEX_PUNTOS_ACUMULADOS).matcher(m.group(1));
            while (m4.find()) {
                puntos = m4.group(1);
            }

            Matcher m5 = Pattern.compile(REGEX_RECORD).matcher(m.group(1));
            while (m5.find()) {
                record = m5.group(1);
            }
            User user = new User(nombre, email, puntos, record);
            usuarios.add(user);
        }
    }

    /**
     * Same parsing as rellenarUsuarios, but each item overwrites usuario, so the last item in the
     * response wins. It returns true if at least one item was found and false on an empty or
     * unmatched response.
     */
    private boolean rellenarUsuario(String s) {
        final String REGEX_PUNTOS_ACUMULADOS = "puntos_acumulados:(.*?)---";
        final String REGEX_RECORD = "record:(.*?)---";
        final String REGEX_ITEMS = "item:(.*?):::";
        final String REGEX_NOMBRE = "nombre_user:(.*?)---";
        final String REGEX_EMAIL = "email:(.*?)---";
        Matcher m = Pattern.compile(REGEX_ITEMS).matcher(s);
        boolean encontrado = false;
        while (m.find()) {
            String nombre = "";
            String email = "";
            String puntos = "";
            String record = "";
            Matcher m2 = Pattern.compile(REGEX_NOMBRE).matcher(m.group(1));
            while (m2.find()) {
                nombre = m2.group(1);
            }
            Matcher m3 = Pattern.compile(REGEX_EMAIL).matcher(m.group(1));
            while (m3.find()) {
                email = m3.group(1);
            }
            Matcher m4 = Pattern.compile(REGEX_PUNTOS_ACUMULADOS).matcher(m.group(1));
            while (m4.find()) {
                puntos = m4.group(1);
            }

            Matcher m5 = Pattern.compile(REGEX_RECORD).matcher(m.group(1));
            while (m5.find()) {
                record = m5.group(1);
            }
            this.usuario = new User(nombre, email, puntos, record);
            encontrado = true;
        }
        return encontrado;
    }

    //Método para encriptar md5
    public String encriptaEnMD5(String text){
        MessageDigest md;
        try {
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII passwords.
            byte[] textobytes = text.getBytes();
            md= MessageDigest.getInstance("MD5");
            // MD5 gives 16 bytes, so the hex string is always 32 characters long.
            byte[] digest = md.digest(textobytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Each byte becomes two hex digits, high nibble first. For 0xA3: (0xA3 & 0xf0) >>
                // 4 = 10 gives 'a', and 0xA3 & 0x0f = 3 gives '3', so the pair is "a3". Masking
                // before the shift keeps the index in 0..15 even for negative bytes.
                int bajo = digest[i] & 0x0f;
                int alto = (digest[i] & 0xf0) >> 4;

                sb.append(CONSTS_HEX[alto]);
                sb.append(CONSTS_HEX[bajo]);
            }

            return  sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Null reaches the caller as the text "null" when it is concatenated into a request
            // URL.
            return null;
        }
    }

    //Clases Async
    public class ComprobarUser extends AsyncTask<String, String, String> {

        String link;
        Context context;
        FrameLayout pb;

        /**
         * Inner, non-static task: it reads the sign-up fields, usuarios, and the outer helpers
         * directly, so it must be created by this activity.
         */
        public ComprobarUser(Context context, FrameLayout pb, String link) {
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
            // Runs on a worker thread; the result is handed to onPostExecute on the main thread.
            return getTextFromUrl(link);
        }

        // After completing background job this method is called.
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // If the response is not null we check the users, otherwise
            // we show a Snackbar.
            if(result!=null) {

                // Parses every user into usuarios before the duplicate check.
                rellenarUsuarios(usuarios, result);
                boolean existe=false;
                // A clash is found when the typed name or the typed email matches an existing
                // user, ignoring case. The loop stops at the first match.
                for(int i=0;i<usuarios.size()&&!existe;i++){
                    if(usuarios.get(i).getNombre_user().equalsIgnoreCase(etNumbreUser.getText().toString()) || usuarios.get(i).getEmail().equalsIgnoreCase(etEmail.getText().toString())){
                        existe=true;
                    }
                }
                // On a clash the chain ends here, so the overlay is hidden; otherwise it stays up
                // for RegisterUser.
                if(existe){
                    pb.setVisibility(View.INVISIBLE);
                    Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error_existe), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    snackbar.show();
                }
                else{
                    // The password is sent as its MD5 hex, the same form the login button sends,
                    // so the two requests match on the service side.
                    String encriptada=encriptaEnMD5(etPass.getText().toString());
                    RegisterUser ru=new RegisterUser(context, pb, "http://gamesrv.example/TM/controladores/controlador-users.php?opcion=registerUser&nombre_user=" + Uri.encode(etNumbreUser.getText().toString()) + "&email=" + Uri.encode(etEmail.getText().toString()) + "&pass=" + encriptada);
                    ru.execute();
                }
            }
            else{
                pb.setVisibility(View.INVISIBLE);
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error_registro), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                snackbar.show();
            }
        }
    }

    /**
     * Last step of sign-up: only the exact body "ok" counts as success, and any other body or null
     * shows the registration error.
     */
    public class RegisterUser extends AsyncTask<String, String, String> {
        String link;
        Context context;
        FrameLayout pb;

        public RegisterUser(Context context, FrameLayout pb, String link) {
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
            // If the server answered "ok" we save the user locally, otherwise
            // we show a Snackbar.
            if ("ok".equals(result)) {
                pb.setVisibility(View.INVISIBLE);
                // Setup the File object and initialize the
                // FileOutputStream object variables.
                File path = context.getFilesDir();
                File file = new File(path, "user.txt");
                // user.txt is overwritten only if it already exists; either way the activity then
                // finishes.
                if (file.exists()) {
                    try {
                        FileOutputStream stream = new FileOutputStream(file);
                        // Stored as three lines: name, points, record. A new account starts with 0
                        // points and a 0 record. StandingActivity reads the same layout.
                        stream.write((etNumbreUser.getText().toString()+"\n0\n0").getBytes());
                        stream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
            else {
                pb.setVisibility(View.INVISIBLE);
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error_registro), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                snackbar.show();
            }
        }
    }

    /**
     * Login task: on a parsed match it stores the user and finishes. An empty parse shows the
     * not-found message, and null shows the connection error.
     */
    public class GetUser extends AsyncTask<String, String, String> {
        String link;
        Context context;
        FrameLayout pb;

        public GetUser(Context context, FrameLayout pb, String link) {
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
            // If the response is not null we save the user locally, otherwise
            // we show a Snackbar.
            if(result!=null) {
                // Must run before reading usuario, because that field is only filled by this call.
                if(rellenarUsuario(result)){

                    File path = context.getFilesDir();
                    File file = new File(path, "user.txt");
                    try {
                        FileOutputStream stream = new FileOutputStream(file);
                        // Writes the same three-line layout that RegisterUser writes, but with the
                        // values from the service.
                        stream.write((usuario.getNombre_user()+"\n"+usuario.getPuntos_acumulados()+"\n"+usuario.getRecord()).getBytes());
                        stream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pb.setVisibility(View.INVISIBLE);
                    finish();
                }
                else{
                    Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.no_existe), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    snackbar.show();
                    pb.setVisibility(View.INVISIBLE);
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
}
