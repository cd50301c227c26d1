/*
 * Reads a client's request from server JSON using one shared date format. From it, it derives the
 * destination lists, the pause state and the wait countdown. decodeJson and decodeJsonList are the
 * entry points. The destination getters filter lstDestino on each Destino's return-leg and arrival
 * flags. The route arrives later through setRota and is transient, so serializing the object loses
 * it.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.content.Context;
import android.content.res.Resources;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.location.AppLatLng;
import br.com.wellaren.lib_devmobility.location.Directions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A client's request as the server returns it, read by Gson: field names are the JSON keys.
 * Dates come as "yyyy-MM-dd'T'HH:mm:ss".
 */
public class SolicitacaoCliente implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente";

    private Solicitacao objSolicitacao;
    /**
     * Gson runs the implicit no-args constructor, so a response with no lstDestino key still gives
     * an empty list.
     */
    private List<Destino> lstDestino = new ArrayList<>();
    private Pix objPix;
    private Avaliacao objAvaliacao;
    private boolean PermiteReceberGorjeta;
    private boolean FcmClienteInvalido;
    private boolean Agendamento;
    private boolean Pausado;
    private boolean PrestadorOutraViagem;
    private double OutraViagemLat;
    private double OutraViagemLon;
    private double ValorTotal;
    private double ValorRetiradaPassageiro;
    private boolean UtilizaAvisoRecalculoRetirada;
    private int ToleranciaEspera;
    private long SegundosPausadoEsperaAtual;
    /**
     * transient is skipped both by Java serialization and by Gson, so a decoded object always
     * starts with no route.
     */
    private transient Directions rota;

    private static Gson gson() {
        // A new Gson on each call. The pattern has no zone, so dates are read in the device's
        // default time zone.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    public static SolicitacaoCliente decodeJson(String json) {
        return gson().fromJson(json, SolicitacaoCliente.class);
    }

    public static List<SolicitacaoCliente> decodeJsonList(String json) {
        // The TypeToken keeps the element type, so Gson builds SolicitacaoCliente items instead of
        // generic maps.
        return gson().fromJson(json, new TypeToken<ArrayList<SolicitacaoCliente>>() {}.getType());
    }

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    /**
     * The destinations without the leg back to the origin.
     */
    public List<Destino> getLstDestinoSemRetorno() {
        List<Destino> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            if (!destino.isRetorno()) {
                list.add(destino);
            }
        }
        return list;
    }

    /**
     * The ID of destination seq (1-based, return leg left out), or 0 when there is none.
     */
    public long getDestinoIDSemRetorno(int seq) {
        List<Destino> list = getLstDestinoSemRetorno();
        // seq is 1-based and must be at least 1. With destinations A and B plus a return leg, seq
        // 2 gives B and seq 3 gives 0.
        return seq <= list.size() ? list.get(seq - 1).getDestinoID() : 0;
    }

    public boolean isDestinoChegou(int seq) {
        List<Destino> list = getLstDestinoSemRetorno();
        // The same lookup. The && stops a seq past the end before it indexes the list, and returns
        // false instead.
        return seq <= list.size() && list.get(seq - 1).isChegou();
    }

    /**
     * The points still to reach, or all of them with incluirChegou.
     */
    public List<AppLatLng> getListAppLatLngDestino(boolean incluirChegou) {
        List<AppLatLng> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            // Unlike the two methods above, this keeps the return leg. Only the arrival flag
            // filters.
            if (incluirChegou || !destino.isChegou()) {
                list.add(destino.getAppLatLng());
            }
        }
        return list;
    }

    public Pix getObjPix() {
        return objPix;
    }

    public Avaliacao getObjAvaliacao() {
        return objAvaliacao;
    }

    public boolean isPermiteReceberGorjeta() {
        return PermiteReceberGorjeta;
    }

    public boolean isFcmClienteInvalido() {
        return FcmClienteInvalido;
    }

    public boolean isAgendamento() {
        return Agendamento;
    }

    /**
     * Paused only while the provider is on the way or on the trip.
     */
    public boolean isPausadoAux() {
        // Expects objSolicitacao to be present. The Pausado flag alone does not count during
        // searching or after the trip.
        return Pausado && (objSolicitacao.isAguardando() || objSolicitacao.isViagem());
    }

    public void setSegundosPausadoEsperaAtual(long segundosPausadoEsperaAtual) {
        // Updated by the caller while the pause runs; getTempoEsperaPausaAuxMillis reads it.
        SegundosPausadoEsperaAtual = segundosPausadoEsperaAtual;
    }

    /**
     * Length of the wait countdown in ms: the tolerance seconds still left, which go negative once
     * it is used up, plus offsetSeconds. 0 or less means the wait outlasted even the offset.
     */
    public long getTempoEsperaPausaAuxMillis(Context context, int offsetSeconds) {
        // Example: a tolerance of 5 minutes, 240 s paused and an offset of 30 give (300 - 240 +
        // 30) * 1000 = 90000 ms. The 60L keeps the whole product in long arithmetic.
        return (ToleranciaEspera * 60L - SegundosPausadoEsperaAtual + offsetSeconds) * 1000;
    }

    public int getToleranciaEspera() {
        return ToleranciaEspera;
    }

    public CharSequence getMensagemExibidaAoEsperar(Resources res) {
        return res.getString(R.string.msg_maps_pausado_balloon, ToleranciaEspera);
    }

    public boolean isPrestadorOutraViagem() {
        return PrestadorOutraViagem;
    }

    public AppLatLng getOutraViagemAppLatLng() {
        return new AppLatLng(OutraViagemLat, OutraViagemLon);
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public boolean isUtilizaAvisoRecalculoRetirada() {
        return UtilizaAvisoRecalculoRetirada;
    }

    public void setRota(Directions rota) {
        this.rota = rota;
    }
}
