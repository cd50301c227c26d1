/*
 * Describes one payment method as a type code, card id, description and icon. For wallet balance
 * it also holds the share of the value the method covers. Only SaldoParcial can change after
 * creation. newFaturado is the one factory here; it builds the invoiced method locally.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.content.res.Resources;

import br.com.wellaren.lib_devmobility.R;

import java.io.Serializable;

/**
 * A payment method of the client. TipoPagamentoID: 1 cash, 2 card (with its CartaoID), 3 invoiced,
 * 4 Pix, 20 wallet balance, whose SaldoParcial is the part of the value it covers.
 */
public class FormaPagamento implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.FormaPagamento";

    private long TipoPagamentoID;
    private long CartaoID;
    private String Descricao;
    private String Icone;
    private double SaldoParcial;

    /**
     * The method of an invoiced client, who pays no trip on the spot.
     */
    public static FormaPagamento newFaturado(Resources res) {
        FormaPagamento objFormaPagamento = new FormaPagamento();
        // Only the type and the localized description are set; CartaoID and SaldoParcial stay 0
        // and Icone stays null.
        objFormaPagamento.TipoPagamentoID = 3;
        objFormaPagamento.Descricao = res.getString(R.string.forma_pagamento_faturado);
        return objFormaPagamento;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getCartaoID() {
        return CartaoID;
    }

    public String getDescricao() {
        return Descricao;
    }

    public String getIcone() {
        return Icone;
    }

    public double getSaldoParcial() {
        return SaldoParcial;
    }

    public void setSaldoParcial(double saldoParcial) {
        SaldoParcial = saldoParcial;
    }
}
