/*
 * Holds one song record parsed from the server list. id and genero are stored but have no getter,
 * while id_cancion, titulo, artista, idioma and nivel are read through getters, and no setters
 * exist.
 */
package com.renvolor.musicagratis;

/**
 * Clase para recoger canción (lista de vídeos)
 */
public class Video {
    private String id, id_cancion, titulo, artista, idioma, genero;
    private int nivel;

    public Video(String id, String id_cancion, String titulo, String artista, String idioma, String genero, int nivel) {
        this.id = id;
        this.id_cancion = id_cancion;
        this.titulo = titulo;
        this.artista = artista;
        this.idioma = idioma;
        this.genero = genero;
        this.nivel = nivel;
    }

    public String getId_cancion() {
        return id_cancion;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getArtista() {
        return artista;
    }

    public String getIdioma() {
        return idioma;
    }

    public int getNivel() {
        return nivel;
    }
}
