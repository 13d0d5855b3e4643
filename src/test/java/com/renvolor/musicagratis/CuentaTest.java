/*
 * Covers registration, login, the profile screen and logout against ServidorStub. It checks what
 * the screens show or report by Snackbar, whether RegistroActivity or PerfilActivity finishes, and
 * what ends up in user.txt and on the server.
 */
package com.renvolor.musicagratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest extends ConServidor {

    /**
     * Fills all four registration fields, including the confirmation, then submits and idles so
     * the server round trip and any Snackbar complete.
     */
    private static RegistroActivity registrar(RegistroActivity r, String nombre, String email, String pass, String confirmar) {
        escribir(r, R.id.etUserName, nombre);
        escribir(r, R.id.etEmail, email);
        escribir(r, R.id.etPass, pass);
        escribir(r, R.id.etPassConfirm, confirmar);
        r.findViewById(R.id.btRegistrar).performClick();
        esperar();
        return r;
    }

    @Test
    public void registroGuardaElUsuarioYCierra() throws Exception {
        LoadingActivity inicio = arrancarApp();
        inicio.findViewById(R.id.btPerfil).performClick();
        RegistroActivity r = registrar(siguiente(inicio, RegistroActivity.class), "nuevo", "nuevo@example.com", "clave", "clave");

        assertTrue(r.isFinishing());
        // user.txt holds name, points and record on three lines, and a new account starts at 0 and
        // 0.
        assertEquals("nuevo\n0\n0", leer("user.txt"));
        // stored with the MD5 of "clave"
        assertEquals("item:nombre_user:nuevo---email:nuevo@example.com---puntos_acumulados:0---record:0---:::",
                servidor.responder(USERS, "opcion=getUser&email=nuevo%40example.com&pass=fbc71ce36cc20790f2eeed2197898e71"));
    }

    @Test
    public void registroRechazaCamposEnBlancoClavesDistintasYUsuariosExistentes() throws Exception {
        // Each case gives name, email, password, confirmation and the name of the expected string
        // resource. The cases cover a blank field, mismatched passwords, a name that matches an
        // existing user's in all but case, and an existing email.
        String[][] casos = {
                {"", "x@example.com", "a", "a", "rellena"},
                {"x", "x@example.com", "a", "b", "pass_no_coinciden"},
                {"ANA", "x@example.com", "a", "a", "error_existe"},
                {"x", "luis@example.com", "a", "a", "error_existe"},
        };
        for (String[] caso : casos) {
            RegistroActivity r = registrar(Robolectric.buildActivity(RegistroActivity.class).setup().get(),
                    caso[0], caso[1], caso[2], caso[3]);
            // Resolves the resource name to its id at run time, so the table can hold names
            // instead of R fields.
            int mensaje = r.getResources().getIdentifier(caso[4], "string", r.getPackageName());
            assertEquals(r.getString(mensaje), snackbar(r));
            assertFalse(r.isFinishing());
        }
        // None of the rejected attempts may register: the server's full user list must not contain
        // the email they share.
        assertFalse(servidor.responder(USERS, "opcion=getUsers").contains("x@example.com"));
    }

    @Test
    public void entrarGuardaElUsuarioDelServidor() throws Exception {
        RegistroActivity r = entrar("ana@example.com", "ana123");
        assertTrue(r.isFinishing());
        assertEquals("ana\n950\n120", leer("user.txt"));
    }

    @Test
    public void entrarConClaveErroneaAvisa() throws Exception {
        RegistroActivity r = entrar("ana@example.com", "otra");
        assertEquals(r.getString(R.string.no_existe), snackbar(r));
        assertFalse(r.isFinishing());
        // A failed login leaves user.txt empty, which is the state the launcher treats as logged
        // out.
        assertEquals("", leer("user.txt"));
    }

    @Test
    public void perfilMuestraDatosYPuestosYCerrarSesionVaciaElFichero() throws Exception {
        entrar("luis@example.com", "luis123");
        LoadingActivity inicio = arrancarApp();
        inicio.findViewById(R.id.btPerfil).performClick();
        PerfilActivity perfil = siguiente(inicio, PerfilActivity.class);
        esperar();
        assertEquals("luis", texto(perfil, R.id.tvNombre));
        assertEquals("P: 800", texto(perfil, R.id.tvPuntos));
        assertEquals("R: 300", texto(perfil, R.id.tvRecord));
        // The position labels are ranks over all users, one by points and one by record, as in the
        // ranking screens.
        assertEquals("P: 2º", texto(perfil, R.id.tvPuntosClas));
        assertEquals("R: 1º", texto(perfil, R.id.tvRecordClas));

        perfil.findViewById(R.id.btCerrarSesion).performClick();
        assertTrue(perfil.isFinishing());
        // Logging out empties user.txt instead of deleting it, leaving a zero-length file for
        // LoadingActivity's length check.
        assertEquals("", leer("user.txt"));
    }
}
