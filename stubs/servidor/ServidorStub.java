/*
 * Stand-in for the app's servers, which can't be had here: the users and songs controllers
 * (controlador-users.php, controlador-videos.php, on port 80 for both user hosts) and the
 * thumbnail host (https, port 443). It keeps the users and songs of stubs/datos.txt in memory,
 * with what the app registers while it runs, and answers in the app's "item:...:::" form.
 * The hosts file stubs/hosts points the app's host names at this machine; the https key is the
 * keystore that the test JVM trusts (javax.net.ssl.trustStore), made by the build.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorStub {
    private static final String USERS = "/TM/controladores/controlador-users.php";
    private static final String VIDEOS = "/TM/controladores/controlador-videos.php";

    // nombre_user, email, pass (MD5), puntos_acumulados, record
    private final List<String[]> usuarios = new ArrayList<>();
    // id, id_cancion, titulo, artista, idioma, genero, nivel
    private final List<String[]> canciones = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public ServidorStub() throws IOException {
        for (String linea : Files.readAllLines(Paths.get("stubs/datos.txt"), StandardCharsets.UTF_8)) {
            String[] campos = linea.split("\\|");
            if (campos[0].equals("usuario")) {
                usuarios.add(Arrays.copyOfRange(campos, 1, 6));
            } else if (campos[0].equals("cancion")) {
                canciones.add(Arrays.copyOfRange(campos, 1, 8));
            }
        }
    }

    public void start() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        http.createContext("/TM/controladores/", ex -> {
            String respuesta = responder(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
            enviar(ex, respuesta == null ? 404 : 200, "text/plain; charset=UTF-8",
                    respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8));
        });
        http.start();

        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(almacen, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] miniatura = Files.readAllBytes(Paths.get("stubs/miniatura.png"));
        // /vi/<id_cancion>/hqdefault.jpg
        https.createContext("/vi/", ex -> {
            String[] partes = ex.getRequestURI().getPath().split("/");
            boolean existe = partes.length == 4 && partes[3].equals("hqdefault.jpg") && cancion(partes[2]) != null;
            enviar(ex, existe ? 200 : 404, "image/png", existe ? miniatura : new byte[0]);
        });
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The body that the server answers for a path and its raw query, or null for an unknown one. */
    public synchronized String responder(String ruta, String query) {
        Map<String, String> p = new HashMap<>();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String opcion = p.getOrDefault("opcion", "");
        StringBuilder sb = new StringBuilder();
        if (ruta.equals(USERS) && opcion.equals("getUsers")) {
            List<String[]> orden = new ArrayList<>(usuarios);
            orden.sort(Comparator.comparingInt((String[] u) -> Integer.parseInt(u[3])).reversed());
            for (String[] u : orden) {
                sb.append(usuario(u));
            }
        } else if (ruta.equals(USERS) && opcion.equals("getUser")) {
            for (String[] u : usuarios) {
                if (u[1].equals(p.get("email")) && u[2].equals(p.get("pass"))) {
                    sb.append(usuario(u));
                }
            }
        } else if (ruta.equals(USERS) && opcion.equals("registerUser")) {
            usuarios.add(new String[]{p.get("nombre_user"), p.get("email"), p.get("pass"), "0", "0"});
            sb.append("ok");
        } else if (ruta.equals(VIDEOS) && opcion.equals("getVideos")) {
            List<String[]> orden = new ArrayList<>(canciones);
            orden.sort(Comparator.comparingInt((String[] c) -> Integer.parseInt(c[0])).reversed());
            for (String[] c : orden) {
                sb.append("item:id:").append(c[0]).append("---id_cancion:").append(c[1])
                        .append("---titulo:").append(c[2]).append("---artista:").append(c[3])
                        .append("---idioma:").append(c[4]).append("---genero:").append(c[5])
                        .append("---nivel:").append(c[6]).append("---:::");
            }
        } else {
            return null;
        }
        return sb.toString();
    }

    private static String usuario(String[] u) {
        return "item:nombre_user:" + u[0] + "---email:" + u[1] + "---puntos_acumulados:" + u[3]
                + "---record:" + u[4] + "---:::";
    }

    private synchronized String[] cancion(String idCancion) {
        for (String[] c : canciones) {
            if (c[1].equals(idCancion)) {
                return c;
            }
        }
        return null;
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
