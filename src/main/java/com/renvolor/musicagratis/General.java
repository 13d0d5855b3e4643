package com.renvolor.musicagratis;

/**
 * Canción elegida en la lista, que el diálogo pasa al reproductor
 */
public class General {
    /**
     * Static fields hold one selection at a time, shared by every screen until overwritten.
     */
    public static String id_cancion, idioma, titulo_cacion, autor_cancion;
    public static int nivel;
}
