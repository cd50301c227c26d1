/*
 * Holds the third party's name, mobile number and a note, all fixed at construction. Being
 * Serializable, it can travel in an Intent under EXTRA_KEY. No value is checked, so null or empty
 * fields pass through.
 */
package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * Another person the client requests the trip for.
 */
public class ClienteTerceiro implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.ClienteTerceiro";

    private final String nome;
    private final String celular;
    private final String observacao;

    public ClienteTerceiro(String nome, String celular, String observacao) {
        this.nome = nome;
        this.celular = celular;
        this.observacao = observacao;
    }

    public String getNome() {
        return nome;
    }

    public String getCelular() {
        return celular;
    }

    public String getObservacao() {
        return observacao;
    }
}
