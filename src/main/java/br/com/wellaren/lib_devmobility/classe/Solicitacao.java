package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;
import java.util.Date;

/**
 * The request itself, inside SolicitacaoCliente. Field names are the server's JSON keys.
 */
public class Solicitacao implements Serializable {

    private long SolicitacaoID;
    private long PrestadorID;
    private Date DataHoraCriacao;
    private Date DataHoraAgendamento;
    private String OrigemEndereco;
    private String DevolucaoObjeto;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public Date getDataHoraAgendamento() {
        return DataHoraAgendamento;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public String getDevolucaoObjeto() {
        return DevolucaoObjeto;
    }
}
