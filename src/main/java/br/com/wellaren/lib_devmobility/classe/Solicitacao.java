/*
 * Carries the state of one request as the server sent it, and offers getters only. The two status
 * checks tie statuses 2 and 3 to the phases that SolicitacaoCliente.isPausadoAux relies on. The
 * origin coordinates become a new AppLatLng on each call.
 */
package br.com.wellaren.lib_devmobility.classe;

import br.com.wellaren.lib_devmobility.location.AppLatLng;

import java.io.Serializable;
import java.util.Date;

/**
 * The request itself, inside SolicitacaoCliente. Field names are the server's JSON keys.
 * StatusSolicitacaoID: 1 searching, 2 provider on the way, 3 on the trip, 4 finished, 5 cancelled
 * by the provider, 6 closed, 7 and 8 no provider found, 9 cancelled by the administrator, 10 to be
 * queried again, 12 waiting for the Pix payment. The counters only grow.
 */
public class Solicitacao implements Serializable {

    private long SolicitacaoID;
    private long StatusSolicitacaoID;
    private long PrestadorID;
    /**
     * Because these counters only grow, a value larger than one seen before means the provider or
     * the route changed since then.
     */
    private int PrestadorAlterado;
    private int TrajetoAlterado;
    private boolean PrestadorChegouOrigem;
    private Date DataHoraCriacao;
    private Date DataHoraAgendamento;
    private String NomeContato;
    private String OrigemEndereco;
    private double OrigemLat;
    private double OrigemLon;
    private String OrigemCidadeOriginal;
    private String OrigemEstadoOriginal;
    private String DevolucaoObjeto;
    private String CodigoVerificador_1;
    private String CodigoVerificador_2;
    private String CodigoVerificador_3;
    /**
     * This is the only code with a default. Gson runs the implicit no-args constructor, so this
     * stays "" when the JSON omits the key, while the other three codes stay null.
     */
    private String CodigoVerificador_4 = "";

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public boolean isAguardando() {
        // True only for status 2; searching (1) and every later status return false.
        return StatusSolicitacaoID == 2;
    }

    public boolean isViagem() {
        return StatusSolicitacaoID == 3;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public int getPrestadorAlterado() {
        return PrestadorAlterado;
    }

    public int getTrajetoAlterado() {
        return TrajetoAlterado;
    }

    public boolean getPrestadorChegouOrigem() {
        return PrestadorChegouOrigem;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public Date getDataHoraAgendamento() {
        return DataHoraAgendamento;
    }

    public String getNomeContato() {
        return NomeContato;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public AppLatLng getOrigemAppLatLng() {
        // When the JSON has no origin coordinates the primitives stay 0, and this returns 0/0.
        return new AppLatLng(OrigemLat, OrigemLon);
    }

    public String getOrigemCidadeOriginal() {
        return OrigemCidadeOriginal;
    }

    public String getOrigemEstadoOriginal() {
        return OrigemEstadoOriginal;
    }

    public String getDevolucaoObjeto() {
        return DevolucaoObjeto;
    }

    public String getCodigoVerificador_1() {
        return CodigoVerificador_1;
    }

    public String getCodigoVerificador_2() {
        return CodigoVerificador_2;
    }

    public String getCodigoVerificador_3() {
        return CodigoVerificador_3;
    }

    public String getCodigoVerificador_4() {
        return CodigoVerificador_4;
    }
}
