/*
 * Lets the user pick a trip origin and up to four destinations, either by typing into fields that
 * show Places suggestions and address history, or by dragging a map pin whose centre is
 * reverse-geocoded. Each field keeps its choice as a Places/Geocode pair, and mCampoEndereco
 * records which field has focus so that asynchronous callbacks write into the right one. On
 * confirm, the chosen entries are geocoded as one ordered list, and entries new to the server are
 * saved through PlacesDevBase/Insere. The result then goes back to the caller as an Intent for a
 * new trip. When a SolicitacaoCliente extra is present, the screen runs in edit mode and posts
 * changed and deleted destinations to Solicitacao/AlterarTrajeto instead. A bound GPS service
 * supplies the first camera position, polled through a Handler until the service, a fix and the
 * map all exist.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.EnderecoAdapter;
import br.com.wellaren.lib_devmobility.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.Destino;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoTrajeto;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.Geocode;
import br.com.wellaren.lib_devmobility.location.GeocodeRequest;
import br.com.wellaren.lib_devmobility.location.GeocodeSearch;
import br.com.wellaren.lib_devmobility.location.Places;
import br.com.wellaren.lib_devmobility.location.PlacesDevBase;
import br.com.wellaren.lib_devmobility.location.PlacesDevBaseIDs;
import br.com.wellaren.lib_devmobility.location.PlacesRequest;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.KeyboardUtils;
import br.com.wellaren.lib_devmobility.util.LogUtil;
import br.com.wellaren.lib_devmobility.util.PermissionUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMapAsync in onCreate delivers the map to onMapReady, so mMap stays null until then and every
 * map access checks for that.
 */
