/*
 * Mutable pair of two int values, with a getter and a setter for each.
 */
package com.renvolor.musicagratis;

public class Tiempo {
    int tiempo1, tiempo2;

    public Tiempo(int tiempo1, int tiempo2) {
        this.tiempo1 = tiempo1;
        this.tiempo2 = tiempo2;
    }

    public int getTiempo1() {
        return tiempo1;
    }

    public int getTiempo2() {
        return tiempo2;
    }

    public void setTiempo1(int tiempo1) {
        this.tiempo1 = tiempo1;
    }

    public void setTiempo2(int tiempo2) {
        this.tiempo2 = tiempo2;
    }
}
