/*
 * Binds a list of User rows to item_clasificacion rows for a ranking list, writing the 1-based
 * position, the name, and either accumulated points or record, as chosen by the flag given at
 * construction. RecyclerView calls onCreateViewHolder to inflate a row and onBindViewHolder to
 * fill it for each position. The list reference is kept as given, so each bind reads whatever the
 * caller's list holds at that moment.
 */
package com.renvolor.musicagratis;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ClasAdapter extends RecyclerView.Adapter<ClasAdapter.ClasViewHolder> {
    private List<User> items;
    private Activity mContext;
    /**
     * True selects accumulated points for the third column and false selects the record. The
     * choice is fixed for the adapter's lifetime.
     */
    private boolean clasificacion;

    public static class ClasViewHolder extends RecyclerView.ViewHolder {

        public TextView tvPosicion;
        public TextView tvNombre;
        public TextView tvPuntos;

        public ClasViewHolder(View v) {
            super(v);
            tvPosicion = (TextView) v.findViewById(R.id.tvPosicion);
            tvNombre = (TextView) v.findViewById(R.id.tvNombre);
            tvPuntos = (TextView) v.findViewById(R.id.tvPuntos);
        }
    }

    public ClasAdapter(List<User> items, Activity context, boolean clasificacion) {
        this.items = items;
        this.mContext = context;
        this.clasificacion = clasificacion;
    }

    public int getItemCount() {
        return items.size();
    }

    public ClasViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_clasificacion, viewGroup, false);
        return new ClasViewHolder(view);
    }

    public void onBindViewHolder(ClasViewHolder viewHolder, int i) {
        // The position is the list index plus one with an ordinal sign appended, so index 0 shows
        // as 1º; the item order is therefore the ranking, and the adapter sorts nothing.
        viewHolder.tvPosicion.setText(String.valueOf(i + 1) + "\u00ba");
        viewHolder.tvNombre.setText(items.get(i).getNombre_user());
        // Por puntos o por récord, según la clasificación elegida
        if (clasificacion) {
            viewHolder.tvPuntos.setText(items.get(i).getPuntos_acumulados());
        } else {
            viewHolder.tvPuntos.setText(items.get(i).getRecord());
        }
    }
}
