/*
 * Base class for the app's Robolectric tests. One ServidorStub is started before each test class
 * and stopped after it, and AsyncTask work runs on the calling thread. Static helpers start
 * activities, follow started Intents, fill and read views, and read the app's private files. The
 * helpers assume the test runs on Robolectric's main thread and that esperar is called after
 * anything that posts to the main looper.
 */
package com.renvolor.musicagratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servidor.ServidorStub;

/** Runs a test class against the stand-in of stubs/, with the app's AsyncTasks run at once. */
public abstract class ConServidor {
    static final String USERS = "/TM/controladores/controlador-users.php";
    /**
     * It is static and shared by every test in a class, so users registered by one test stay
     * visible to the next within that class.
     */
    static ServidorStub servidor;

    @BeforeClass
    public static void arrancarServidor() throws Exception {
        servidor = new ServidorStub();
        servidor.start();
    }

    @AfterClass
    public static void pararServidor() {
        servidor.stop();
    }

    @Before
    public void tareasAlMomento() {
        // With Runnable::run, execute performs doInBackground at once on the calling thread. The
        // result is still delivered to onPostExecute through the main looper, which is why tests
        // call esperar before asserting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LoadingActivity arrancarApp() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** Opens the activity that the given one started last, checking its class. */
    static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        // getNextStartedActivity removes the Intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String snackbar(Activity a) {
        // Idles first so that a Snackbar posted by pending work is shown before its text view is
        // looked up.
        esperar();
        return texto(a, android.support.design.R.id.snackbar_text);
    }

    static String leer(String fichero) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), fichero);
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Logs in from the launcher's profile button, as the app does. */
    static RegistroActivity entrar(String email, String pass) {
        // A fresh LoadingActivity makes the profile button route by the current user.txt. With an
        // empty file it leads to RegistroActivity, which siguiente asserts.
        LoadingActivity inicio = arrancarApp();
        inicio.findViewById(R.id.btPerfil).performClick();
        RegistroActivity registro = siguiente(inicio, RegistroActivity.class);
        escribir(registro, R.id.etEmailL, email);
        escribir(registro, R.id.etPassL, pass);
        registro.findViewById(R.id.btLogIn).performClick();
        esperar();
        return registro;
    }
}
