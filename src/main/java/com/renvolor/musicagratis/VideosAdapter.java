/*
 * Fills RecyclerView rows from a list of Video records, showing title, artist, a flag picked from
 * the language code, a coloured circle for the level, and a thumbnail downloaded on a background
 * task. Tapping a thumbnail copies that row's fields into static fields of General and opens a
 * dialog. Both of the dialog's buttons start ReproductorActivity with extras read back from
 * General, not from the row. This means the thumbnail click must run before either button.
 */
package com.renvolor.musicagratis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Keeps the list reference it was given and reads it on every count and bind, so the list must be
 * non-null and each Video must return a non-null language code.
 */
public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideoVewHolder>{
    private List<Video> items;
    private Activity mContext;

    /**
     * Looks up the row's child views once per inflated row, so later binds of a recycled row reuse
     * them without searching again.
     */
    public static class VideoVewHolder extends RecyclerView.ViewHolder {

        public ImageView ivImagen;
        public ImageView ivBandera;
        public ImageView ivNivel;
        public TextView tvTitulo;
        public TextView tvAutor;

        public VideoVewHolder(View v) {
            super(v);
            ivImagen = (ImageView) v.findViewById(R.id.ivImagen);
            ivBandera = (ImageView) v.findViewById(R.id.ivBandera);
            ivNivel = (ImageView) v.findViewById(R.id.ivNivel);
            tvTitulo = (TextView) v.findViewById(R.id.tvTitulo);
            tvAutor = (TextView) v.findViewById(R.id.tvAutor);

        }
    }

    public VideosAdapter(List<Video> items, Activity context) {
        this.items = items;
        this.mContext=context;
    }
    public int getItemCount() {
        return items.size();
    }

    /**
     * attachToRoot is false because RecyclerView attaches the returned row itself; the parent is
     * passed only so the layout parameters are applied.
     */
    public VideoVewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item, viewGroup, false);
        return new VideoVewHolder(view);
    }

    public void onBindViewHolder(VideoVewHolder viewHolder, final int i) {
        viewHolder.tvTitulo.setText(items.get(i).getTitulo());
        viewHolder.tvAutor.setText(items.get(i).getArtista());
        // Exact matches are tested before the matching contains test, so order matters: "en_US"
        // gives the US flag, "en_GB" falls to contains("en") and gives the UK flag, "es_LAT" gives
        // Mexico and "es_ES" gives Spain. The final else clears the image so a recycled row does
        // not keep an earlier flag.
        if(items.get(i).getIdioma().equals("en_US")){
            viewHolder.ivBandera.setImageResource(R.drawable.unitedstates);
        }else if(items.get(i).getIdioma().contains("en")){
            viewHolder.ivBandera.setImageResource(R.drawable.unitedkingdom);
        }else if(items.get(i).getIdioma().equals("es_LAT")){
            viewHolder.ivBandera.setImageResource(R.drawable.mexico);
        }else if(items.get(i).getIdioma().contains("es")){
            viewHolder.ivBandera.setImageResource(R.drawable.spain);
        }else if(items.get(i).getIdioma().contains("it")){
            viewHolder.ivBandera.setImageResource(R.drawable.italy);
        }else if(items.get(i).getIdioma().contains("fr")){
            viewHolder.ivBandera.setImageResource(R.drawable.france);
        }else{
            viewHolder.ivBandera.setImageDrawable(null);
        }

        // Only levels 1 to 3 set an image. Any other value shows none.
        if(items.get(i).getNivel()==1){
            viewHolder.ivNivel.setImageResource(R.drawable.circlegreen);
        }else if(items.get(i).getNivel()==2){
            viewHolder.ivNivel.setImageResource(R.drawable.circleyellow);
        }else if(items.get(i).getNivel()==3){
            viewHolder.ivNivel.setImageResource(R.drawable.circlered);
        }else{
            viewHolder.ivNivel.setImageDrawable(null);
        }
        RecibirImg recibirImg=new RecibirImg(mContext,viewHolder.ivImagen,"https://i.ytimg.com/vi/"+items.get(i).getId_cancion()+"/hqdefault.jpg");
        recibirImg.execute();

        viewHolder.tvAutor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // The listener captures the position i as it was at bind time and reads items at that
        // index when tapped.
        viewHolder.ivImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These static fields are the only path by which the selection reaches
                // createSimpleDialog's buttons.
                General.id_cancion=items.get(i).getId_cancion();
                General.idioma=items.get(i).getIdioma();
                General.titulo_cacion= items.get(i).getTitulo();
                General.autor_cancion=items.get(i).getArtista();
                General.nivel=items.get(i).getNivel();

                createSimpleDialog();
            }
        });
    }




    /**
     * Downloads one image from the link fixed in the constructor; the params passed to execute are
     * not used.
     */
    public class RecibirImg extends AsyncTask<String, Bitmap, Bitmap> {
        String link;
        Context context;
        ImageView imagView;
        public RecibirImg(Activity context,ImageView imageView,String link) {
            this.context=context;
            this.imagView=imageView;
            this.link=link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Opens the connection, decodes the whole response stream into a Bitmap, then closes
            // the stream and disconnects. decodeStream returns null if the data is not a decodable
            // image.
            try {
                URL url=new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;

            } catch (IOException e) {
                // On an IOException the task returns null, and onPostExecute clears the view.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the UI thread. A decoded bitmap is shown and the view is tagged "1"; a null
            // result clears the view.
            if(bitmap!=null){
                imagView.setImageBitmap(bitmap);
                imagView.setTag("1");
            }else{
                imagView.setImageDrawable(null);
            }
        }
    }

    /**
     * Builds a dialog with no title bar from ventana_juego and shows it. Each button starts the
     * player and then dismisses the dialog.
     */
    public void createSimpleDialog(){
        final Dialog dialog = new Dialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ventana_juego);
        Button btFacil = (Button)dialog.findViewById(R.id.btFacil);
        Button btSoloEscuchar=(Button)dialog.findViewById(R.id.btSoloEscuchar);

        btFacil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored level unchanged. nivel is put twice, both times with the same
                // value.
                Intent intent=new Intent(mContext,ReproductorActivity.class);
                intent.putExtra("nivel",General.nivel);
                intent.putExtra("idioma",General.idioma);
                intent.putExtra("id_cancion", General.id_cancion);
                intent.putExtra("titulo_cancion",General.titulo_cacion);
                intent.putExtra("autor_cancion",General.autor_cancion);
                intent.putExtra("nivel",General.nivel);
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });

        btSoloEscuchar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras match btFacil's, but the later putExtra with the key nivel replaces
                // the first value.
                Intent intent=new Intent(mContext,ReproductorActivity.class);
                intent.putExtra("nivel",General.nivel);
                intent.putExtra("idioma",General.idioma);
                intent.putExtra("id_cancion",General.id_cancion);
                intent.putExtra("titulo_cancion",General.titulo_cacion);
                intent.putExtra("autor_cancion",General.autor_cancion);
                // nivel 0: listen-only mode
                intent.putExtra("nivel",0);
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }



}
