/*
 * Holds a request's Pix copy-and-paste code and charge value, read only through getters and passed
 * between screens under EXTRA_KEY.
 */
package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * The Pix charge of a request: the code to copy into the bank's app, and its value.
 */
public class Pix implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.Pix";

    private String Codigo;
    private double Valor;

    public String getCodigo() {
        return Codigo;
    }

    public double getValor() {
        return Valor;
    }
}
