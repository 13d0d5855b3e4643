/*
 * Holds one user as parsed from the service's response: name, email, accumulated points, and
 * record. Every value is kept as a String, exactly as it was cut from the text.
 */
package com.renvolor.musicagratis;

/**
 * Clase para recoger usuario (Clasificación)
 */
public class User {
    /**
     * Record and points stay as text; the record is only converted to int when the ranking
     * compares records, and a missing field arrives as "".
     */
    private String nombre_user, email, puntos_acumulados, record;

    public User(String nombre_user, String email, String puntos_acumulados, String record) {
        this.nombre_user = nombre_user;
        this.email = email;
        this.puntos_acumulados = puntos_acumulados;
        this.record = record;
    }

    public String getNombre_user() {
        return nombre_user;
    }

    public void setNombre_user(String nombre_user) {
        this.nombre_user = nombre_user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPuntos_acumulados() {
        return puntos_acumulados;
    }

    public void setPuntos_acumulados(String puntos_acumulados) {
        this.puntos_acumulados = puntos_acumulados;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }
}
