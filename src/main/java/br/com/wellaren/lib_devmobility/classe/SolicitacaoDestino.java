/*
 * Builds a trip quote step by step and carries it between components as a Parcelable. The origin
 * is set and then completed with city and state. Destinations are set from geocodes and completed
 * one by one. The route, service item, payment and coupon follow, and the getters derive distance,
 * time, values and the server's city list from them. writeToParcel and the Parcel constructor must
 * keep the same field order, because Parcel reads values back by position.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.wellaren.lib_devmobility.location.AppLatLng;
import br.com.wellaren.lib_devmobility.location.Directions;
import br.com.wellaren.lib_devmobility.location.Geocode;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A trip being quoted and requested on the map screen: origin, destinations, route, chosen
 * service and payment, coupon and contact. Parcelable, so it is the one model that travels with
 * putParcelable. The token tells this quote from any that replaced it.
 */
public class SolicitacaoDestino implements Parcelable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino";

    /** A pickup farther than this from the GPS fix, or a new pickup this far from the old, counts as different. */
    private static final double TOLERANCIA_ORIGEM_METROS = 200;

    /**
     * A new random value for each new quote. The Parcel constructor overwrites it, so a copy
     * rebuilt from a Parcel keeps the token and still matches.
     */
    private long token = new Random().nextLong();
    private Geocode origem;
    private String cidadeDesc, estadoSigla;
    /**
     * Stays false until completarOrigem runs. setOrigem resets it, so every new origin needs
     * completing again.
     */
    private boolean flagOrigemCompleto;
    /**
     * A pickup that has been chosen but not yet applied; verificarToleranciaOrigemRecalculo
     * compares it with origem.
     */
    private Geocode newOrigemGeocode;
    private ArrayList<Destino> lstDestino = new ArrayList<>();
    private Date dataHoraAgendamento;
    private boolean prestadorFavorito;
    private String nomeContato, celularContato, observacao;
    private Directions objDirections;
    private boolean flagNewDirections;
    private long simulacaoID;
    /**
     * Kept as raw text; this class stores, returns and parcels it but never parses it.
     */
    private String jsonLstCalculoServicoItem;
    private CalculoServicoItem objCalculoServicoItem;
    private String jsonCalculoServicoItem;
    private long tipoPagamentoID, cartaoID;
    private Promocao objPromocao;
    private String getnetDeviceFingerprint;

    /**
     * For a brand-new quote; the private Parcel constructor rebuilds an existing one.
     */
    public SolicitacaoDestino() {
    }

    public long getToken() {
        return token;
    }

    public void setOrigem(Geocode origem) {
        // origem must not be null, since its city and state are read at once. completarOrigem may
        // replace them later.
        this.origem = origem;
        cidadeDesc = origem.getCity();
        estadoSigla = origem.getState();
        flagOrigemCompleto = false;
    }

    /**
     * Takes city and state from the geocode, when there is one; either way the origin is not
     * geocoded again.
     */
    public void completarOrigem(Geocode geocode) {
        // With a null geocode the city and state from setOrigem are kept.
        if (geocode != null) {
            cidadeDesc = geocode.getCity();
            estadoSigla = geocode.getState();
        }
        flagOrigemCompleto = true;
    }

    public void completarDestino(Geocode geocode, int index) {
        // index is 0-based into lstDestino, whereas setDestino gives each Destino a 1-based
        // sequence.
        lstDestino.get(index).completar(geocode);
    }

    public boolean isFlagOrigemCompleto() {
        return flagOrigemCompleto;
    }

    public String getOrigemEndereco() {
        // This and the origin getters below require setOrigem first; until then origem is null.
        return origem.getAddressDescription();
    }

    public String getOrigemLat() {
        // Returned as text through String.valueOf, so -23.5 becomes "-23.5".
        return String.valueOf(origem.getLatitude());
    }

    public String getOrigemLon() {
        return String.valueOf(origem.getLongitude());
    }

    public String getOrigemCEP() {
        return origem.getPostalCode();
    }

    public String getOrigemPlaceID() {
        return origem.getPlaceId();
    }

    public long getOrigemPlacesDevBaseID() {
        return origem.getPlacesDevBaseID();
    }

    public AppLatLng getOrigemAppLatLng() {
        return new AppLatLng(origem.getLatitude(), origem.getLongitude());
    }

    public String getCidadeDesc() {
        return cidadeDesc;
    }

    public String getEstadoSigla() {
        return estadoSigla;
    }

    public void setNewOrigemGeocode(Geocode newOrigemGeocode) {
        this.newOrigemGeocode = newOrigemGeocode;
    }

    public Geocode getNewOrigemGeocode() {
        return newOrigemGeocode;
    }

    /**
     * True when the device is away from the pickup; 0/0 means no fix and never counts.
     */
    public boolean verificarToleranciaOrigem(double latitude, double longitude) {
        // The 0/0 check short-circuits before any distance is computed. Otherwise the spherical
        // distance in meters is compared with the 200 m tolerance.
        return (latitude != 0 || longitude != 0) && SphericalUtil.computeDistanceBetween(
                new LatLng(latitude, longitude), getOrigemAppLatLng().getLatLng()) > TOLERANCIA_ORIGEM_METROS;
    }

    /**
     * True when the pending pickup is far enough from the current one to need a new route.
     */
    public boolean verificarToleranciaOrigemRecalculo() {
        // Requires setNewOrigemGeocode first. Unlike verificarToleranciaOrigem it has no 0/0
        // guard.
        return SphericalUtil.computeDistanceBetween(new LatLng(newOrigemGeocode.getLatitude(), newOrigemGeocode.getLongitude()),
                getOrigemAppLatLng().getLatLng()) > TOLERANCIA_ORIGEM_METROS;
    }

    /**
     * An empty list is a trip whose destination is given later.
     */
    public void setDestino(List<Geocode> destinos) {
        // Builds a new list rather than clearing the old one, so a list handed out earlier by
        // getLstDestino keeps the previous destinations.
        lstDestino = new ArrayList<>();
        for (int i = 0; i < destinos.size(); i++) {
            // The sequence is i + 1, so the first destination is 1. The 0 argument is the same for
            // every item.
            lstDestino.add(Destino.fromGeocode(destinos.get(i), 0, i + 1));
        }
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public List<AppLatLng> getListAppLatLngDestino() {
        List<AppLatLng> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            list.add(destino.getAppLatLng());
        }
        return list;
    }

    public int getQuantidadeDestinos() {
        return lstDestino.size();
    }

    public String getUltimoDestinoEndereco() {
        // Returns null, not an empty string, when no destination is set.
        return lstDestino.isEmpty() ? null : lstDestino.get(lstDestino.size() - 1).getDestinoEndereco();
    }

    /**
     * City and state of each destination, as the server's ListaDestinoCidade.
     */
    public List<Map<String, String>> getListDestCidades() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            // One map per destination in list order, with the keys Cidade and Estado.
            Map<String, String> cidade = new HashMap<>();
            cidade.put("Cidade", destino.getCidadeDesc());
            cidade.put("Estado", destino.getEstadoSigla());
            list.add(cidade);
        }
        return list;
    }

    public Date getDataHoraAgendamento() {
        return dataHoraAgendamento;
    }

    public void setDataHoraAgendamento(Date dataHoraAgendamento) {
        this.dataHoraAgendamento = dataHoraAgendamento;
    }

    public boolean isPrestadorFavorito() {
        return prestadorFavorito;
    }

    public void setPrestadorFavorito(boolean prestadorFavorito) {
        this.prestadorFavorito = prestadorFavorito;
    }

    public String getNomeContato() {
        return nomeContato;
    }

    public void setNomeContato(String nomeContato) {
        this.nomeContato = nomeContato;
    }

    public String getCelularContato() {
        return celularContato;
    }

    public void setCelularContato(String celularContato) {
        this.celularContato = celularContato;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setRota(Directions objDirections) {
        this.objDirections = objDirections;
    }

    public Directions getObjDirections() {
        return objDirections;
    }

    public List<LatLng> getPolyline() {
        // Unlike the route getters below, this has no null check, so it requires setRota first.
        return objDirections.getPolyline();
    }

    /** In km. */
    public double getDistanciaEstimada() {
        // Example: a DistanceValue of 12345 m gives 12.345 km. Returns 0 when no route is set.
        return objDirections == null ? 0 : objDirections.getDistanceValue() / 1000.0;
    }

    /** In minutes. */
    public double getTempoEstimado() {
        return objDirections == null ? 0 : objDirections.getDurationMinute();
    }

    public long getDirectionsDevBaseID() {
        return objDirections == null ? 0 : objDirections.getDirectionsDevBaseID();
    }

    public int getMapsApiID() {
        // With no route yet, this falls back to the origin geocode's value, so origem must be set.
        return objDirections == null ? origem.getMapsApiId() : objDirections.getMapsApiId();
    }

    public void setFlagNewDirections(boolean flagNewDirections) {
        this.flagNewDirections = flagNewDirections;
    }

    public boolean isFlagNewDirections() {
        return flagNewDirections;
    }

    public void setSimulacaoID(long simulacaoID) {
        this.simulacaoID = simulacaoID;
    }

    public long getSimulacaoID() {
        return simulacaoID;
    }

    public void setJsonLstCalculoServicoItem(String jsonLstCalculoServicoItem) {
        this.jsonLstCalculoServicoItem = jsonLstCalculoServicoItem;
    }

    public String getJsonLstCalculoServicoItem() {
        return jsonLstCalculoServicoItem;
    }

    /**
     * The chosen service item, its JSON as the server sent it (made from the item when null), and
     * the payment method, when one is chosen.
     */
    public void setRotaPagamento(CalculoServicoItem objCalculoServicoItem, String jsonCalculoServicoItem, FormaPagamento objFormaPagamento) {
        this.objCalculoServicoItem = objCalculoServicoItem;
        this.jsonCalculoServicoItem = jsonCalculoServicoItem;
        // A null payment resets both IDs to 0, which clears any earlier choice.
        tipoPagamentoID = objFormaPagamento == null ? 0 : objFormaPagamento.getTipoPagamentoID();
        cartaoID = objFormaPagamento == null ? 0 : objFormaPagamento.getCartaoID();
    }

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    public String getJsonCalculoServicoItem() {
        // With no JSON given, the item is serialized on demand. If the item is also null, Gson
        // yields the text "null".
        return jsonCalculoServicoItem != null ? jsonCalculoServicoItem : new Gson().toJson(objCalculoServicoItem);
    }

    public long getTipoPagamentoID() {
        return tipoPagamentoID;
    }

    public void setTipoPagamentoID(long tipoPagamentoID) {
        this.tipoPagamentoID = tipoPagamentoID;
    }

    public long getCartaoID() {
        return cartaoID;
    }

    /**
     * The item's total, before any coupon.
     */
    public double getValor() {
        // Returns 0 until a service item is chosen.
        return objCalculoServicoItem == null ? 0 : objCalculoServicoItem.getValorTotal();
    }

    public double getValorDesconto() {
        // The raw discount, not clamped to the total: a fixed 15 on a 10 trip returns 15, while
        // Promocao.getTextDesconto shows 0.
        return objPromocao == null || objCalculoServicoItem == null ? 0 : objPromocao.getDesconto(objCalculoServicoItem.getValorTotal());
    }

    public Promocao getObjPromocao() {
        return objPromocao;
    }

    public void setObjPromocao(Promocao objPromocao) {
        this.objPromocao = objPromocao;
    }

    public String getGetnetDeviceFingerprint() {
        return getnetDeviceFingerprint;
    }

    public void setGetnetDeviceFingerprint(String getnetDeviceFingerprint) {
        this.getnetDeviceFingerprint = getnetDeviceFingerprint;
    }

    // ---------------------------------------------------------------- Parcelable

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. Each write has a read at the same position in the Parcel
        // constructor, so a field added or moved here must be matched there.
        dest.writeLong(token);
        // Model objects go through Java serialization, so their transient fields are not carried
        // over.
        dest.writeSerializable(origem);
        dest.writeString(cidadeDesc);
        dest.writeString(estadoSigla);
        // Booleans are written as 1 or 0 and read back with == 1.
        dest.writeInt(flagOrigemCompleto ? 1 : 0);
        dest.writeSerializable(newOrigemGeocode);
        dest.writeSerializable(lstDestino);
        dest.writeSerializable(dataHoraAgendamento);
        dest.writeInt(prestadorFavorito ? 1 : 0);
        dest.writeString(nomeContato);
        dest.writeString(celularContato);
        dest.writeString(observacao);
        dest.writeSerializable(objDirections);
        dest.writeInt(flagNewDirections ? 1 : 0);
        dest.writeLong(simulacaoID);
        dest.writeString(jsonLstCalculoServicoItem);
        dest.writeSerializable(objCalculoServicoItem);
        dest.writeString(jsonCalculoServicoItem);
        dest.writeLong(tipoPagamentoID);
        dest.writeLong(cartaoID);
        dest.writeSerializable(objPromocao);
        dest.writeString(getnetDeviceFingerprint);
    }

    /**
     * The casts match the types written above. The warning is suppressed because the ArrayList's
     * element type cannot be checked at run time.
     */
    @SuppressWarnings("unchecked")
    private SolicitacaoDestino(Parcel in) {
        token = in.readLong();
        origem = (Geocode) in.readSerializable();
        cidadeDesc = in.readString();
        estadoSigla = in.readString();
        flagOrigemCompleto = in.readInt() == 1;
        newOrigemGeocode = (Geocode) in.readSerializable();
        lstDestino = (ArrayList<Destino>) in.readSerializable();
        dataHoraAgendamento = (Date) in.readSerializable();
        prestadorFavorito = in.readInt() == 1;
        nomeContato = in.readString();
        celularContato = in.readString();
        observacao = in.readString();
        objDirections = (Directions) in.readSerializable();
        flagNewDirections = in.readInt() == 1;
        simulacaoID = in.readLong();
        jsonLstCalculoServicoItem = in.readString();
        objCalculoServicoItem = (CalculoServicoItem) in.readSerializable();
        jsonCalculoServicoItem = in.readString();
        tipoPagamentoID = in.readLong();
        cartaoID = in.readLong();
        objPromocao = (Promocao) in.readSerializable();
        getnetDeviceFingerprint = in.readString();
    }

    /**
     * Required by Parcelable; the framework calls it to rebuild single instances and arrays.
     */
    public static final Creator<SolicitacaoDestino> CREATOR = new Creator<SolicitacaoDestino>() {
        @Override
        public SolicitacaoDestino createFromParcel(Parcel in) {
            return new SolicitacaoDestino(in);
        }

        @Override
        public SolicitacaoDestino[] newArray(int size) {
            return new SolicitacaoDestino[size];
        }
    };
}
