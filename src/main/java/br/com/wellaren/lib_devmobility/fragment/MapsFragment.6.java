package br.com.wellaren.lib_devmobility.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.Destino;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.location.Geocode;
import br.com.wellaren.lib_devmobility.location.GeocodeRequest;
import br.com.wellaren.lib_devmobility.location.PlacesDevBase;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG;

    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    private NavigationActivity activity;

    private boolean flagBounds;

    private ServicoItemAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener recyclerScrollListener;

    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerUp;
    private ImageButton btnRecyclerDown;
    private ImageButton btnRecyclerRight;

    private RecyclerView recyclerViewEnderecoHistorico;

    private Button btnOrigemProximo;
    private EditText editObservacao;

    private FormaPagamento objFormaPagamento;
    private ClienteTerceiro objClienteTerceiro;
    private SolicitacaoDestino objSolicitacaoDestino;

    private Date dateDataHoraAgendamento;

    /**
     * A deferred activity result, replayed by onActivityResult_Aux; a request code of 0 means none
     * is pending.
     */
    private int onActivityResult_requestCode;
    private int onActivityResult_resultCode;
    private Intent onActivityResult_data;

    private VolleyCallback enderecoHistoricoDestinoVolleyCallback, enderecoHistoricoOrigemVolleyCallback;
    private VolleyCallbackParams inserirPlacesDevBaseOrigemVolleyCallback, inserirPlacesDevBaseNewOrigemVolleyCallback;
    private GeocodeRequest.GeocodeCallback criarSolicitacaoGeocodeCallback;


    private void setupRecyclerViewServico() {
        // Horizontal single-row list, or else a vertical grid of 3 columns.
        if (sharedPreferences.getBoolean("TIPO_SERVICO_HORIZONTAL", AppConfig.Defaults.TIPO_SERVICO_HORIZONTAL)) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.setHasFixedSize(true);
        // Each call adds the listener again, so calling this twice registers it twice.
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    private void showRecyclerBtnLeftRight() {
        // All four arrows start hidden, so only the ones for the current orientation can end up
        // visible.
        btnRecyclerLeft.setVisibility(View.GONE);
        btnRecyclerRight.setVisibility(View.GONE);
        btnRecyclerUp.setVisibility(View.GONE);
        btnRecyclerDown.setVisibility(View.GONE);

        // GridLayoutManager extends LinearLayoutManager, so the grid layout also passes this check
        // and uses the vertical branch.
        if (adapter != null && adapter.getList() != null && (recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (llm.getOrientation() == RecyclerView.HORIZONTAL) {
                // Returns -1 (NO_POSITION) when no item is fully visible.
                int first = llm.findFirstCompletelyVisibleItemPosition();
                if (first == 0) {
                    btnRecyclerLeft.setVisibility(View.GONE);
                } else {
                    btnRecyclerLeft.setVisibility(View.VISIBLE);
                }

                int last = llm.findLastCompletelyVisibleItemPosition();
                // With an empty adapter getItemCount() - 1 is -1, which matches NO_POSITION.
                if (last == adapter.getItemCount() - 1) {
                    btnRecyclerRight.setVisibility(View.GONE);
                } else {
                    btnRecyclerRight.setVisibility(View.VISIBLE);
                }
            }

            if (llm.getOrientation() == RecyclerView.VERTICAL) {
                int first = llm.findFirstCompletelyVisibleItemPosition();
                if (first == 0) {
                    btnRecyclerUp.setVisibility(View.GONE);
                } else {
                    btnRecyclerUp.setVisibility(View.VISIBLE);
                }

                int last = llm.findLastCompletelyVisibleItemPosition();
                if (last == adapter.getItemCount() - 1) {
                    btnRecyclerDown.setVisibility(View.GONE);
                } else {
                    btnRecyclerDown.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    private void listarEnderecoHistoricoDestino() {
        // Cleared first, so no earlier history stays on screen while the request runs or when the
        // map history count is 0 or less.
        recyclerViewEnderecoHistorico.setAdapter(null);

        if (AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA > 0) {
            // Falls back to client ID 0 when no USUARIO_ID is stored.
            long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
            String urlEnd = AppConfig.Defaults.getServerUrlWebservices() + "Destino/EndHistoricoPlacesDevBase";
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(clienteID));
            params.put("quantidade", String.valueOf(AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_LISTA));
            params.put("ambiente", "A");

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                    urlEnd,
                    params,
                    enderecoHistoricoDestinoVolleyCallback,
                    TAG, "ENDERECO_LISTAR");
        }
    }

    private void listarEnderecoHistoricoOrigem() {
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String urlEnd = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/EndHistoricoPlacesDevBase";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("quantidade", String.valueOf(AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_LISTA));
        params.put("ambiente", "A");

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                urlEnd,
                params,
                enderecoHistoricoOrigemVolleyCallback,
                TAG, "ENDERECO_LISTAR");
    }


    private void inserirPlacesDevBase(List<Geocode> listGeocode) {
        List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

        // Only geocodes with no PlacesDevBase ID (0) are sent for insertion; if every one already
        // has an ID, the request starts without calling the server.
        for (Geocode g : listGeocode) {
            if (g.getPlacesDevBaseID() == 0)
                lstPlacesDevBase.add(PlacesDevBase.fromGeocode(g));
        }

        if (!lstPlacesDevBase.isEmpty()) {
            showProgressDialog(activity, "", getString(R.string.msg_destino_placesdevbase_processando), true);

            String urlInsere = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";

            Map<String, String> params = new HashMap<>();
            params.put("lstPlacesDevBase", new Gson().toJson(lstPlacesDevBase));

            // The callback gets the full geocode list and the subset sent, so it can continue with
            // both after the insert.
            Map<String, Object> params_volley_callback = new HashMap<>();
            params_volley_callback.put("PARAM_LIST_GEOLOCALIZACOES", listGeocode);
            params_volley_callback.put("PARAM_LIST_PLACESDEVBASE", lstPlacesDevBase);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                    urlInsere,
                    params,
                    inserirPlacesDevBaseOrigemVolleyCallback,
                    params_volley_callback,
                    TAG, "PLACES_DEVBASE_INSERE");
        } else {
            dismissProgressDialog();
            // Precondition: listGeocode is non-empty and its first element is the origin.
            // remove(0) runs before listGeocode is passed on, so the destination list no longer
            // holds the origin; for [A, B, C], origin is A and destinations are [B, C]. An empty
            // list throws IndexOutOfBoundsException here.
            iniciarSolicitacaoDestino(listGeocode.remove(0), listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
        }
    }


    /**
     * Replaces any previous request object entirely; a non-null third-party contact supplies the
     * contact name, phone and observation. The mode switch comes last, after the request object
     * and flagBounds are set.
     */
    private void iniciarSolicitacaoDestino(Geocode origem,
                                           List<Geocode> destino,
                                           Date dateDataHoraAgendamento,
                                           ClienteTerceiro objClienteTerceiro,
                                           Boolean prestadorFavorito) {
        objSolicitacaoDestino = new SolicitacaoDestino();
        objSolicitacaoDestino.setOrigem(origem);
        objSolicitacaoDestino.setDestino(destino);
        objSolicitacaoDestino.setDataHoraAgendamento(dateDataHoraAgendamento);
        objSolicitacaoDestino.setPrestadorFavorito(prestadorFavorito);
        if (objClienteTerceiro != null) {
            objSolicitacaoDestino.setNomeContato(objClienteTerceiro.getNome());
            objSolicitacaoDestino.setCelularContato(objClienteTerceiro.getCelular());
            objSolicitacaoDestino.setObservacao(objClienteTerceiro.getObservacao());
        }
        objSolicitacaoDestino.setFlagNewDirections(true);

        flagBounds = true;

        changeMode(2);
    }


    private void moverMapaInicio() {
        try {
            // A missing LATITUDE or LONGITUDE makes parseDouble throw; the catch below then leaves
            // the camera where it is.
            double lat = Double.parseDouble(sharedPreferences.getString("LATITUDE", null));
            double lng = Double.parseDouble(sharedPreferences.getString("LONGITUDE", null));

            LatLng origem = new LatLng(lat, lng);

            // Zoom level 14 around the stored position.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(origem, 14.0F);
            mMap.moveCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Returns true when no address needs geocoding; otherwise starts geocoding the first incomplete one
    private boolean validarEnderecos() {
        int tipoGeocode = 0;
        int intItem = 0;
        String enderecoCompleto = null;

        // The origin is checked before any destination, and only one geocode request is started
        // per call: type 1 for the origin, type 2 with the destination's index. An incomplete
        // address with empty text is not geocoded, and the method then returns true.
        if (!objSolicitacaoDestino.isFlagOrigemCompleto() && (TextUtils.isEmpty(objSolicitacaoDestino.getCidadeDesc()) || TextUtils.isEmpty(objSolicitacaoDestino.getEstadoSigla()))) {
            tipoGeocode = 1;
            enderecoCompleto = objSolicitacaoDestino.getOrigemEndereco();
        } else {
            for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {
                Destino destino = objSolicitacaoDestino.getLstDestino().get(i);

                if (!destino.isFlagCompleto() && (TextUtils.isEmpty(destino.getCidadeDesc()) || TextUtils.isEmpty(destino.getEstadoSigla()))) {
                    tipoGeocode = 2;
                    intItem = i;
                    enderecoCompleto = destino.getDestinoEndereco();
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(enderecoCompleto)) {
            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("PARAM_CAMPO_ENDERECO", tipoGeocode);
        params.put("PARAM_INDEX", intItem);

        GeocodeRequest.getGeocode(activity, TAG, enderecoCompleto, criarSolicitacaoGeocodeCallback, params, true);

        return false;
    }


    private void btnRotaAvancar(CalculoServicoItem calc) {
        objSolicitacaoDestino.setRotaPagamento(calc, null, objFormaPagamento);
        // Any pending origin change is dropped before moving to mode 3.
        objSolicitacaoDestino.setNewOrigemGeocode(null);

        changeMode(3);
    }


    private void btnOrigemAvancar() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        btnOrigemProximo.setEnabled(true);

        // An empty field keeps whatever observation is already set, such as one taken from a
        // third-party contact.
        if (!TextUtils.isEmpty(editObservacao.getText().toString())) {
            objSolicitacaoDestino.setObservacao(editObservacao.getText().toString());
        }

        Geocode newOrigemGeocode = objSolicitacaoDestino.getNewOrigemGeocode();
        // A pending origin counts only if its coordinates differ from the current origin;
        // otherwise the existing route is kept and no new directions are requested.
        if (newOrigemGeocode != null && !newOrigemGeocode.isLatLngEquals(objSolicitacaoDestino.getOrigemAppLatLng().getLatLng())) {
            // Checked before setOrigem replaces the origin, while both the current and the pending
            // origin are still set.
            boolean isRecalcularRota = objSolicitacaoDestino.verificarToleranciaOrigemRecalculo();

            objSolicitacaoDestino.setFlagNewDirections(true);

            objSolicitacaoDestino.setOrigem(newOrigemGeocode);
            objSolicitacaoDestino.setNewOrigemGeocode(null);

            if (isRecalcularRota) {
                List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

                if (newOrigemGeocode.getPlacesDevBaseID() == 0)
                    lstPlacesDevBase.add(PlacesDevBase.fromGeocode(newOrigemGeocode));

                // A new origin not yet in PlacesDevBase is inserted first and the insert callback
                // continues; one that already has an ID goes straight to getDirections.
                if (!lstPlacesDevBase.isEmpty()) {
                    showProgressDialog(activity, "", getString(R.string.msg_destino_placesdevbase_processando), true);

                    String urlInsere = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";

                    Map<String, String> params = new HashMap<>();
                    params.put("lstPlacesDevBase", new Gson().toJson(lstPlacesDevBase));

                    List<Geocode> listGeocode = new ArrayList<>();
                    listGeocode.add(newOrigemGeocode);

                    Map<String, Object> params_volley_callback = new HashMap<>();
                    params_volley_callback.put("PARAM_LIST_GEOLOCALIZACOES", listGeocode);
                    params_volley_callback.put("PARAM_LIST_PLACESDEVBASE", lstPlacesDevBase);

                    VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                            urlInsere,
                            params,
                            inserirPlacesDevBaseNewOrigemVolleyCallback,
                            params_volley_callback,
                            TAG, "PLACES_DEVBASE_INSERE");
                } else {
                    getDirections();
                }
            } else {
                // Within tolerance the request is created without a new route, although
                // flagNewDirections is already true.
                criarSolicitacao();
            }
        } else {
            objSolicitacaoDestino.setFlagNewDirections(false);
            criarSolicitacao();
        }
    }


    private void onActivityResult_Aux() {
        // Replayed only for a positive request code; all three fields are then reset, so a stored
        // result runs at most once.
        if (onActivityResult_requestCode > 0) {
            onActivityResult_Aux(onActivityResult_requestCode, onActivityResult_resultCode, onActivityResult_data);
        }

        onActivityResult_requestCode = 0;
        onActivityResult_resultCode = 0;
        onActivityResult_data = null;
    }

}
