/*
 * Runs when a broadcast arrives, checks a remote video list for the newest song, and posts a
 * notification with its thumbnail when that song differs from the one last seen. onReceive calls
 * goAsync and starts RecibirNoti. RecibirNoti reads the last-seen song id from ultimo.txt into the
 * shared field ultimo and downloads the list. getUltimo parses the list, and RecibirImg fetches
 * the thumbnail, compares ids, stores the new id and posts the notification. The chain ends either
 * in RecibirImg or at a failed list download, and both endings call pendingResult.finish(), so the
 * broadcast stays open until then.
 */
package com.renvolor.musicagratis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last-seen song id, filled by RecibirNoti on a worker thread and read later by RecibirImg on
     * the main thread; both tasks are inner classes of the same receiver instance, so they share
     * it.
     */
    String ultimo = "";
    private final String SOMEACTION = "com.learning.sample.tm.ACTION";
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
    /**
     * Handle returned by goAsync; it must be finished when the task chain ends so the system can
     * release the broadcast.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync lets the broadcast outlive onReceive while the two network tasks run; without it
        // the system could treat the receiver as done as soon as this method returns.
        pendingResult = goAsync();
        RecibirNoti rn = new RecibirNoti(context, intent);
        rn.execute();
    }

    public class RecibirNoti extends AsyncTask<String, String, String> {
        Context context;
        Intent intent;

        public RecibirNoti(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... f_url) {

            // The byte array is sized from the file length. When ultimo.txt is missing, length()
            // is 0, the failed open is only logged, and ultimo becomes the empty string.
            File sdcard = context.getFilesDir();
            File fileRecibido = new File(sdcard, "ultimo.txt");
            //Read text from file
            byte[] recibido = new byte[(int) fileRecibido.length()];
            try {
                FileInputStream fis = new FileInputStream(fileRecibido);
                fis.read(recibido);
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            ultimo = new String(recibido);
            String link = "http://quizapp.example/TM/controladores/controlador-videos.php?opcion=getVideos";
            // Returns the raw list body, or null when the request fails, which onPostExecute
            // treats as the signal to stop.
            return getDDBB(link);
        }

        @Override
        protected void onPostExecute(String actualizar) {
            super.onPostExecute(actualizar);
            if (actualizar != null) {
                // Only the first item of the list is used; see getUltimo.
                Video video = getUltimo(actualizar);

                RecibirImg ri = new RecibirImg(context, video, intent, "https://i.ytimg.com/vi/" + video.getId_cancion() + "/hqdefault.jpg");
                ri.execute();

            } else {
                // With no list there is no image step, so the broadcast is released here instead
                // of in RecibirImg.
                pendingResult.finish();
            }
        }
    }


    /**
     * Performs a blocking GET and returns the trimmed response body, or null when there is no
     * entity or a protocol or I/O error occurs; it has to run off the main thread, as
     * doInBackground does.
     */
    public String getDDBB(String link) {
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

    /**
     * Reads the fields of the first item:...::: block. Inside that block each key:value--- field
     * keeps its last match if a key repeats, and absent keys stay empty. Later blocks skip
     * extraction but rebuild the Video from the same values, so with at least one block the result
     * is the first item. With no block, the empty Video with level 0 is returned.
     */
    public Video getUltimo(String actualizar) {

        Video video = new Video("", "", "", "", "", "", 0);
        String id = "";
        String id_cancion = "";
        String titulo = "";
        String artista = "";
        String idioma = "";
        String genero = "";
        String nivel = "";

        Pattern el = Pattern.compile("item:(.*?):::");
        Matcher matcher = el.matcher(actualizar);

        int i = 0;

        while (matcher.find()) {
            if (i == 0) {
                Pattern el_id = Pattern.compile("id:(.*?)---");
                Matcher matcher_id = el_id.matcher(matcher.group(1));
                while (matcher_id.find()) {
                    id = matcher_id.group(1);
                }
                Pattern el_idCancion = Pattern.compile("id_cancion:(.*?)---");
                Matcher matcher_id_cancion = el_idCancion.matcher(matcher.group(1));
                while (matcher_id_cancion.find()) {
                    id_cancion = matcher_id_cancion.group(1);
                }
                Pattern el_titulo = Pattern.compile("titulo:(.*?)---");
                Matcher matcher_titulo = el_titulo.matcher(matcher.group(1));
                while (matcher_titulo.find()) {
                    titulo = matcher_titulo.group(1);
                }
                Pattern el_artista = Pattern.compile("artista:(.*?)---");
                Matcher matcher_artista = el_artista.matcher(matcher.group(1));
                while (matcher_artista.find()) {
                    artista = matcher_artista.group(1);
                }
                Pattern el_idioma = Pattern.compile("idioma:(.*?)---");
                Matcher matcher_idioma = el_idioma.matcher(matcher.group(1));
                while (matcher_idioma.find()) {
                    idioma = matcher_idioma.group(1);
                }
                Pattern el_genero = Pattern.compile("genero:(.*?)---");
                Matcher matcher_genero = el_genero.matcher(matcher.group(1));
                while (matcher_genero.find()) {
                    genero = matcher_genero.group(1);
                }
                Pattern el_nivel = Pattern.compile("nivel:(.*?)---");
                Matcher matcher_nivel = el_nivel.matcher(matcher.group(1));
                while (matcher_nivel.find()) {
                    nivel = matcher_nivel.group(1);
                }
                i++;
            }

            // nivel must hold integer text here for Integer.valueOf to build the Video.
            video = new Video(id, id_cancion, titulo, artista, idioma, genero, Integer.valueOf(nivel));
        }
        return video;
    }

    public class RecibirImg extends AsyncTask<String, Bitmap, Bitmap> {
        Context context;
        Video video;
        String link;
        Intent intent;

        public RecibirImg(Context context, Video video, Intent intent, String link) {
            this.context = context;
            this.video = video;
            this.link = link;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... f_url) {
            // Downloads and decodes the thumbnail. An I/O failure yields null, and decodeStream
            // also returns null for data it cannot decode, so onPostExecute skips notifying in
            // both cases.
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // Notifies only when the fetched id differs from the one read from ultimo.txt;
                // stored abc123 and fetched abc123 means nothing is written or shown.
                if (!ultimo.equals(video.getId_cancion())) {
                    String texto = "";
                    // The en and es checks form one chain, but fr and it are separate ifs, so a
                    // later match overwrites texto. For example, idioma "en,it" ends with the
                    // Italian text, and a value matching none leaves texto empty.
                    if (video.getIdioma().contains("en")) {
                        texto = context.getString(R.string.aprende_en) + " " + video.getArtista() + " - " + video.getTitulo();
                    } else if (video.getIdioma().contains("es")) {
                        texto = context.getString(R.string.aprende_es) + " " + video.getArtista() + " - " + video.getTitulo();
                    }
                    if (video.getIdioma().contains("fr")) {
                        texto = context.getString(R.string.aprende_fr) + " " + video.getArtista() + " - " + video.getTitulo();
                    }
                    if (video.getIdioma().contains("it")) {
                        texto = context.getString(R.string.aprende_it) + " " + video.getArtista() + " - " + video.getTitulo();
                    }

                    File sdcard = context.getFilesDir();
                    File fileUltimo = new File(sdcard, "ultimo.txt");
                    // Both saving the id and notifying depend on ultimo.txt already existing;
                    // nothing in this receiver creates it, so without the file nothing is written
                    // or shown.
                    if (fileUltimo.exists()) {
                        try {
                            FileOutputStream fstream = new FileOutputStream(fileUltimo);
                            fstream.write(video.getId_cancion().getBytes());
                            fstream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The id is saved before the action check, so a broadcast with another
                        // action still marks the song as seen without notifying.
                        if (SOMEACTION.equals(intent.getAction())) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Channels are needed from Android O onward; older versions rely on
                            // the vibration and sound set on the builder instead.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                        "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);

                                // Configure the notification channel.
                                mChannel.setDescription("New Song");

                                mChannel.enableLights(true);
                                // Sets the notification light color for notifications posted to this
                                // channel, if the device supports this feature.
                                mChannel.setLightColor(Color.RED);

                                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

                                mChannel.enableVibration(true);

                                mNotificationManager.createNotificationChannel(mChannel);
                            }

                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                                            .setVibrate(new long[] {0, 100, 100, 100, 100, 100})
                                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                            .setSmallIcon(R.mipmap.ic_launcher_round)
                                            .setStyle(new NotificationCompat.BigPictureStyle()
                                                    .bigPicture(bitmap))
                                            .setContentTitle(video.getTitulo())
                                            .setAutoCancel(true)
                                            .setContentText(texto);
                            // This local intent shadows the field for the rest of the block.
                            // Tapping the notification opens LoadingActivity, and request code 0
                            // with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                            // notifications.
                            Intent intent = new Intent(context, LoadingActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent);
                            // The fixed NOTIFICATION_ID makes each new song replace the previous
                            // notification instead of stacking.
                            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                        }
                    }
                }
            }
            // Reached on every outcome of the image step, including a null bitmap or a repeated
            // id, so the broadcast is released once this step runs.
            pendingResult.finish();
        }
    }

}
