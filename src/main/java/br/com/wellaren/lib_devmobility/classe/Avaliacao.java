/*
 * Carries a rating's id and grade, which are read only through getters. EXTRA_KEY names it when it
 * is passed in an Intent, which its Serializable type allows.
 */
package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * A rating given to a request's provider.
 */
public class Avaliacao implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.Avaliacao";

    private long AvaliacaoID;
    private int Nota;

    public long getAvaliacaoID() {
        return AvaliacaoID;
    }

    public int getNota() {
        return Nota;
    }
}