public class DestinoActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = "DestinoActivity";

    /**
     * Result extra holding the destination Geocodes: every resolved entry after the first one,
     * which is returned separately as the origin.
     */
    public static final String EXTRA_DESTINOS = "EXTRA_DESTINOS";
    /**
     * Optional input lists of history Places. When one is present and non-empty, focusing a field
     * shows it directly and no server history request is made.
     */
    public static final String EXTRA_ORIGEM_HISTORICO = "EXTRA_ORIGEM_HISTORICO";
    public static final String EXTRA_DESTINO_HISTORICO = "EXTRA_DESTINO_HISTORICO";
    /**
     * Both coordinate extras must be present for objLatLng to be set, so the 0 defaults are never
     * used. That position seeds the origin reverse geocode and is passed to Places searches.
     */
    public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    /**
     * Result flag copied from the favourites checkbox when the new trip is returned.
     */
    public static final String EXTRA_PRESTADORES_FAVORITOS = "EXTRA_PRESTADORES_FAVORITOS";
    /**
     * Key in the Volley callback params holding the field that was focused when a history request
     * was sent, so a late response can be matched or dropped.
     */
    private static final String PARAM_CAMPO_ENDERECO = "PARAM_CAMPO_ENDERECO";
    private static final String PARAM_INDEX = "PARAM_INDEX";

    /**
     * Request codes that onActivityResult uses to tell the date picker result from the third-party
     * passenger result.
     */
    private static final int REQUEST_DATA_AGENDAMENTO = 1001;
    private static final int REQUEST_CLIENTE_TERCEIRO = 1002;

    /**
     * Values of mCampoEndereco. Any value other than ENDERECO_ORIGEM counts as a destination when
     * history lists are chosen, so all four destination fields share one history list.
     */
    private static final int ENDERECO_ORIGEM = 1;
    private static final int ENDERECO_DESTINO1 = 2;
    private static final int ENDERECO_DESTINO2 = 3;
    private static final int ENDERECO_DESTINO3 = 4;
    private static final int ENDERECO_DESTINO4 = 5;

    /**
     * The origin reverse geocode starts with mTentativa at 1, and each error or notFound
     * increments it. The first failure makes it 2, which is still <= 2, so one retry is made; the
     * second failure makes it 3 and shows the toast. That gives two attempts in total.
     */
    private static final int TENTATIVAS_QTDE = 2;
    private int mTentativa = 1;

    private Activity activity;
    private GpsServiceBind mService;
    private boolean mBound = false;
    /**
     * Shared by the GPS polling runnable and the Places debounce runnable. onDestroy removes both
     * and nulls the field, and setHandlerPlaces recreates it if it is null.
     */
    private Handler mHandler;
    /**
     * Polling interval in seconds for runnableGps; 1 means a retry every 1000 ms.
     */
    private int mSecondsRefresh = 1;
    /**
     * Debounce delay in ms, taken from the TS_PLACES preference in seconds times 1000 and
     * truncated to int; 0.5 gives 500. A value of 0 or less makes setHandlerPlaces search
     * immediately.
     */
    private int mMilisecondsPlaces = 1;
    private PlacesRequest placesRequest;
    /**
     * Passed to GeocodeRequest, and it also picks the 4 or 0 argument in getGeocodeFromLocation.
     */
    private boolean mGeocodeMapaNativo = false;
    private SharedPreferences sharedPreferences;

    /**
     * The schedule date and the third-party passenger are written in onSaveInstanceState and read
     * back in onCreate, so choices made on this screen survive recreation.
     */
    private Date dateDataHoraAgendamento;
    private ClienteTerceiro objClienteTerceiro;

    /**
     * May stay null when the caller sent no coordinates. In that case Places searches and the
     * origin retry receive null.
     */
    private LatLng objLatLng;
    private ArrayList<Places> listEnderecosHistoricoDestino, listEnderecosHistoricoOrigem;
    /**
     * objGeocode is the last address resolved from the map centre and is waiting for btnMapa. The
     * other fields are per-field resolved geocodes, which are preferred over the Places entry when
     * the search list is built.
     */
    private Geocode objGeocode, objGeocodeOrigem, objGeocodeDestino1, objGeocodeDestino2, objGeocodeDestino3, objGeocodeDestino4;
    /**
     * Per-field Places picks. showBtnOk decides readiness from these only, which is why map and
     * GPS results also create a Places wrapper.
     */
    private Places objPlacesOrigem, objPlacesDestino1, objPlacesDestino2, objPlacesDestino3, objPlacesDestino4;
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Created fresh in carregarAlteracao. It accumulates destination IDs to delete and, later, the
     * new destination list sent to AlterarTrajeto.
     */
    private SolicitacaoTrajeto objSolicitacaoTrajeto;
    /**
     * Maps destination sequence (1 to 4) to the existing destination ID for each entry queued for
     * geocoding. SparseLongArray keeps keys sorted, so keyAt/valueAt walk in sequence order,
     * matching the order in which entries were added to the geocode list.
     */
    private SparseLongArray sparseSeqId;

    /**
     * layoutMapa and layoutPesquisa are two alternate layers; abrirMapa and abrirPesquisa show one
     * and hide the other.
     */
    private ViewGroup layoutMapa, layoutPesquisa, viewAbrirMapa, viewSemDestino, layoutSelecinarPassageiro;
    private RecyclerView recyclerView;
    private TextView textOrigemEndereco, textDataHoraAgendamento, textPassageiro, textViagemParaMim, textSelecionarOutro;
    private EditText editOrigem, editDestino1, editDestino2, editDestino3, editDestino4;
    private CheckBox checkPrestadoresFavoritos;
    private ImageView imgPin, imgDelDestino2, imgDelDestino3, imgDelDestino4;
    private View viewDestino2, viewDestino3, viewDestino4;
    private ConstraintLayout layoutEnderecos;
    private Button btnMapa, btnAdicionar, btnPronto;
    private GoogleMap mMap;
    /**
     * Field that currently owns suggestions, history, map picks and geocode results. It is set by
     * focus gains, text watchers and onCreate.
     */
    private int mCampoEndereco;
    /**
     * flagUpdOrigem becomes true once the user changes the origin by typing, picking or using the
     * map, which stops the GPS origin callback from overwriting it. flagTextChangedDestinoN marks
     * a destination that was typed into or newly added; in edit mode an unflagged field still
     * stands for its original address.
     */
    private boolean flagUpdOrigem = false, flagTextChangedDestino1, flagTextChangedDestino2, flagTextChangedDestino3, flagTextChangedDestino4;

    /**
     * A suggestion with no geocode whose maps API id is 1 first needs a details request under a
     * progress dialog; placesDetailCallback then fills the field. Other entries fill the field at
     * once, and those already carrying a PlacesDevBase ID above 0 also send a usage increment to
     * the server.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {

        @Override
        public void onClickListener(View view, int position, Places places) {
            if (places.getGeocode() == null && places.getMapsApiId() == 1) {
                showProgressDialog(activity, "", getString(R.string.msg_destino_places_detail_google_processando), true);
                placesRequest.getPlacesDetailsGoogleDevBase(places, placesDetailCallback, null);
            }else{
                setCamposPlaces(places);
                if (places.getGeocode() != null && places.getGeocode().getPlacesDevBaseID() > 0) {
                    incrementarPlacesDevBase(places.getGeocode().getPlacesDevBaseID());
                }
            }
            KeyboardUtils.hideKeyboard(activity);
        }
    };

    /**
     * Edit mode goes through a confirmation dialog. A new trip validates the origin and then
     * builds the search list with the origin first and the visible destinations in order 1 to 4.
     * processarPlacesDevBase relies on that order when it takes index 0 as the origin.
     */
    private View.OnClickListener btnProntoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (objSolicitacaoCliente != null) {
                confirmarAlteracaoDialog();
            } else if (validar()) {
                List<GeocodeSearch> list = new ArrayList<>();

                if (objGeocodeOrigem != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                } else {
                    list.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                }

                // Hidden fields are skipped, so the list length equals 1 plus the number of
                // visible destinations. For each field a resolved Geocode wins over the Places
                // pick.
                if (editDestino1.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino1 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino1));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino1));
                    }
                }
                if (editDestino2.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino2 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino2));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino2));
                    }
                }
                if (editDestino3.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino3 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino3));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino3));
                    }
                }
                if (editDestino4.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino4 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino4));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino4));
                    }
                }

                getGeocodeFromSearch(list);
            }
        }
    };

    /**
     * The delete icon is only shown on the last visible field, so removing destination 2 leaves
     * destination 1 alone. Both stored picks are cleared, the text goes through the setter so no
     * search fires, and the flag is reset so showBtnOk ignores the field.
     */
    private View.OnClickListener imgDelDestino2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            objGeocodeDestino2 = null;
            objPlacesDestino2 = null;

            editDestino2SetText(null);
            editDestino2.setVisibility(View.GONE);
            viewDestino2.setVisibility(View.GONE);
            imgDelDestino2.setVisibility(View.GONE);

            flagTextChangedDestino2 = false;

            limparLista();
            showBtnOk();
        }
    };

    /**
     * Removing 3 makes destination 2 the last one, so its delete icon is offered again, subject to
     * the arrival checks in imgDelDestino2Show.
     */
    private View.OnClickListener imgDelDestino3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            objGeocodeDestino3 = null;
            objPlacesDestino3 = null;

            editDestino3SetText(null);
            editDestino3.setVisibility(View.GONE);
            viewDestino3.setVisibility(View.GONE);
            imgDelDestino3.setVisibility(View.GONE);

            flagTextChangedDestino3 = false;

            imgDelDestino2Show();
            limparLista();
            showBtnOk();
        }
    };

    /**
     * Removing 4 frees a slot, so the add button is enabled again after being disabled when the
     * fourth field appeared.
     */
    private View.OnClickListener imgDelDestino4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            objGeocodeDestino4 = null;
            objPlacesDestino4 = null;

            editDestino4SetText(null);
            editDestino4.setVisibility(View.GONE);
            viewDestino4.setVisibility(View.GONE);
            imgDelDestino4.setVisibility(View.GONE);

            flagTextChangedDestino4 = false;

            imgDelDestino3Show();
            btnAdicionar.setEnabled(true);
            limparLista();
            showBtnOk();
        }
    };

    /**
     * Reveals the first hidden field in order 2, 3, 4 and moves the delete icon onto it, so fields
     * are always removed from the end. The flag is set so that, in edit mode, a new empty field
     * counts as changed and blocks the confirm button until a pick is made. The button hides while
     * a field is open.
     */
    private View.OnClickListener btnAdicionarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnPronto.setVisibility(View.GONE);
            limparLista();
            if (editDestino2.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino2 = true;
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
                editDestino2.requestFocus();
            } else if (editDestino3.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino3 = true;
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                editDestino3.requestFocus();
                imgDelDestino2.setVisibility(View.GONE);
            } else if (editDestino4.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino4 = true;
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                editDestino4.requestFocus();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    };

    /**
     * On focus gain, the field becomes the target of suggestions, and the map opener, the optional
     * no-destination option and history are shown. On focus loss, half-typed text is replaced by
     * the field's chosen address.
     */
    private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int getId = v.getId();
            if (hasFocus) {
                if (getId == R.id.destino_text_origem) {
                    mCampoEndereco = ENDERECO_ORIGEM;
                } else if (getId == R.id.destino_text_destino1) {
                    mCampoEndereco = ENDERECO_DESTINO1;
                } else if (getId == R.id.destino_text_destino2) {
                    mCampoEndereco = ENDERECO_DESTINO2;
                } else if (getId == R.id.destino_text_destino3) {
                    mCampoEndereco = ENDERECO_DESTINO3;
                } else if (getId == R.id.destino_text_destino4) {
                    mCampoEndereco = ENDERECO_DESTINO4;
                }
                viewAbrirMapa.setVisibility(View.VISIBLE);
                showSemDestino();
                listarEnderecoHistorico();
            } else {
                // In edit mode an untouched destination with no pick falls back to its original
                // address by position. For example, the second field uses index 1 and only if the
                // list has more than 1 entry. Once the user has typed, an unpicked field is
                // cleared instead.
                List<Destino> lstDestino = null;
                if (objSolicitacaoCliente != null) {
                    lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
                }

                if (getId == R.id.destino_text_origem) {
                    editOrigemSetText(
                            objPlacesOrigem != null ? objPlacesOrigem.getMainText() : (objGeocodeOrigem != null ? objGeocodeOrigem.getAddressDescription() : null)
                    );
                } else if (getId == R.id.destino_text_destino1) {
                    editDestino1SetText(
                            objPlacesDestino1 != null ? objPlacesDestino1.getMainText() : (objGeocodeDestino1 != null ? objGeocodeDestino1.getAddressDescription() : (!flagTextChangedDestino1 && lstDestino != null && lstDestino.size() > 0 ? lstDestino.get(0).getDestinoEndereco() : null))
                    );
                } else if (getId == R.id.destino_text_destino2) {
                    editDestino2SetText(
                            objPlacesDestino2 != null ? objPlacesDestino2.getMainText() : (objGeocodeDestino2 != null ? objGeocodeDestino2.getAddressDescription() : (!flagTextChangedDestino2 && lstDestino != null && lstDestino.size() > 1 ? lstDestino.get(1).getDestinoEndereco() : null))
                    );
                } else if (getId == R.id.destino_text_destino3) {
                    editDestino3SetText(
                            objPlacesDestino3 != null ? objPlacesDestino3.getMainText() : (objGeocodeDestino3 != null ? objGeocodeDestino3.getAddressDescription() : (!flagTextChangedDestino3 && lstDestino != null && lstDestino.size() > 2 ? lstDestino.get(2).getDestinoEndereco() : null))
                    );
                } else if (getId == R.id.destino_text_destino4) {
                    editDestino4SetText(
                            objPlacesDestino4 != null ? objPlacesDestino4.getMainText() : (objGeocodeDestino4 != null ? objGeocodeDestino4.getAddressDescription() : (!flagTextChangedDestino4 && lstDestino != null && lstDestino.size() > 3 ? lstDestino.get(3).getDestinoEndereco() : null))
                    );
                }
                showBtnOk();
            }
        }
    };

    /**
     * Confirms the map pin for the focused field, storing the same Geocode as both the Places and
     * the Geocode pick. For the origin it also sets flagUpdOrigem so a pending GPS result cannot
     * overwrite it. With no address resolved yet it only shows a toast and stays on the map.
     */
    private View.OnClickListener btnMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (objGeocode == null) {
                Toast.makeText(activity, R.string.msg_destino_mapa_nao_achou_endereco, Toast.LENGTH_LONG).show();
            } else {
                if (mCampoEndereco == ENDERECO_ORIGEM) {
                    flagUpdOrigem = true;
                    editOrigemSetText(objGeocode.getAddressDescription());
                    objPlacesOrigem = new Places(objGeocode);
                    objGeocodeOrigem = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO1) {
                    editDestino1SetText(objGeocode.getAddressDescription());
                    objPlacesDestino1 = new Places(objGeocode);
                    objGeocodeDestino1 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO2) {
                    editDestino2SetText(objGeocode.getAddressDescription());
                    objPlacesDestino2 = new Places(objGeocode);
                    objGeocodeDestino2 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO3) {
                    editDestino3SetText(objGeocode.getAddressDescription());
                    objPlacesDestino3 = new Places(objGeocode);
                    objGeocodeDestino3 = objGeocode;
                } else if (mCampoEndereco == ENDERECO_DESTINO4) {
                    editDestino4SetText(objGeocode.getAddressDescription());
                    objPlacesDestino4 = new Places(objGeocode);
                    objGeocodeDestino4 = objGeocode;
                }
                limparLista();
                showBtnOk();
                abrirPesquisa();
            }
        }
    };

    private View.OnClickListener viewAbrirMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            abrirMapa();
        }
    };

    /**
     * Continues with only the origin. The search list then has a single entry, so the returned
     * EXTRA_DESTINOS list is empty after processarPlacesDevBase removes the origin.
     */
    private View.OnClickListener viewSemDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                List<GeocodeSearch> list = new ArrayList<>();

                if (objGeocodeOrigem != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                } else {
                    list.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                }

                getGeocodeFromSearch(list);
            }
        }
    };

    /**
     * Attached only while the map layer is open. Each time the camera settles, the centre is
     * reverse-geocoded and the result goes to fromMapGpsGeocodeCallback.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            LatLng position = mMap.getCameraPosition().target;
            GeocodeRequest.getGeocode(activity, TAG, position.latitude, position.longitude, fromMapGpsGeocodeCallback, null, true, mGeocodeMapaNativo);
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            // Only user gestures clear the label and show the searching hint; programmatic moves
            // such as the initial GPS centring leave it as it is.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                textOrigemEndereco.setHint(R.string.maps_procurando);
                textOrigemEndereco.setText(null);
            }
        }
    };

    private View.OnClickListener textDataAgendamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current date, which may be null, is passed so the picker can start from it. The
            // choice comes back through onActivityResult.
            Intent data = new Intent(activity, DataAgendamentoActivity.class);
            data.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
            startActivityForResult(data, REQUEST_DATA_AGENDAMENTO);
        }
    };

    private View.OnClickListener textPassageiroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            layoutSelecinarPassageiro.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener textViagemParaMimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing objClienteTerceiro returns the trip to the user; the label is refreshed and
            // the chooser panel is closed.
            objClienteTerceiro = null;
            layoutSelecinarPassageiro.setVisibility(View.GONE);
            verificaPassageiroTerceiro();
        }
    };

    private View.OnClickListener textSelecionarOutroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent(activity, ClienteTerceiroActivity.class);
            data.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
            startActivityForResult(data, REQUEST_CLIENTE_TERCEIRO);
        }
    };

    /**
     * Registered only in edit mode. It closes the screen when a close broadcast arrives carrying
     * the ID of the request being edited, and ignores other IDs.
     */
    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mSolicitacaoReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                long solicitacaoID = intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0);
                if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {
                    finish();
                }
            }
        }
    };

    /**
     * Reposts itself every mSecondsRefresh seconds until the service, its location and the map all
     * exist. It then centres the camera once and removes itself, so later location changes do not
     * move the map.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            if (mService == null || mService.getLocation() == null || mMap == null) {
                mHandler.postDelayed(this, (mSecondsRefresh * 1000));
            } else {
                moveCameraOfRunnable();
                mHandler.removeCallbacks(runnableGps);
            }
        }
    };

    private Runnable runnablePlaces = new Runnable() {
        @Override
        public void run() {
            listarEndereco();
        }
    };

    private VolleyCallbackParams enderecoHistoricoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jObj, Map<String, Object> params) throws JSONException {
            // Responses for a field that is no longer focused are dropped, so history for the
            // origin never lands under a destination field. Accepted results are also cached in
            // the matching list, so the next focus on that kind of field shows them without a
            // request.
            int campoEndereco = (Integer) params.get(PARAM_CAMPO_ENDERECO);

            if (campoEndereco == mCampoEndereco) {

                JSONArray jsonArray = jObj.getJSONArray("PlacesDevBase");

                Type type = new TypeToken<ArrayList<PlacesDevBase>>() {
                }.getType();
                List<PlacesDevBase> list = new Gson().fromJson(jsonArray.toString(), type);

                if (activity != null && list != null) {
                    ArrayList<Places> listPlaces = null;
                    if (campoEndereco == ENDERECO_ORIGEM) {
                        listEnderecosHistoricoOrigem = new ArrayList<>(list.size());
                        for (PlacesDevBase placesDevBase : list) {
                            listEnderecosHistoricoOrigem.add(placesDevBase.createPlaces());
                        }
                        listPlaces = listEnderecosHistoricoOrigem;
                    } else {
                        listEnderecosHistoricoDestino = new ArrayList<>(list.size());
                        for (PlacesDevBase placesDevBase : list) {
                            listEnderecosHistoricoDestino.add(placesDevBase.createPlaces());
                        }
                        listPlaces = listEnderecosHistoricoDestino;
                    }
                    recyclerView.setAdapter(new EnderecoHistoricoAdapter(activity, listPlaces, listClickListener, null));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onError: " + error);
        }
    };

    private VolleyCallback alterarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jObj) throws JSONException {
            // On success the screen returns RESULT_OK with no data; the caller only learns that
            // the trip changed.
            dismissProgressDialog();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarSolicitacaoVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorToast(activity, error, getString(R.string.msg_solicitacao_alterar_erro_default));
        }
    };

    /**
     * Used for the fire-and-forget usage increment, where neither success nor failure affects the
     * screen.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jObj) throws JSONException {

        }

        @Override
        public void onError(ErrorMessage error) {

        }
    };

    private VolleyCallbackParams inserirPlacesDevBaseVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jObj, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "inserirPlacesDevBaseVolleyCallback: " + jObj.toString());
            // The server returns new IDs in the same order as the sent list. Each ID is written
            // onto the geocode that the matching sent entry finds with findGeocodeInList. On a
            // size mismatch no IDs are assigned, but processing still continues.
            PlacesDevBaseIDs placesDevBaseIDs = new Gson().fromJson(jObj.toString(), PlacesDevBaseIDs.class);
            List<Long> lstPlacesDevBaseID = placesDevBaseIDs.getLstPlacesDevBaseID();

            List<PlacesDevBase> lstPlacesDevBase = (List<PlacesDevBase>) params.get(PlacesDevBase.PARAM_LIST_PLACESDEVBASE);
            List<Geocode> lstGeolocalizacoes = (List<Geocode>) params.get(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES);

            if (lstPlacesDevBase != null && lstGeolocalizacoes != null && lstPlacesDevBaseID != null && lstPlacesDevBaseID.size() == lstPlacesDevBase.size()) {
                for (int i = 0; i < lstPlacesDevBaseID.size(); i++) {
                    Geocode geocode = lstPlacesDevBase.get(i).findGeocodeInList(lstGeolocalizacoes);

                    if (geocode != null) {
                        geocode.setPlacesDevBaseID(lstPlacesDevBaseID.get(i));
                    }
                }
            }
            dismissProgressDialog();
            processarPlacesDevBase(lstGeolocalizacoes);
        }

        // A failed insert does not stop the flow: the geocodes continue without IDs, so the trip
        // is still returned or altered.
        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "inserirPlacesDevBaseVolleyCallback onError: " + error.getMessage());
            dismissProgressDialog();
            List<Geocode> lstGeolocalizacoes = (List<Geocode>) params.get(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES);
            processarPlacesDevBase(lstGeolocalizacoes);
        }
    };

    //region Listener dos TextWatcher
    private TextWatcher origemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Searches only when text grew or the field was fully cleared. For example, "Ru" to
            // "Rua" has before 0 and count 1, so it searches. "Rua" to "Ru" has before 1, count 0
            // and non-empty text, so it is ignored. Select-all and delete gives empty text, so
            // history is shown.
            if ((count > before) || (count == 0 && TextUtils.isEmpty(s))) {
                // Marks the origin as user-edited, which blocks the GPS callback from replacing
                // the text and makes validar demand a pick.
                flagUpdOrigem = true;
                mCampoEndereco = ENDERECO_ORIGEM;
                listarTextChanged(editOrigem.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher destino1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ((count > before) || (count == 0 && TextUtils.isEmpty(s))) {
                // Same trigger rule as the origin watcher. The flag tells showBtnOk and the
                // focus-loss handler that the field no longer stands for its original address.
                mCampoEndereco = ENDERECO_DESTINO1;
                flagTextChangedDestino1 = true;
                listarTextChanged(editDestino1.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private TextWatcher destino2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ((count > before) || (count == 0 && TextUtils.isEmpty(s))) {
                // Same rule as destination 1, applied to the second field.
                mCampoEndereco = ENDERECO_DESTINO2;
                flagTextChangedDestino2 = true;
                listarTextChanged(editDestino2.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private TextWatcher destino3TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ((count > before) || (count == 0 && TextUtils.isEmpty(s))) {
                // Same rule, applied to the third field.
                mCampoEndereco = ENDERECO_DESTINO3;
                flagTextChangedDestino3 = true;
                listarTextChanged(editDestino3.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private TextWatcher destino4TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ((count > before) || (count == 0 && TextUtils.isEmpty(s))) {
                // Same rule, applied to the fourth field.
                mCampoEndereco = ENDERECO_DESTINO4;
                flagTextChangedDestino4 = true;
                listarTextChanged(editDestino4.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    //endregion

    //region Listener do GeocodeRequest
    private GeocodeRequest.GeocodeCallback gpsAddressCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode address, Map<String, Object> params) {
            // Fills the origin from the GPS position only while the user has not touched the
            // origin. Both Geocode and Places are set so validar and showBtnOk accept it.
            if (activity != null && !flagUpdOrigem) {
                objGeocodeOrigem = address;
                objPlacesOrigem = new Places(objGeocodeOrigem);
                editOrigemSetText(objGeocodeOrigem.getAddressDescription());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        // The retry re-reads objLatLng, and nothing happens once the user has changed the origin.
        // After the second failure the searching placeholder is cleared and a toast is shown.
        private void processOnErrorOrNotFound() {
            if (getApplicationContext() != null && !flagUpdOrigem) {
                mTentativa++;
                if (mTentativa <= TENTATIVAS_QTDE) {
                    getGeocodeFromLocation(objLatLng);
                } else {
                    Toast.makeText(activity, R.string.msg_destino_origem_nao_encontrado, Toast.LENGTH_LONG).show();
                    editOrigemSetText(null);
                }
            }
        }
    };

    private GeocodeRequest.GeocodeListCallback gpsLocationListCallback = new GeocodeRequest.GeocodeListCallback() {
        @Override
        public void onSuccess(List<Geocode> listAddress, Map<String, Object> params) {
            // Receives the resolved list in the same order as the search list and sends any
            // entries without a PlacesDevBase ID to the server before the result is used.
            if (activity != null) {
                inserirPlacesDevBase(listAddress);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        private void processOnErrorOrNotFound() {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
        }
    };

    private GeocodeRequest.GeocodeCallback fromMapGpsGeocodeCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode address, Map<String, Object> params) {
            // Stores the centre address for btnMapa and shows it in the label, replacing the
            // searching hint.
            if (activity != null) {
                objGeocode = address;
                textOrigemEndereco.setText(objGeocode.getAddressDescription());
                textOrigemEndereco.setHint(null);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            // Failure leaves objGeocode as it was, so btnMapa can still confirm the previous
            // address.
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);
        }

        @Override
        public void notFound(Map<String, Object> params) {
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);
        }
    };
    //endregion

    private PlacesRequest.PlacesCallback placesCallback = new PlacesRequest.PlacesCallback() {
        @Override
        public void onSuccess(List<Places> list, Map<String, Object> params) {
            if (activity != null) {
                // Suggestions replace whatever list is shown. A failed search is ignored and
                // leaves the current list in place.
                EnderecoAdapter adapterEndereco = new EnderecoAdapter(activity, list, listClickListener, null);
                recyclerView.setAdapter(adapterEndereco);
            }
        }

        @Override
        public void onError(Exception error, Map<String, Object> params) {

        }
    };

    private PlacesRequest.PlacesDetailsCallback placesDetailCallback = new PlacesRequest.PlacesDetailsCallback() {
        @Override
        public void onSuccess(Places places, Map<String, Object> params) {
            // Once details arrive, the fetched entry fills the focused field the same way a direct
            // pick does.
            if  (activity != null) {
                dismissProgressDialog();
                setCamposPlaces(places);
            }
        }

        @Override
        public void onError(Exception error, Map<String, Object> params) {
            if  (activity != null) {
                dismissProgressDialog();
                Toast.makeText(
                    activity,
                    R.string.msg_destino_places_detail_google_erro_default,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service instance that runnableGps polls for a location.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destino);
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity);
        mTentativa = 1;

        // Coordinates are only used when both extras are present, so a single extra leaves
        // objLatLng null.
        if (getIntent().hasExtra(EXTRA_LATITUDE) && getIntent().hasExtra(EXTRA_LONGITUDE))
            objLatLng = new LatLng(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0), getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));

        if (getIntent().hasExtra(EXTRA_ORIGEM_HISTORICO)) {
            try {
                listEnderecosHistoricoOrigem = (ArrayList<Places>) getIntent().getSerializableExtra(EXTRA_ORIGEM_HISTORICO);
            } catch (Exception e) {
                LogUtil.e(TAG, "DestinoActivity cast listEnderecosHistoricoOrigem: " + e.getMessage());
            }
        }

        if (getIntent().hasExtra(EXTRA_DESTINO_HISTORICO)) {
            try {
                listEnderecosHistoricoDestino = (ArrayList<Places>) getIntent().getSerializableExtra(EXTRA_DESTINO_HISTORICO);
            } catch (Exception e) {
                LogUtil.e(TAG, "DestinoActivity cast listEnderecosHistoricoDestino: " + e.getMessage());
            }
        }

        // Optional preset destination 1 from the caller. It is shown further below as a Places
        // pick with no geocode.
        objPlacesDestino1 = (Places) getIntent().getSerializableExtra(Places.EXTRA_KEY);
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        // Saved state wins over the intent, so a date or passenger chosen on this screen survives
        // recreation.
        if (savedInstanceState != null) {
            dateDataHoraAgendamento = (Date) savedInstanceState.getSerializable("EXTRA_DATA_AGENDAMENTO");
            objClienteTerceiro = (ClienteTerceiro) savedInstanceState.getSerializable(ClienteTerceiro.EXTRA_KEY);
        } else {
            dateDataHoraAgendamento = (Date) getIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
            objClienteTerceiro = (ClienteTerceiro) getIntent().getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        }

        // Preference in seconds, converted to ms for the debounce. For example, a stored 0.8 gives
        // 800.
        mMilisecondsPlaces = (int) (sharedPreferences.getFloat("TS_PLACES", AppConfig.Defaults.TS_PLACES) * 1000);
        placesRequest = new PlacesRequest(activity, TAG);
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", AppConfig.Defaults.GEOCODE_MAPA_NATIVO);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);

        layoutMapa = findViewById(R.id.destino_layout_mapa);
        layoutPesquisa = findViewById(R.id.destino_layout_pesquisa);
        viewAbrirMapa = findViewById(R.id.destino_view_abrir_mapa);
        viewSemDestino = findViewById(R.id.destino_view_sem_destino);
        viewDestino2 = findViewById(R.id.destino_circulo_destino2);
        viewDestino3 = findViewById(R.id.destino_circulo_destino3);
        viewDestino4 = findViewById(R.id.destino_circulo_destino4);
        editOrigem = findViewById(R.id.destino_text_origem);
        editDestino1 = findViewById(R.id.destino_text_destino1);
        editDestino2 = findViewById(R.id.destino_text_destino2);
        editDestino3 = findViewById(R.id.destino_text_destino3);
        editDestino4 = findViewById(R.id.destino_text_destino4);
        imgDelDestino2 = findViewById(R.id.destino_img_excluir2);
        imgDelDestino3 = findViewById(R.id.destino_img_excluir3);
        imgDelDestino4 = findViewById(R.id.destino_img_excluir4);
        btnAdicionar = findViewById(R.id.destino_btn_adicionar);
        btnPronto = findViewById(R.id.destino_btn_pronto);
        recyclerView = findViewById(R.id.endereco_recyclerView);

        btnMapa = findViewById(R.id.destino_btn_mapa);
        imgPin = findViewById(R.id.maps_img_pin);
        textOrigemEndereco = findViewById(R.id.destino_text_mapa_endereco);
        textDataHoraAgendamento = findViewById(R.id.destino_text_data_agendamento);
        textPassageiro = findViewById(R.id.destino_text_passageiro);
        layoutSelecinarPassageiro = findViewById(R.id.destino_layout_selecionar_cliente_terceiro);
        textViagemParaMim = findViewById(R.id.destino_text_para_mim);
        textSelecionarOutro = findViewById(R.id.destino_text_selecionar_outro);
        checkPrestadoresFavoritos = findViewById(R.id.destino_check_prestadores_favoritos);
        layoutEnderecos = findViewById(R.id.destino_layout_enderecos);

        // Only destination 1 starts visible, and the confirm button stays hidden until showBtnOk
        // finds every visible field ready.
        btnPronto.setVisibility(View.GONE);
        editDestino2.setVisibility(View.GONE);
        viewDestino2.setVisibility(View.GONE);
        imgDelDestino2.setVisibility(View.GONE);
        editDestino3.setVisibility(View.GONE);
        viewDestino3.setVisibility(View.GONE);
        imgDelDestino3.setVisibility(View.GONE);
        editDestino4.setVisibility(View.GONE);
        viewDestino4.setVisibility(View.GONE);
        imgDelDestino4.setVisibility(View.GONE);

        // The favourites checkbox needs both the feature flag and the user having favourites.
        if (sharedPreferences.getBoolean("UTILIZA_PRESTADORES_FAVORITOS", false) &&
                sharedPreferences.getBoolean("POSSUI_PRESTADORES_FAVORITOS", false)
        ) {
            checkPrestadoresFavoritos.setVisibility(View.VISIBLE);
        }

        // With no date yet, the date row appears only when scheduling is offered on this screen.
        // With a date, it shows the date formatted as day/month/year hour:minute.
        if (dateDataHoraAgendamento == null) {
            if (sharedPreferences.getBoolean("AGENDAMENTO_TELA_INICIAL", false)) {
                textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento_incluir));
                textDataHoraAgendamento.setVisibility(View.VISIBLE);
            } else {
                textDataHoraAgendamento.setVisibility(View.GONE);
            }
        } else {
            textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dateDataHoraAgendamento, "dd/MM/yyyy HH:mm")));
            textDataHoraAgendamento.setVisibility(View.VISIBLE);
        }

        // The passenger row is hidden, with the margins removed, only when there is no passenger
        // and the preference does not offer the option.
        if (objClienteTerceiro == null && !sharedPreferences.getBoolean("VIAGEM_TERCEIRO_TELA_INICIAL", false)) {
            esconderPassageiroTerceiro();
        } else {
            textPassageiro.setVisibility(View.VISIBLE);
        }
        verificaPassageiroTerceiro();

        imgDelDestino2.setOnClickListener(imgDelDestino2ClickListener);
        imgDelDestino3.setOnClickListener(imgDelDestino3ClickListener);
        imgDelDestino4.setOnClickListener(imgDelDestino4ClickListener);
        btnAdicionar.setOnClickListener(btnAdicionarClickListener);
        btnPronto.setOnClickListener(btnProntoClickListener);
        btnMapa.setOnClickListener(btnMapaClickListener);
        viewAbrirMapa.setOnClickListener(viewAbrirMapaClickListener);
        viewSemDestino.setOnClickListener(viewSemDestinoClickListener);

        editOrigem.setOnFocusChangeListener(editFocusChangeListener);
        editDestino1.setOnFocusChangeListener(editFocusChangeListener);
        editDestino2.setOnFocusChangeListener(editFocusChangeListener);
        editDestino3.setOnFocusChangeListener(editFocusChangeListener);
        editDestino4.setOnFocusChangeListener(editFocusChangeListener);

        editOrigem.addTextChangedListener(origemTextWatcher);
        editDestino1.addTextChangedListener(destino1TextWatcher);
        editDestino2.addTextChangedListener(destino2TextWatcher);
        editDestino3.addTextChangedListener(destino3TextWatcher);
        editDestino4.addTextChangedListener(destino4TextWatcher);

        textDataHoraAgendamento.setOnClickListener(textDataAgendamentoClickListener);
        textPassageiro.setOnClickListener(textPassageiroClickListener);
        textViagemParaMim.setOnClickListener(textViagemParaMimClickListener);
        textSelecionarOutro.setOnClickListener(textSelecionarOutroClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        // Starts GPS polling immediately; the first run finds no service yet, because binding
        // happens in onStart.
        mHandler = new Handler();
        mHandler.post(runnableGps);

        recyclerView.setAdapter(null);

        // Without a request this is a new trip. With no coordinates the origin gets focus so it is
        // typed in. Otherwise the origin is reverse-geocoded while destination 1 gets focus.
        if (objSolicitacaoCliente == null) {
            if (objLatLng == null) {
                editOrigem.requestFocus();
            } else {
                editOrigemSetText(getString(R.string.destino_text_origem_procurando));
                // Set before the geocode call because getGeocodeFromLocation picks the history
                // list by field; the focus request that follows may move it to destination 1.
                mCampoEndereco = ENDERECO_ORIGEM;
                getGeocodeFromLocation(objLatLng);
                editDestino1.requestFocus();
            }

            // The preset destination counts as a Places pick. Its geocode is cleared so the
            // confirm step resolves it through withPlaces.
            if (objPlacesDestino1 != null) {
                editDestino1SetText(objPlacesDestino1.getMainText());
                objGeocodeDestino1 = null;
            }
        } else {
            // In edit mode the close receiver is registered and the fields are filled from the
            // existing request.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSolicitacaoReceiver, new IntentFilter("ACTION_SOLICITACAO_CLOSE"));
            carregarAlteracao();
        }
    }

    /**
     * Searches the focused field's current text and does nothing when it is empty.
     */
    private void listarEndereco() {
        String enderecoSearch = null;
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            enderecoSearch = editOrigem.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            enderecoSearch = editDestino1.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            enderecoSearch = editDestino2.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            enderecoSearch = editDestino3.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            enderecoSearch = editDestino4.getText().toString();
        }

        if (!TextUtils.isEmpty(enderecoSearch)) {
            listarEndereco(enderecoSearch);
        }
    }

    /**
     * Without a third party the label reads as a trip for the user, but its visibility is left as
     * onCreate set it. A named third party always makes the row visible.
     */
    private void verificaPassageiroTerceiro() {
        if (objClienteTerceiro == null) {
            textPassageiro.setText(R.string.destino_viagem_para_mim);
        } else {
            textPassageiro.setText(getString(R.string.destino_viagem_para, objClienteTerceiro.getNome()));
            textPassageiro.setVisibility(View.VISIBLE);
        }
    }

    private void esconderPassageiroTerceiro() {
        textPassageiro.setVisibility(View.GONE);
        // The cast requires layoutEnderecos to sit in a FrameLayout. Zeroing the margins lets the
        // address block use the space of the hidden passenger row.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutEnderecos.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        layoutEnderecos.setLayoutParams(layoutParams);
    }

    private void listarEndereco(String search) {
        // Any pending history or Places request is cancelled first so that an older response
        // cannot replace newer suggestions.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR");
        placesRequest.cancel();
        placesRequest.getPlaces(objLatLng, search, placesCallback, null, true);
    }

    private void listarEnderecoHistorico() {
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR");
        placesRequest.cancel();
        // The list is emptied first, so a stale list never stays while history loads.
        recyclerView.setAdapter(null);

        // Cached lists win, origin or destination by field. Only when the matching list is empty
        // or null is the server asked, with the stored user ID, the configured quantity and the
        // field recorded for the response check.
        if (mCampoEndereco == ENDERECO_ORIGEM && listEnderecosHistoricoOrigem != null && !listEnderecosHistoricoOrigem.isEmpty()) {
            recyclerView.setAdapter(new EnderecoHistoricoAdapter(activity, listEnderecosHistoricoOrigem, listClickListener, null));
        } else if (mCampoEndereco != ENDERECO_ORIGEM && listEnderecosHistoricoDestino != null && !listEnderecosHistoricoDestino.isEmpty()) {
            recyclerView.setAdapter(new EnderecoHistoricoAdapter(activity, listEnderecosHistoricoDestino, listClickListener, null));
        } else {
            long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
            // Origin and destination history come from different endpoints.
            String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + (mCampoEndereco == ENDERECO_ORIGEM ? "Solicitacao/EndHistoricoPlacesDevBase" : "Destino/EndHistoricoPlacesDevBase");

            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioID));
            params.put("quantidade", String.valueOf(AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_LISTA));
            params.put("ambiente", "A");

            Map<String, Object> mapParams = new HashMap<>();
            mapParams.put(PARAM_CAMPO_ENDERECO, mCampoEndereco);

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, urlRequest, params, enderecoHistoricoVolleyCallback, mapParams, TAG, "ENDERECO_LISTAR");
        }
    }

    private void listarTextChanged(String search) {
        // The confirm button hides while a field is being edited; a later pick restores it through
        // showBtnOk.
        btnPronto.setVisibility(View.GONE);
        if (!search.isEmpty()) {
            setHandlerPlaces();
        } else {
            listarEnderecoHistorico();
        }
    }

    /**
     * New trip with an untouched origin still waiting for GPS fails with the empty-origin message.
     * An origin the user changed must end with a Places or Geocode pick. In edit mode an untouched
     * origin always passes.
     */
    private boolean validar() {
        String msg = null;
        boolean formOk = true;

        if (objSolicitacaoCliente == null && !flagUpdOrigem && objGeocodeOrigem == null) {
            msg = getString(R.string.msg_destino_origem_vazio);
            formOk = false;
        } else if (flagUpdOrigem && ((objGeocodeOrigem == null) && (objPlacesOrigem == null))) {
            msg = getString(R.string.msg_destino_origem_vazio_informe);
            formOk = false;
        }

        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        return formOk;
    }

    private void getGeocodeFromLocation(LatLng latlng) {
        // Passes 4 or 0 according to the native map geocode preference, along with the history
        // list of the focused field.
        GeocodeRequest.getGeocode(activity, TAG,
            GeocodeSearch.withLatLng(latlng, mGeocodeMapaNativo ? 4 : 0,
                mCampoEndereco == ENDERECO_ORIGEM ? listEnderecosHistoricoOrigem : listEnderecosHistoricoDestino
            ),
            gpsAddressCallback, null, true, mGeocodeMapaNativo
        );
    }

    private void getGeocodeFromSearch(List<GeocodeSearch> list) {
        // Resolves all entries in one call; the ordered result goes to gpsLocationListCallback.
        GeocodeRequest.getGeocode(activity, TAG, list, gpsLocationListCallback, null, true);
    }

    private void moveCameraOfRunnable() {
        Location location = mService.getLocation();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Centres on the service location at zoom 14 without animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
    }

    private void abrirMapa() {
        // The keyboard is hidden so it does not cover the map layer.
        KeyboardUtils.hideKeyboard(activity);
        layoutMapa.setVisibility(View.VISIBLE);
        layoutPesquisa.setVisibility(View.GONE);

        // Camera listeners are attached only while the map layer is shown, so camera moves behind
        // the search layer do not geocode. A layer opened before the map is ready gets them from
        // onMapReady.
        if (mMap != null) {
            mMap.setOnCameraIdleListener(cameraIdleListener);
            mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        }
    }

    private void abrirPesquisa() {
        layoutPesquisa.setVisibility(View.VISIBLE);
        layoutMapa.setVisibility(View.GONE);
        // The label is cleared so the next map opening does not show the previous address before a
        // new geocode.
        textOrigemEndereco.setText(null);
        textOrigemEndereco.setHint(null);

        if (mMap != null) {
            mMap.setOnCameraIdleListener(null);
            mMap.setOnCameraMoveStartedListener(null);
        }
    }

    /**
     * Used when leaving the map with back: only the focused field's geocode is dropped, while its
     * Places pick stays.
     */
    private void limparGeocode() {
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            objGeocodeOrigem = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            objGeocodeDestino1 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            objGeocodeDestino2 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            objGeocodeDestino3 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            objGeocodeDestino4 = null;
        }
    }

    /**
     * The no-destination option needs a new trip, both preferences, focus on destination 1 and no
     * extra destination fields. The regional preference falls back to the same global default.
     */
    private void showSemDestino() {
        boolean permiteInformarDestinoDepois = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", AppConfig.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS);
        boolean permiteInformarDestinoDepoisRegiao = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO", AppConfig.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS);
        boolean varificaDestino = objSolicitacaoCliente == null && permiteInformarDestinoDepois && permiteInformarDestinoDepoisRegiao;
        viewSemDestino.setVisibility(
                varificaDestino && mCampoEndereco == ENDERECO_DESTINO1 && editDestino2.getVisibility() == View.GONE && editDestino3.getVisibility() == View.GONE && editDestino4.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Each keystroke removes the pending search and reposts it. With 500 ms and keys typed 200 ms
     * apart, only one search runs, 500 ms after the last key.
     */
    private void setHandlerPlaces() {
        if (mMilisecondsPlaces > 0) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.removeCallbacks(runnablePlaces);
            mHandler.postDelayed(runnablePlaces, mMilisecondsPlaces);
        } else {
            listarEndereco();
        }
    }

    /**
     * A Places pick clears the field's geocode, so confirming resolves it through withPlaces, not
     * a stale geocode. Picking for the origin also marks it as user-edited.
     */
    private void setCamposPlaces(Places places) {
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            flagUpdOrigem = true;
            editOrigemSetText(places.getMainText());
            objPlacesOrigem = places;
            objGeocodeOrigem = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            editDestino1SetText(places.getMainText());
            objPlacesDestino1 = places;
            objGeocodeDestino1 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            editDestino2SetText(places.getMainText());
            objPlacesDestino2 = places;
            objGeocodeDestino2 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            editDestino3SetText(places.getMainText());
            objPlacesDestino3 = places;
            objGeocodeDestino3 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            editDestino4SetText(places.getMainText());
            objPlacesDestino4 = places;
            objGeocodeDestino4 = null;
        }
        showBtnOk();

        limparLista();
    }

    /**
     * Tells the server that a stored place was chosen again; the response is ignored.
     */
    private void incrementarPlacesDevBase(long placesDevBaseID) {
        String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Incrementa?placesDevBaseID=" + placesDevBaseID;

        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlRequest, params, vazioVolleyCallback, TAG, "PLACES_DEVBASE_INCREMENTA");
    }

    /**
     * Only geocodes without a PlacesDevBase ID are sent. If every entry already has one,
     * processing continues at once with no request or progress dialog.
     */
    private void inserirPlacesDevBase(List<Geocode> listAddress) {
        List<PlacesDevBase> listPlacesDevBase = new ArrayList<>();

        for (Geocode geolocalizacao : listAddress) {
            if (geolocalizacao.getPlacesDevBaseID() == 0) {
                 listPlacesDevBase.add(PlacesDevBase.fromGeocode(geolocalizacao));
            }
        }

        if (!listPlacesDevBase.isEmpty()) {
            showProgressDialog(activity, "", getString(R.string.msg_destino_placesdevbase_processando), true);
            String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";

            Map<String, String> params = new HashMap<>();
            params.put("lstPlacesDevBase", new Gson().toJson(listPlacesDevBase));

            Map<String, Object> mapParams = new HashMap<>();
            // Both lists travel in the callback params so the callback can map returned IDs back
            // to geocodes.
            mapParams.put(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES, listAddress);
            mapParams.put(PlacesDevBase.PARAM_LIST_PLACESDEVBASE, listPlacesDevBase);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlRequest, params, inserirPlacesDevBaseVolleyCallback, mapParams, TAG, "PLACES_DEVBASE_INSERE");
        } else {
            processarPlacesDevBase(listAddress);
        }
    }

    /**
     * In a new trip the first element is removed as the origin and the rest become EXTRA_DESTINOS,
     * with the optional date, the passenger and the favourites flag. The remove mutates the list
     * received. In edit mode the list holds destinations only.
     */
    private void processarPlacesDevBase(List<Geocode> listAddress) {
        if (objSolicitacaoCliente == null) {
            objGeocodeOrigem = listAddress.remove(0);
            Intent data = new Intent();
            data.putExtra(Geocode.EXTRA_KEY, objGeocodeOrigem);
            data.putExtra(EXTRA_DESTINOS, new ArrayList<>(listAddress));
            if (dateDataHoraAgendamento != null) {
                data.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
            }
            if (objClienteTerceiro != null) {
                data.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
            }
            data.putExtra(EXTRA_PRESTADORES_FAVORITOS, checkPrestadoresFavoritos.isChecked());

            setResult(RESULT_OK, data);

            finish();
        } else {
            processarGeocodesAlteracao(listAddress, true);
        }
    }

    /**
     * This method can only show the button, never hide it. New trip: the origin is untouched or
     * picked, destination 1 is picked, and every visible extra field is picked. Edit mode: every
     * visible field is either untouched (original address) or picked.
     */
    private void showBtnOk() {
        if (objSolicitacaoCliente == null) {
            if ((!flagUpdOrigem || objPlacesOrigem != null) && editDestino1.getVisibility() == View.VISIBLE && objPlacesDestino1 != null && // validações destinos
                    (editDestino2.getVisibility() != View.VISIBLE || (editDestino2.getVisibility() == View.VISIBLE && objPlacesDestino2 != null)) &&
                    (editDestino3.getVisibility() != View.VISIBLE || (editDestino3.getVisibility() == View.VISIBLE && objPlacesDestino3 != null)) &&
                    (editDestino4.getVisibility() != View.VISIBLE || (editDestino4.getVisibility() == View.VISIBLE && objPlacesDestino4 != null))
            ) {
                btnPronto.setVisibility(View.VISIBLE);
            }
        } else {
            if (editDestino1.getVisibility() == View.VISIBLE && (!flagTextChangedDestino1 || objPlacesDestino1 != null) &&
                    (editDestino2.getVisibility() != View.VISIBLE || (editDestino2.getVisibility() == View.VISIBLE && (!flagTextChangedDestino2 || objPlacesDestino2 != null))) &&
                    (editDestino3.getVisibility() != View.VISIBLE || (editDestino3.getVisibility() == View.VISIBLE && (!flagTextChangedDestino3 || objPlacesDestino3 != null))) &&
                    (editDestino4.getVisibility() != View.VISIBLE || (editDestino4.getVisibility() == View.VISIBLE && (!flagTextChangedDestino4 || objPlacesDestino4 != null)))
            ) {
                btnPronto.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties suggestions and hides the map and no-destination shortcuts; a focus gain brings them
     * back.
     */
    private void limparLista() {
        recyclerView.setAdapter(null);
        viewAbrirMapa.setVisibility(View.GONE);
        viewSemDestino.setVisibility(View.GONE);
    }

    /**
     * The watcher is detached so that text set by code does not trigger a search or mark the field
     * as edited.
     */
    private void editOrigemSetText(String text) {
        editOrigem.removeTextChangedListener(origemTextWatcher);
        editOrigem.setText(text);
        editOrigem.addTextChangedListener(origemTextWatcher);
    }

    private void editDestino1SetText(String text) {
        editDestino1.removeTextChangedListener(destino1TextWatcher);
        editDestino1.setText(text);
        editDestino1.addTextChangedListener(destino1TextWatcher);
    }

    private void editDestino2SetText(String text) {
        editDestino2.removeTextChangedListener(destino2TextWatcher);
        editDestino2.setText(text);
        editDestino2.addTextChangedListener(destino2TextWatcher);
    }

    private void editDestino3SetText(String text) {
        editDestino3.removeTextChangedListener(destino3TextWatcher);
        editDestino3.setText(text);
        editDestino3.addTextChangedListener(destino3TextWatcher);
    }

    private void editDestino4SetText(String text) {
        editDestino4.removeTextChangedListener(destino4TextWatcher);
        editDestino4.setText(text);
        editDestino4.addTextChangedListener(destino4TextWatcher);
    }

    private void imgDelDestino2Show() {
        // In edit mode the icon is hidden once the trip has reached this destination or the one
        // before it. Outside edit mode it is always shown.
        imgDelDestino2.setVisibility(objSolicitacaoCliente == null || (!objSolicitacaoCliente.isDestinoChegou(2) && !objSolicitacaoCliente.isDestinoChegou(1)) ? View.VISIBLE : View.GONE);
    }

    private void imgDelDestino3Show() {
        imgDelDestino3.setVisibility(objSolicitacaoCliente == null || (!objSolicitacaoCliente.isDestinoChegou(3) && !objSolicitacaoCliente.isDestinoChegou(2)) ? View.VISIBLE : View.GONE);
    }

    private void imgDelDestino4Show() {
        imgDelDestino4.setVisibility(objSolicitacaoCliente == null || (!objSolicitacaoCliente.isDestinoChegou(4) && !objSolicitacaoCliente.isDestinoChegou(3)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the form from the existing request. The origin is locked, destinations already reached
     * are disabled, and fields are revealed with the same delete-icon and add-button rules as
     * adding. The Places and Geocode picks stay null, so untouched destinations count as
     * unchanged. Destinations beyond the fourth are not shown.
     */
    private void carregarAlteracao() {
        btnPronto.setText(R.string.destino_btn_alterar);
        objSolicitacaoTrajeto = new SolicitacaoTrajeto();

        textDataHoraAgendamento.setVisibility(View.GONE);
        checkPrestadoresFavoritos.setVisibility(View.GONE);
        esconderPassageiroTerceiro();

        editOrigem.setEnabled(false);
        editOrigemSetText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());

        List<Destino> lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
        for (int i = 0; i < lstDestino.size(); i++) {
            Destino destino = lstDestino.get(i);
            if (i == 0) {
                editDestino1.setEnabled(!destino.isChegou());
                editDestino1SetText(destino.getDestinoEndereco());
            } else if (i == 1) {
                editDestino2.setEnabled(!destino.isChegou());
                editDestino2SetText(destino.getDestinoEndereco());
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
            } else if (i == 2) {
                editDestino3.setEnabled(!destino.isChegou());
                editDestino3SetText(destino.getDestinoEndereco());
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                imgDelDestino2.setVisibility(View.GONE);
            } else if (i == 3) {
                editDestino4.setEnabled(!destino.isChegou());
                editDestino4SetText(destino.getDestinoEndereco());
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    }

    /**
     * Refills the fields the same way as carregarAlteracao, but leaves the button text, the origin
     * enabled state and objSolicitacaoTrajeto untouched.
     */
    private void carregarAlteracao2() {
        editOrigemSetText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());

        List<Destino> lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
        for (int i = 0; i < lstDestino.size(); i++) {
            Destino destino = lstDestino.get(i);
            if (i == 0) {
                editDestino1.setEnabled(!destino.isChegou());
                editDestino1SetText(destino.getDestinoEndereco());
            } else if (i == 1) {
                editDestino2.setEnabled(!destino.isChegou());
                editDestino2SetText(destino.getDestinoEndereco());
                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();
            } else if (i == 2) {
                editDestino3.setEnabled(!destino.isChegou());
                editDestino3SetText(destino.getDestinoEndereco());
                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();
                imgDelDestino2.setVisibility(View.GONE);
            } else if (i == 3) {
                editDestino4.setEnabled(!destino.isChegou());
                editDestino4SetText(destino.getDestinoEndereco());
                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();
                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);
            }
        }
    }

    /**
     * Only picked destinations are geocoded, each paired in sparseSeqId with its existing ID.
     * Untouched fields add nothing. A hidden field 2 to 4, or one typed into but left unpicked,
     * queues its existing ID for deletion. For example, with three destinations where 3 is removed
     * and 2 is re-picked, the list is [2], the map is {2: id of 2}, and 3's ID is deleted.
     */
    private void confirmarAlteracao() {
        if (validar()) {
            List<GeocodeSearch> list = new ArrayList<>();
            sparseSeqId = new SparseLongArray();

            if (editDestino1.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino1 != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeDestino1));
                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));
                } else if (objPlacesDestino1 != null) {
                    list.add(GeocodeSearch.withPlaces(objPlacesDestino1));
                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));
                }
            }

            if (editDestino2.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino2 != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeDestino2));
                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));
                } else if (objPlacesDestino2 != null) {
                    list.add(GeocodeSearch.withPlaces(objPlacesDestino2));
                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));
                } else if (flagTextChangedDestino2) {
                    addAlterarDestinoDelete(2);
                }
            } else {
                addAlterarDestinoDelete(2);
            }

            if (editDestino3.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino3 != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeDestino3));
                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));
                } else if (objPlacesDestino3 != null) {
                    list.add(GeocodeSearch.withPlaces(objPlacesDestino3));
                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));
                } else if (flagTextChangedDestino3) {
                    addAlterarDestinoDelete(3);
                }
            } else {
                addAlterarDestinoDelete(3);
            }

            if (editDestino4.getVisibility() == View.VISIBLE) {
                if (objGeocodeDestino4 != null) {
                    list.add(GeocodeSearch.withGeocode(objGeocodeDestino4));
                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));
                } else if (objPlacesDestino4 != null) {
                    list.add(GeocodeSearch.withPlaces(objPlacesDestino4));
                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));
                } else if (flagTextChangedDestino4) {
                    addAlterarDestinoDelete(4);
                }
            } else {
                addAlterarDestinoDelete(4);
            }

            // With nothing to resolve, for example when only deletions happened, the request is
            // sent directly with an empty destination list.
            if (list.isEmpty()) {
                processarGeocodesAlteracao(null, false);
            } else {
                getGeocodeFromSearch(list);
            }
        }
    }

    private void confirmarAlteracaoDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_dialog_alterar_trajeto)
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmarAlteracao();
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    /**
     * getGeocode false means nothing needed resolving, so an empty list is sent. When true, an
     * empty or null result shows an error instead. Geocode i is paired with the i-th sparseSeqId
     * entry, giving its existing ID and sequence.
     */
    private void processarGeocodesAlteracao(List<Geocode> listAddress, boolean getGeocode) {
        if (!getGeocode || (listAddress != null && !listAddress.isEmpty())) {
            List<Destino> lstDestino = new ArrayList<>();
            if (listAddress != null && listAddress.size() > 0) {
                for (int i = 0; i < sparseSeqId.size(); i++) {
                    lstDestino.add(Destino.fromGeocode(listAddress.get(i), sparseSeqId.valueAt(i), sparseSeqId.keyAt(i)));
                }
            }

            objSolicitacaoTrajeto.setLstDestino(lstDestino);
            alterarSolicitacao();
        } else {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
        }
    }

    private void alterarSolicitacao() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_alterar_processando), true);
        // The request ID goes in the query; the new destinations and the IDs to delete are sent as
        // JSON parameters.
        String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/AlterarTrajeto" + "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        Map<String, String> params = new HashMap<>();
        params.put("lstDestino", new Gson().toJson(objSolicitacaoTrajeto.getLstDestino()));
        params.put("lstDelete", new Gson().toJson(objSolicitacaoTrajeto.getLstDelete()));

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlRequest, params, alterarSolicitacaoVolleyCallback, TAG, "SOLICITACAO_ALTERAR");
    }

    /**
     * IDs of 0 or less are not queued, so a sequence the request never had adds no deletion.
     */
    private void addAlterarDestinoDelete(int destinoSeq) {
        long destinoID = objSolicitacaoCliente.getDestinoIDSemRetorno(destinoSeq);
        if (destinoID > 0) {
            objSolicitacaoTrajeto.addDelete(destinoID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // mBound takes the bindService return value at once, before onServiceConnected runs.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mBound is set by bindService, so a stop before the connection arrives unbinds too.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Both runnables are removed so neither fires after destruction. The receiver is
        // unregistered here even when it was only registered in edit mode.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePlaces);
            mHandler = null;
        }
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the history list and trajectory change requests and any pending Places request;
        // the remaining tags are not cancelled here.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENDERECO_LISTAR", "SOLICITACAO_ALTERAR");
        if (placesRequest != null) {
            placesRequest.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // With the map open, back returns to the search layer and drops the focused field's
        // geocode; otherwise it leaves the screen.
        if (layoutMapa.getVisibility() == View.VISIBLE) {
            limparGeocode();
            abrirPesquisa();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DATA_AGENDAMENTO) {
            if (resultCode == RESULT_OK) {
                // On a chosen date, both the stored date and the label are updated; a cancel keeps
                // the previous date.
                dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
                textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dateDataHoraAgendamento, "dd/MM/yyyy HH:mm")));
            }
        } else if (requestCode == REQUEST_CLIENTE_TERCEIRO) {
            // The passenger is replaced only on OK, but the chooser panel closes and the label
            // refreshes either way.
            if (resultCode == RESULT_OK) {
                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
            }
            layoutSelecinarPassageiro.setVisibility(View.GONE);
            verificaPassageiroTerceiro();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the savedInstanceState branch in onCreate.
        savedInstanceState.putSerializable("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
        savedInstanceState.putSerializable(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // A map layer opened before the map was ready gets its camera listeners here.
        if (layoutMapa.getVisibility() == View.VISIBLE) {
            abrirMapa();
        }
        // The location layer is enabled only with permission. The built-in location button is
        // hidden, since the camera is centred by runnableGps.
        if (!PermissionUtil.checkLocationPermission(activity)) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }
}
