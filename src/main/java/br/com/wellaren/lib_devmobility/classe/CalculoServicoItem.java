/*
 * Describes one priced service option: its name, total and suggested values, dynamic pricing data,
 * whether the client may suggest a value, and an optional message with a pop-up flag. Only
 * ValorSugerido and the payment method can change after creation. ServicoItemAdapter sets the
 * payment method on every item, so the item the client picks already carries it.
 */
package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * A service option priced for a route, as ServicoItem/CalcularValores returns it. Field names are
 * the server's JSON keys; the JSON is sent back as it came.
 */
public class CalculoServicoItem implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.CalculoServicoItem";

    private long ServicoItemID;
    private String ServicoNome;
    private String Mensagem;
    private boolean ExibeMensagemPopUp;
    private double ValorTotal;
    private double ValorSugerido;
    private double ValorTarifaMinimaDinamica;
    private double FatorTabelaDinamica;
    private boolean PermiteSugerirValorMenor;
    private boolean PermiteClienteSugerirValor;
    private boolean PrestadorFavorito;
    private double SaldoPendente;
    private long TipoClienteID;
    private FormaPagamento objFormaPagamento;

    public long getServicoItemID() {
        return ServicoItemID;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public boolean isExibeMensagemPopUp() {
        return ExibeMensagemPopUp;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getValorSugerido() {
        return ValorSugerido;
    }

    /**
     * Holds the value the client proposes; nothing here checks it against ValorTotal or the
     * permission flags.
     */
    public void setValorSugerido(double valorSugerido) {
        ValorSugerido = valorSugerido;
    }

    public double getValorTarifaMinimaDinamica() {
        return ValorTarifaMinimaDinamica;
    }

    /**
     * The dynamic factor, 1 when the server sends none.
     */
    public double getFatorTabelaDinamicaAux() {
        // Examples: a factor left at 0 gives 1, a negative factor also gives 1, and 1.5 is
        // returned as it is.
        return FatorTabelaDinamica > 0 ? FatorTabelaDinamica : 1;
    }

    public boolean isPermiteSugerirValorMenor() {
        return PermiteSugerirValorMenor;
    }

    public boolean isPermiteClienteSugerirValor() {
        return PermiteClienteSugerirValor;
    }

    public boolean isPrestadorFavorito() {
        return PrestadorFavorito;
    }

    public double getSaldoPendente() {
        return SaldoPendente;
    }

    public long getTipoClienteID() {
        return TipoClienteID;
    }

    public void setObjFormaPagamento(FormaPagamento objFormaPagamento) {
        this.objFormaPagamento = objFormaPagamento;
    }
}
