/*
 * Describes a discount coupon and computes what it takes off a trip value, plus the texts shown
 * for it. getMsgAlerta checks eligibility for a chosen payment, service and total. getDesconto
 * gives the raw discount: getTextDesconto subtracts it for display, and
 * SolicitacaoDestino.getValorDesconto reports it as is. getTextDescontoComplemento describes the
 * percentage rule and its cap.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.content.res.Resources;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.util.AppUtil;

import java.io.Serializable;

/**
 * A coupon. TipoDesconto 1 takes ValorDesconto percent of the value, at most ValorMaximoDesconto
 * when that is set; 2 takes ValorDesconto itself. TipoPagamentoID and ServicoItemID, when not 0,
 * restrict it to that payment type and service; ValorMinimo is the least trip value it takes.
 */
public class Promocao implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.Promocao";

    private long PromocaoID;
    private String Descricao;
    private int TipoDesconto;
    private double ValorDesconto;
    private double ValorMaximoDesconto;
    private double ValorMinimo;
    private long TipoPagamentoID;
    private long ServicoItemID;

    public long getPromocaoID() {
        return PromocaoID;
    }

    public String getDescricao() {
        return Descricao;
    }

    /**
     * Why the coupon does not apply to this choice, or "" when it does.
     */
    public String getMsgAlerta(Resources res, long tipoPagamentoID, long servicoItemID, double valorTotal) {
        // Checks run in the order payment, service, then minimum value, so only the first failing
        // reason is returned. A 0 in the coupon's payment or service ID matches any choice.
        if (TipoPagamentoID != 0 && TipoPagamentoID != tipoPagamentoID) {
            return res.getString(R.string.msg_promocao_forma_pagamento);
        } else if (ServicoItemID != 0 && ServicoItemID != servicoItemID) {
            return res.getString(R.string.msg_promocao_servico);
        } else if (valorTotal < ValorMinimo) {
            // Example: ValorMinimo 20 and valorTotal 15 return the minimum-value message with 20
            // formatted through AppUtil.
            return res.getString(R.string.msg_promocao_valor_minimo, AppUtil.formatValor(res, ValorMinimo));
        }
        return "";
    }

    /**
     * The item's value with the discount taken off.
     */
    public CharSequence getTextDesconto(Resources res, CalculoServicoItem objItem) {
        // Clamped at 0, so a fixed discount of 15 on a total of 10 shows 0 rather than a negative
        // value.
        return AppUtil.formatValor(res, Math.max(0, objItem.getValorTotal() - getDesconto(objItem.getValorTotal())));
    }

    /**
     * For a percentage, the percentage and its cap; a fixed discount has no complement.
     */
    public CharSequence getTextDescontoComplemento(Resources res, CalculoServicoItem objItem) {
        if (TipoDesconto != 1) {
            return "";
        }
        // The int cast drops decimals, so a 12.5 percent coupon is shown as 12.
        String percentual = String.valueOf((int) ValorDesconto);
        return ValorMaximoDesconto > 0 ? res.getString(R.string.promocao_desconto_percentual_maximo, percentual, AppUtil.formatValor(res, ValorMaximoDesconto))
                : res.getString(R.string.promocao_desconto_percentual, percentual);
    }

    /**
     * Package-private, and called with the item total. Example for type 1 with ValorDesconto 10
     * and a cap of 5: a total of 80 gives min(8, 5) = 5, and with the cap at 0 it gives 8. Any
     * other type returns ValorDesconto whatever the total is.
     */
    double getDesconto(double valorTotal) {
        if (TipoDesconto != 1) {
            return ValorDesconto;
        }
        double desconto = valorTotal * ValorDesconto / 100;
        return ValorMaximoDesconto > 0 ? Math.min(desconto, ValorMaximoDesconto) : desconto;
    }
}
