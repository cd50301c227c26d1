package br.com.wellaren.lib_devmobility.fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.Cartao;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.GeoLocalizacao;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorProximo;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoIDs;
import br.com.wellaren.lib_devmobility.classe.TipoVeiculo;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.Directions;
import br.com.wellaren.lib_devmobility.location.DirectionsRequest;
import br.com.wellaren.lib_devmobility.location.Geocode;
import br.com.wellaren.lib_devmobility.location.GeocodeRequest;
import br.com.wellaren.lib_devmobility.location.GeocodeSearch;
import br.com.wellaren.lib_devmobility.location.Places;
import br.com.wellaren.lib_devmobility.location.PlacesDevBase;
import br.com.wellaren.lib_devmobility.location.PlacesDevBaseIDs;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.service.AtualizarFcmService;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.ui.AvaliacaoActivity;
import br.com.wellaren.lib_devmobility.ui.ChatActivity;
import br.com.wellaren.lib_devmobility.ui.DataAgendamentoActivity;
import br.com.wellaren.lib_devmobility.ui.DestinoActivity;
import br.com.wellaren.lib_devmobility.ui.FormaPagamentoActivity;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.ui.PromocaoActivity;
import br.com.wellaren.lib_devmobility.ui.ServicoItemDetalheActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.lib_devmobility.ui.TarifaDinamicaConfirmaActivity;
import br.com.wellaren.lib_devmobility.ui.ValorSugeridoActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.CryptoSecurity;
import br.com.wellaren.lib_devmobility.util.LogUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * Map screen that runs the request flow through the modes held in mMode. It polls request status,
 * provider locations and nearby providers with a Handler, and binds to GpsServiceBind for the
 * device location.
 */
public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG;

    /**
     * Static, so its value is shared by every instance. The pollers query only while it is true.
     */
    public static boolean mResume;

    private final int offSetTimerEspera = 66 * 90;

    private NavigationActivity activity;
    private SharedPreferences sharedPreferences;

    private Handler mHandler;

    private GpsServiceBind mService;
    private boolean mBound = false;

    private GoogleMap mMap;
    private int mMode = 0;

    private ServicoItemAdapter adapter;

    private ViewGroup cardBusca;
    private TextView textBusca;

    // Buscar -> Alerta
    private ViewGroup cardAlerta;
    private TextView textAlerta;
    private Button btnAlerta;

    private TextView textTipoServico;
    private ImageButton btnTipoServicoHelp;
    private TextView textTipoServicoMensagem;

    private TextView textOrigemEndereco;

    private int mTentativa = 1;

    private ModelAnuncios objModelAnuncios;

    private ClienteTerceiro objClienteTerceiro;

    private FormaPagamento objFormaPagamento;

    private int mSecondsRefresh = 1;

    /**
     * The refresh intervals below are in seconds and are multiplied by 1000 when posted.
     */
    private int mSecondsRefreshPrestador = AppConfig.Defaults.TS_GPS;
    private int mSecondsRefreshSolicitacao = 10;
    private int mSecondsRefreshPrestadores = 10;

    private int mMilisecondsMoveCar = 5000;

    private long mTimeLastDirections = 0;
    private long mTimeLastLocation = 0;
    /**
     * 1 * 60 * 1000 = 60000 ms. The directions callback recomputes it during a trip.
     */
    private long mTimeRefreshDirections = 1 * 60 * 1000;
    private final long mTimeRefreshDirectionsTime = 1 * 60 * 1000;

    private final long mTimeRefreshBtnViagemRefresh = 1 * 60 * 1000;

    /**
     * 0 means no location fix. Both values are set by the GPS listener.
     */
    private double mLatitude = 0f;
    private double mLongitude = 0f;

    private SolicitacaoDestino objSolicitacaoDestino;

    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    private List<SolicitacaoIDs> listSolicitacaoIDs;

    private int mDirectionsDurationValue = 0;

    private boolean mGeocodeMapaNativo = false;
    private boolean mModoPrevisaoViagemFinal = false;
    private boolean mModoPrevisaoViagemMeio = false;
    private boolean mModoPrevisaoViagemMeioPrevisao = false;
    private boolean mConsultaDirectionsViagemMeio = false;
    private boolean mConsultaDirectionsViagemFinal = false;
    private boolean flagConsultaPrevisaoViagemMeio = false;
    private boolean flagUsuarioMoveuMapa = false;
    private boolean mGravarClienteOnLine = false;
    private boolean flagBounds = false;

    /**
     * -1 means no selection is waiting to be restored.
     */
    private int selectedIndexRestore = -1;
    private boolean flagSelectedRestore = false;

    private HashMap<Long, PrestadorMarker> mHashMarker;
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;

    ArrayList<Places> listEnderecosHistoricoOrigem;
    ArrayList<Places> listEnderecosHistoricoDestino;

    private RecyclerView recyclerViewEnderecoHistorico;

    private Date dateDataHoraAgendamento;

    private long usuarioId;

    private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A latitude or longitude of 0 is treated as "no fix", matching what the GPS listener
            // stores when the location is null.
            if (mMap != null && mLatitude != 0 && mLongitude != 0) {
                // In mode 3 the flag is set so that, once the camera stops, the centre is geocoded
                // as the new origin.
                if (mMode == 3) {
                    flagUsuarioMoveuMapa = true;
                }
                int zoom = mMode == 3 ? 18 : 14;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), zoom));
            }
        }
    };

    private View.OnClickListener btnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            String urlSharedDefault = AppUtil.urlAdmin(getContext(), sharedPreferences, R.string.google_url_shared_map);
            // The share text carries the URL base + "/" + the URL-encoded encrypted request ID.
            String msg = getString(R.string.msg_compartilhar_viagem_texto_default, urlSharedDefault + "/" + Uri.encode(CryptoSecurity.encrypt(String.valueOf(solicitacaoId))));
            if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao() != null && (!TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getNomeContato()))) {
                // The "/0/1" suffix is added only when the request has a contact name.
                msg += "/0/1";
            }
            AppUtil.shareText(activity, getString(R.string.msg_dialog_compartilhar_viagem_titulo), msg);
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private View.OnClickListener textBuscaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, DestinoActivity.class);
            if (mBound || mService != null) {
                Location location = mService.getLocation();
                if (location != null) {
                    intent.putExtra("EXTRA_LATITUDE", location.getLatitude());
                    intent.putExtra("EXTRA_LONGITUDE", location.getLongitude());
                }
                if (listEnderecosHistoricoOrigem != null) {
                    intent.putExtra("EXTRA_ORIGEM_HISTORICO", listEnderecosHistoricoOrigem);
                }
                if (listEnderecosHistoricoDestino != null) {
                    intent.putExtra("EXTRA_DESTINO_HISTORICO", listEnderecosHistoricoDestino);
                }
            }
            if (dateDataHoraAgendamento != null) {
                intent.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
            }
            if (objClienteTerceiro != null) {
                intent.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
            }
            // 1001 is also used by the history-item fallback, so both results are handled in the
            // same place.
            startActivityForResult(intent, 1001);
        }
    };

    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long servicoItemId = 0;
            double valorCalculo = 0;
            double valorSugerido = 0;
            if (adapter != null && adapter.getSelectedItem() != null) {
                CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                servicoItemId = objCalculoServicoItem.getServicoItemID();
                valorCalculo = objCalculoServicoItem.getValorTotal();
                valorSugerido = objCalculoServicoItem.getValorSugerido();
            }
            Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemId);
            intent.putExtra("EXTRA_LATITUDE", objSolicitacaoDestino.getOrigemLat());
            intent.putExtra("EXTRA_LONGITUDE", objSolicitacaoDestino.getOrigemLon());
            intent.putExtra("EXTRA_VALOR", valorCalculo);
            intent.putExtra("EXTRA_VALOR_SUGERIDO", valorSugerido);
            intent.putExtra("EXTRA_TIPO_SOLICITACAO", 1);
            // Pix is offered only when at least one destination exists.
            intent.putExtra("EXTRA_PIX", !objSolicitacaoDestino.getLstDestino().isEmpty());
            if (objFormaPagamento != null) {
                // The partial-balance flag is sent only when a payment method is loaded, and it is
                // true only when the balance is above 0.
                intent.putExtra("EXTRA_SALDO_PARCIAL", objFormaPagamento.getSaldoParcial() > 0);
            }
            startActivityForResult(intent, 1002);
        }
    };

    private View.OnClickListener btnCupomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CalculoServicoItem objCalculoServicoItem = null;
            if (adapter != null) {
                objCalculoServicoItem = adapter.getSelectedItem();
            }
            // Coupons cannot be used together with a suggested value (any value above 0).
            if (objCalculoServicoItem != null && objCalculoServicoItem.getValorSugerido() > 0) {
                AppUtil.showAlertDialogOK(activity, R.string.maps_msg_cupom_indisponivel);
            } else {
                long servicoItemId = 0;
                if (objCalculoServicoItem != null) {
                    servicoItemId = objCalculoServicoItem.getServicoItemID();
                }
                long tipoPagamentoId = 0;
                if (objFormaPagamento != null) {
                    tipoPagamentoId = objFormaPagamento.getTipoPagamentoID();
                }
                Intent intent = new Intent(activity, PromocaoActivity.class);
                intent.putExtra(Promocao.EXTRA_KEY, objSolicitacaoDestino.getObjPromocao());
                intent.putExtra("EXTRA_TIPO_PAGAMENTO_ID", tipoPagamentoId);
                intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemId);
                intent.putExtra("EXTRA_CIDADE_DESC", objSolicitacaoDestino.getCidadeDesc());
                intent.putExtra("EXTRA_ESTADO_SIGLA", objSolicitacaoDestino.getEstadoSigla());
                startActivityForResult(intent, 1007);
            }
        }
    };

    private View.OnClickListener btnRotaProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (validar()) {

                CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();

                // The dynamic-fare confirmation appears only when the factor is not 1, the
                // preference asks for it, and no suggested value is set. The result comes back on
                // 1006; otherwise the flow advances directly.
                if (objCalculoServicoItem.getFatorTabelaDinamicaAux() != 1 && sharedPreferences.getBoolean("JANELA_CONFIRMA_TABELA_DINAMICA", false) && (objCalculoServicoItem.getValorSugerido() == 0)) {
                    Intent intent = new Intent(activity, TarifaDinamicaConfirmaActivity.class);
                    intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
                    startActivityForResult(intent, 1006);
                } else {
                    btnRotaAvancar(objCalculoServicoItem);
                }
            }
        }
    };

    private Button btnOrigemProximo;

    private View.OnClickListener btnOrigemProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Disabled so repeated taps cannot advance twice. Here it is re-enabled only by the
            // dialog's negative button.
            btnOrigemProximo.setEnabled(false);

            if (objSolicitacaoDestino.verificarToleranciaOrigem(mLatitude, mLongitude)) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.msg_dialog_origem_diferente)
                        .setPositiveButton(R.string.dialog_origem_diferente_sim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                btnOrigemAvancar();
                            }
                        })
                        .setNegativeButton(R.string.dialog_origem_diferente_nao, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                btnOrigemProximo.setEnabled(true);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                btnOrigemAvancar();
            }
        }
    };

    private View.OnClickListener btnViagemRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A manual refresh reschedules the status poll, refreshes the provider location and
            // restarts the route countdown.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
            localizacaoPrestador(true);
            contadorAtualizarRota();
        }
    };

    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            // The centre is geocoded only after the user moved the map in mode 3. The flag is
            // cleared so that later camera moves started by code do not geocode again.
            if (mMode == 3 && flagUsuarioMoveuMapa) {
                getNewAddressFromLocation(mMap.getCameraPosition().target);
                flagUsuarioMoveuMapa = false;
            }
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            // Only gestures set the flag. animateCamera and moveCamera calls do not.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                flagUsuarioMoveuMapa = true;
                if (mMode == 3) {
                    textOrigemEndereco.setText(R.string.maps_text_origem_procurando);
                }
            }
        }
    };

    private ImageButton btnViagemRefresh;
    private ProgressBar progressBarViagemRefresh;

    private int mAlertaTipo;

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {
        @Override
        public void onClickListener(View view, int position, CalculoServicoItem objCalculoServicoItem) {
            int id = view.getId();
            CalculoServicoItem objCalculoServicoItemS = adapter.getSelectedItem();
            // A second tap on the item that is already selected opens its details. The first tap
            // only selects it and refreshes the service text, discount, payment and suggested
            // value.
            if (objCalculoServicoItemS.equals(adapter.getPreviousSelectedItem())) {
                Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItemS);
                intent.putExtra("EXTRA_FLAG_DESTINO", !objSolicitacaoDestino.getLstDestino().isEmpty());
                startActivity(intent);
            } else {
                textTipoServico.setText(objCalculoServicoItemS.getServicoNome());
                if (objCalculoServicoItemS.isExibeMensagemPopUp() && !TextUtils.isEmpty(objCalculoServicoItemS.getMensagem())) {
                    btnTipoServicoHelp.setVisibility(View.VISIBLE);
                    textTipoServicoMensagem.setText(null);
                } else {
                    btnTipoServicoHelp.setVisibility(View.GONE);
                    textTipoServicoMensagem.setText(objCalculoServicoItemS.getMensagem());
                }
                atualizarValorDesconto(objCalculoServicoItemS);
                // While a selection is being restored, the payment method is not reloaded.
                if (!flagSelectedRestore) {
                    carregarFormaPagamento(objCalculoServicoItemS);
                }
                VerificaValorSugerido(objCalculoServicoItemS);
            }
            // Restore state is used up by any click, whichever branch ran.
            selectedIndexRestore = -1;
            flagSelectedRestore = false;
        }
    };

    private View.OnClickListener layoutViagemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
                showEsperaBalloon(100);
            } else {
                Intent intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                startActivityForResult(intent, 1004);
            }
        }
    };

    private View.OnClickListener btnAlertaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // mAlertaTipo 1 restarts the whole flow with a fresh attempt counter. 2 opens the
            // review for the first pending request ID. 3 reopens Pix.
            if (mAlertaTipo == 1) {
                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);
                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                textBusca.setEnabled(false);
                mTentativa = 1;
                iniciarFluxo();
            } else if (mAlertaTipo == 2) {
                if (listSolicitacaoIDs != null && !listSolicitacaoIDs.isEmpty()) {
                    SolicitacaoIDs objSolicitacaoIDs = listSolicitacaoIDs.get(0);
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoIDs.getSolicitacaoID());
                    intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
                    startActivityForResult(intent, 1005);
                }
            } else if (mAlertaTipo == 3) {
                if (objSolicitacaoCliente.getObjPix() != null) {
                    abrirPix(false);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            showRecyclerBtnLeftRight();
        }
    };

    private RecyclerViewListenerHack.OnClickListener enderecoListClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places objPlaces) {
            // When the service is bound and has a location, the origin and the chosen place are
            // geocoded together. Otherwise DestinoActivity opens with the place.
            if (mBound) {
                Location originLocation = mService.getLocation();
                if (originLocation != null) {
                    List<GeocodeSearch> listGeocodeSearch = new ArrayList<>(2);
                    // mGeocodeMapaNativo chooses the search mode passed for the origin. The origin
                    // history list goes along with it.
                    listGeocodeSearch.add(GeocodeSearch.withLatLng(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()), mGeocodeMapaNativo ? 4 : 0, listEnderecosHistoricoOrigem));
                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlaces));
                    showProgressDialog(activity, null, null, true, false);
                    GeocodeRequest.getGeocode(activity, TAG, listGeocodeSearch, geocodeHistoricoCallback, null, true);
                    // Returning here keeps the DestinoActivity fallback below from also opening.
                    return;
                }
            }
            Intent intent = new Intent(activity, DestinoActivity.class);
            intent.putExtra(Places.EXTRA_KEY, objPlaces);
            startActivityForResult(intent, 1001);
        }
    };

    private View.OnClickListener btnTipoServicoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter != null && adapter.getSelectedItem() != null) {
                AppUtil.showAlertDialog(activity, adapter.getSelectedItem().getMensagem());
            }
        }
    };

    private GpsServiceBind.GpsServiceBindListener gpsServiceBindListener = new GpsServiceBind.GpsServiceBindListener() {
        @Override
        public void onUpdateLocation(Location location) {
            // A null location stores 0/0, which the location button and origin checks read as no
            // fix.
            if (location != null) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
            } else {
                mLatitude = 0f;
                mLongitude = 0f;
            }
        }
    };

    private View.OnClickListener textDataAgendamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, DataAgendamentoActivity.class);
            intent.putExtra("EXTRA_DATA_AGENDAMENTO", objSolicitacaoDestino.getDataHoraAgendamento());
            startActivityForResult(intent, 1010);
        }
    };

    private View.OnClickListener btnValorSugeridoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CalculoServicoItem objCalculoServicoItem = null;
            if (adapter != null) {
                objCalculoServicoItem = adapter.getSelectedItem();
            }
            if (objCalculoServicoItem != null) {
                Intent intent = new Intent(activity, ValorSugeridoActivity.class);
                intent.putExtra("EXTRA_PERMITE_VALOR_MENOR", objCalculoServicoItem.isPermiteSugerirValorMenor());
                intent.putExtra("EXTRA_VALOR_SUGERIDO", objCalculoServicoItem.getValorSugerido());
                intent.putExtra("EXTRA_VALOR_CALCULADO", objCalculoServicoItem.getValorTotal());
                intent.putExtra("EXTRA_VALOR_MINIMO", objCalculoServicoItem.getValorTarifaMinimaDinamica());
                startActivityForResult(intent, 1012);
            }
        }
    };

    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            // Polls every mSecondsRefresh seconds until the service has a location and the map is
            // ready. It then moves the camera once and stops.
            if (mService != null && mService.getLocation() != null && mMap != null) {
                moveCameraOfRunnable();
                mHandler.removeCallbacks(runnableGps);
            } else {
                handlerPost(this, mSecondsRefresh * 1000, true);
            }
        }
    };

    private Runnable runnablePrestadorGps = new Runnable() {
        @Override
        public void run() {
            // The vehicle-type pins are requested only while the pin cache was never assigned.
            if (sparseTipoVeiculoPin == null) {
                listarTipoVeiculos();
            }
            // While not resumed it only reschedules itself. While resumed, the location callback
            // reposts it on success and on error.
            if (mResume) {
                localizacaoPrestador();
            } else {
                handlerPost(this, mSecondsRefreshPrestador * 1000, true);
            }
        }
    };

    private Runnable runnableSolicitacaoStatus = new Runnable() {
        @Override
        public void run() {
            // This runnable does not repost itself. The status callback reposts it on both success
            // and error, so polling depends on every request reaching one of them.
            consultarSolicitacaoStatus();
        }
    };

    private Runnable runnablePrestadores = new Runnable() {
        @Override
        public void run() {
            if (mResume) {
                consultarPrestadores();
            }
            // Reposts every mSecondsRefreshPrestadores seconds even while paused; only the query
            // is skipped.
            handlerPost(this, mSecondsRefreshPrestadores * 1000, true);
        }
    };

    private Runnable runnableViagemTempo = new Runnable() {
        @Override
        public void run() {
            atualizarTempo();
            // Refreshes the displayed trip time once a minute.
            handlerPost(this, 60 * 1000, true);
        }
    };

    private Runnable runnableBtnViagemRefresh = new Runnable() {
        @Override
        public void run() {
            // Runs mTimeRefreshBtnViagemRefresh (60000 ms) after a manual refresh, ending the
            // button's greyed cooldown.
            btnViagemRefresh.setEnabled(true);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);
        }
    };

    private Runnable runnablePrestador = new Runnable() {
        @Override
        public void run() {
            // Provider data is reloaded only in mode 4 with a current request.
            if (mMode == 4 && objSolicitacaoCliente != null) {
                carregarDadosPrestador();
            }
        }
    };

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mStatusReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO")) {
                // A pushed update schedules the next status poll and is processed right away, like
                // a polled one.
                handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
                SolicitacaoCliente objSolicitacaoClienteR = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                processarStatus(objSolicitacaoClienteR);
            } else if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO")) {
                long statusSolicitacaoCanceladoID = intent.getLongExtra("EXTRA_STATUS_SOLICITACAO_ID", 0);
                // Status 5 shows the driver-cancel alert and 9 the admin-cancel alert. Any other
                // status only clears the active request.
                if (statusSolicitacaoCanceladoID == 5) {
                    alertaMotoristaCancelou();
                } else if (statusSolicitacaoCanceladoID == 9) {
                    alertaAdministradorCancelou();
                }
                limparAtividadeAtiva();
            }
        }
    };

    private BroadcastReceiver mVerificarAvaliacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVerificarAvaliacaoReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_VERIFICAR_AVALIACAO")) {
                // The review screen opens only when the EXIGE_AVALIACAO preference is set.
                if (sharedPreferences.getBoolean("EXIGE_AVALIACAO", false)) {
                    startAvaliacaoPendente();
                }
            }
        }
    };

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
            }
        }
    };

    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mLocationReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ATUALIZAR_LOCATION")) {
                GeoLocalizacao objGeoLocalizacao = (GeoLocalizacao) intent.getSerializableExtra(GeoLocalizacao.EXTRA_KEY);
                processLocation(objGeoLocalizacao, false);
            }
        }
    };

/*
    CALLBACKS
 */

    private VolleyCallback avaliacaoPendenteVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            JSONArray jsonArray = response.getJSONArray("SolicitacaoIDs");
            Type listType = new TypeToken<ArrayList<SolicitacaoIDs>>(){}.getType();
            listSolicitacaoIDs = new Gson().fromJson(jsonArray.toString(), listType);
            // The counter is reset on success, so a later failure gets the full 5 attempts again.
            mTentativa = 1;
            if (listSolicitacaoIDs != null && !listSolicitacaoIDs.isEmpty()) {
                mAlertaTipo = 2;
                showAlerta();
            } else {
                verificarAcompanhar();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avaliacaoPendenteVolleyCallback: onError: " + errorMessage);
            mTentativa++;
            // mTentativa starts at 1 and goes up once per failure. That allows 5 calls in total
            // before the retry alert (mAlertaTipo 1). This check and the follow check share the
            // same counter.
            if (mTentativa <= 5) {
                verificarAvaliacaoPendente();
            } else {
                mAlertaTipo = 1;
                showAlerta();
            }
        }
    };

    private VolleyCallbackParams formaPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            // Unboxing with (long) needs the param to have been stored as a Long. An Integer here
            // throws ClassCastException.
            long servicoItemIdM = (long) params.get("PARAM_SERVICO_ITEM_ID");
            // The response is dropped when the selected item changed while the request was
            // pending, or when a payment method is already set. A late reply therefore never
            // overwrites a newer choice.
            if (adapter == null || adapter.getSelectedItem() == null || adapter.getSelectedItem().getServicoItemID() != servicoItemIdM || objFormaPagamento != null) {
                return;
            }

            objFormaPagamento = new Gson().fromJson(response.getString("FormaPagamento"), FormaPagamento.class);
            exibirFormaPagamento();
            atualizarValorDesconto();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);
        }
    };

    private VolleyCallbackParams calcularValoresVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            // The token and mode must still match the request. A reply for an older destination,
            // or one arriving after the mode changed, is ignored.
            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == ((long) params.get("PARAM_SOLICITACAO_DESTINO_TOKEN")) && mMode == ((int) params.get("PARAM_MODE"))) {
                JSONObject jsonCalculoServico = response.getJSONObject("CalculoServicoItem");
                // optLong stores 0 when SimulacaoID is missing.
                objSolicitacaoDestino.setSimulacaoID(jsonCalculoServico.optLong("SimulacaoID"));
                if (mMode == 3) {
                    // In mode 3 only the first calculated item is used, and the request is created
                    // straight away instead of listing the options.
                    JSONObject rotaCalculoServico = jsonCalculoServico.getJSONArray("lstCalculoServicoItem").getJSONObject(0);
                    CalculoServicoItem objCalculoServicoItem = new Gson().fromJson(rotaCalculoServico.toString(), CalculoServicoItem.class);
                    objCalculoServicoItem.setObjFormaPagamento(objFormaPagamento);
                    objSolicitacaoDestino.setRotaPagamento(objCalculoServicoItem, rotaCalculoServico.toString(), objFormaPagamento);
                    criarSolicitacao();
                } else {
                    JSONArray jsonArray = jsonCalculoServico.getJSONArray("lstCalculoServicoItem");
                    Type listType = new TypeToken<ArrayList<CalculoServicoItem>>(){}.getType();
                    List<CalculoServicoItem> listCalculoServicoItem = new Gson().fromJson(jsonArray.toString(), listType);
                    objSolicitacaoDestino.setJsonLstCalculoServicoItem(jsonArray.toString());
                    exibirValores(listCalculoServicoItem, true);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + errorMessage);
            // On error only the token is compared, not the mode. A failure for the current
            // destination resets to destination mode even if the mode has changed.
            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == ((long) params.get("PARAM_SOLICITACAO_DESTINO_TOKEN"))) {
                showErrorToast(activity, errorMessage, getString(R.string.msg_maps_calcular_valores_erro_default));
                resetModeToDestino();
            }
        }
    };

    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            dismissProgressDialog();

            objSolicitacaoCliente = SolicitacaoCliente.decodeJson(response.getString("SolicitacaoCliente"));
            // When the server flags the FCM token as invalid, the token is renewed.
            if (objSolicitacaoCliente.isFcmClienteInvalido()) {
                AtualizarFcmService.renewToken(activity);
            }

            // For status 12 the Pix flow opens only when Pix data came back. Without it, the
            // response is handled like a failed creation.
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 12) {
                if (objSolicitacaoCliente.getObjPix() != null) {
                    resetModeToDestino(false);
                    abrirPix(true);
                } else {
                    // An empty ErrorMessage makes onError show the default creation message.
                    onError(new ErrorMessage());
                }
            } else if (objSolicitacaoCliente.isAgendamento()) {
                startAgendamento(true);
            } else {
                setAtividadeAtiva();
                abrirSolicitando();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // A null activity means the fragment is detached, so no UI work is attempted.
            if (activity == null) {
                return;
            }
            // Cleared so that a failed creation leaves no request treated as current.
            objSolicitacaoCliente = null;

            // The card-token flow and the device-ID flow take priority over the error dialog. Each
            // returns early, and its result comes back with request code 1008 or 1014.
            Intent cartaoToken = Cartao.getIntentCartaoToken(activity, errorMessage.getObj(), usuarioId);
            if (cartaoToken != null) {
                startActivityForResult(cartaoToken, 1008);
                return;
            }

            Intent getnetDeviceID = Cartao.getIntentGetnetDeviceID(activity, errorMessage.getObj(), usuarioId);
            if (getnetDeviceID != null) {
                startActivityForResult(getnetDeviceID, 1014);
                return;
            }

            // Reached only when neither card flow started. The stored device fingerprint is
            // dropped before the error is shown.
            objSolicitacaoDestino.setGetnetDeviceFingerprint(null);

            String msgErrorDefault = errorMessage.getMessageOrDefault(getString(R.string.msg_solicitacao_criar_erro_default));
            AppUtil.showAlertDialogOK(activity, msgErrorDefault);
        }
    };

    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // The next poll is scheduled before parsing. If the JSON below throws, status polling
            // still continues.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
            // The date pattern has no time zone, so dates are parsed in the device's default zone.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // Only the first element of the array is used.
            JSONObject jsonObject = response.getJSONArray("SolicitacaoCliente").getJSONObject(0);
            SolicitacaoCliente objSolicitacaoClienteR = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);
            processarStatus(objSolicitacaoClienteR);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onError: " + errorMessage);
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
        }
    };

    /**
     * All network, geocode, directions and service-binding callbacks are created here, before any
     * of them can be used.
     */
    public MapsFragment() {
        prestadorVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                PrestadorVeiculo objPrestadorVeiculoR = new Gson().fromJson(response.getString("PrestadorVeiculo"), PrestadorVeiculo.class);
                if (objSolicitacaoCliente != null) {
                    // A provider that does not match the current request goes to onError, which
                    // schedules a retry. exibirDadosPrestador still runs afterwards with whatever
                    // objPrestadorVeiculo already holds.
                    if (objSolicitacaoCliente.getObjSolicitacao().getPrestadorID() == objPrestadorVeiculoR.getPrestadorID()) {
                        objPrestadorVeiculo = objPrestadorVeiculoR;
                    } else {
                        onError(new ErrorMessage("PrestadorID diferente da solicitação."));
                    }
                }
                exibirDadosPrestador();
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);
                if (activity == null) {
                    return;
                }
                // The Handler is created here if it is not set yet, so the retry below can be
                // posted.
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                handlerPost(runnablePrestador, mSecondsRefreshPrestador * 1000, true);
            }
        };

        prestadorGpsVolleyCallback = new VolleyCallbackParams() {
            @Override
            public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
                // The poll is rescheduled before parsing, so a parse failure does not stop
                // provider location polling. onError reschedules too.
                handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
                GeoLocalizacao objGeoLocalizacao = new Gson().fromJson(response.getString("GeoLocalizacao"), GeoLocalizacao.class);
                // PARAM_ATUALIZAR_ROTA must be stored as a Boolean, or the cast throws.
                processLocation(objGeoLocalizacao, (boolean) params.get("PARAM_ATUALIZAR_ROTA"));
            }

            @Override
            public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
                handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
            }
        };

        acompanharVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // The screen starts in mode 1. The status branches below may then move it to
                // another mode.
                changeMode(1);
                List<SolicitacaoCliente> listSolicitacaoCliente = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
                if (listSolicitacaoCliente != null && !listSolicitacaoCliente.isEmpty()) {
                    objSolicitacaoCliente = listSolicitacaoCliente.get(0);
                    long statusSolicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                    if (objSolicitacaoCliente.isFcmClienteInvalido()) {
                        AtualizarFcmService.renewToken(activity);
                    }
                    // Statuses 1, 2 and 3 mark the request as the active one before the branches
                    // below pick the screen.
                    if (statusSolicitacaoID == 1 || statusSolicitacaoID == 2 || statusSolicitacaoID == 3) {
                        setAtividadeAtiva();
                    }
                    if (statusSolicitacaoID == 1) {
                        abrirSolicitando();
                    } else if (statusSolicitacaoID == 2 || statusSolicitacaoID == 3) {
                        changeMode(4);
                    } else if (statusSolicitacaoID == 6) {
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 5) {
                        alertaMotoristaCancelou();
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 9) {
                        alertaAdministradorCancelou();
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 10) {
                        // For status 10 the active request is cleared and the check runs again, so
                        // the next request on the server is picked up.
                        limparAtividadeAtiva();
                        verificarAcompanhar();
                    } else if (statusSolicitacaoID == 7 || statusSolicitacaoID == 8) {
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 4) {
                        abrirResumo();
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 12) {
                        if (objSolicitacaoCliente.getObjPix() != null) {
                            abrirPix(true);
                        }
                    }
                } else {
                    // With no request to follow, nearby providers are shown at once and then
                    // polled every mSecondsRefreshPrestadores seconds.
                    consultarPrestadores();
                    handlerPost(runnablePrestadores, mSecondsRefreshPrestadores * 1000, true);
                }
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
                mTentativa++;
                // Shares mTentativa with the pending-review check. After 5 failed calls the retry
                // alert is shown.
                if (mTentativa <= 5) {
                    verificarAcompanhar();
                } else {
                    mAlertaTipo = 1;
                    showAlerta();
                }
            }
        };

        prestadoresVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray jsonArray = response.getJSONArray("PrestadorProximo");
                Type listType = new TypeToken<ArrayList<PrestadorProximo>>(){}.getType();
                List<PrestadorProximo> listPrestadorProximo = new Gson().fromJson(jsonArray.toString(), listType);

                if (mHashMarker == null) {
                    mHashMarker = new HashMap<>();
                }

                // The marker map is rebuilt on each response. Providers seen before keep their
                // Marker and only get a new position. New providers start without a Marker.
                // Whatever stays in mHashMarker after this loop is a provider missing from the
                // response, and its Marker is removed below.
                HashMap<Long, PrestadorMarker> hashMarker = new HashMap<>();

                for (PrestadorProximo objPrestadorProximo : listPrestadorProximo) {
                    long prestadorId = objPrestadorProximo.getPrestadorID();
                    if (mHashMarker.containsKey(prestadorId)) {
                        PrestadorMarker objPrestadorMarker = mHashMarker.get(prestadorId);
                        objPrestadorMarker.setLatLng(objPrestadorProximo.getLatLng());
                        hashMarker.put(prestadorId, objPrestadorMarker);
                        mHashMarker.remove(prestadorId);
                    } else {
                        hashMarker.put(prestadorId, PrestadorMarker.fromPrestadorProximo(objPrestadorProximo));
                    }
                }

                if (activity == null) {
                    return;
                }

                for (PrestadorMarker objPrestadorMarker : mHashMarker.values()) {
                    objPrestadorMarker.getMarker().remove();
                }

                mHashMarker = hashMarker;

                for (PrestadorMarker objPrestadorMarker : mHashMarker.values()) {
                    // A null Marker means the provider is new in this response and needs a Marker
                    // created. Any other entry was carried over and only has its position and icon
                    // updated.
                    if (objPrestadorMarker.getMarker() == null) {
                        objPrestadorMarker.setMarker(createMarker(objPrestadorMarker));
                        // Replacing the value of a key that already exists is not a structural
                        // change to the HashMap, so iterating values() here does not throw
                        // ConcurrentModificationException.
                        mHashMarker.put(objPrestadorMarker.getPrestadorId(), objPrestadorMarker);
                    } else {
                        updateMarker(objPrestadorMarker);
                        mHashMarker.put(objPrestadorMarker.getPrestadorId(), objPrestadorMarker);
                    }
                }
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "prestadoresVolleyCallback: onError: " + errorMessage);
            }
        };

        tipoVeiculoVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    JSONArray jsonArray = response.getJSONArray("TipoVeiculo");
                    Type listType = new TypeToken<ArrayList<TipoVeiculo>>(){}.getType();
                    List<TipoVeiculo> listTipoVeiculo = gson.fromJson(jsonArray.toString(), listType);

                    // Pins are 32 dp, keyed by TipoVeiculoID, and applied to every marker already
                    // on the map once built.
                    sparseTipoVeiculoPin = new LongSparseArray<>();
                    int pixel = AppUtil.convertDpToPx(getContext(), 32);
                    for (TipoVeiculo objTipoVeiculo : listTipoVeiculo) {
                        objTipoVeiculo.createPinBitmap();
                        sparseTipoVeiculoPin.put(objTipoVeiculo.getTipoVeiculoID(), objTipoVeiculo.getPinBitmap(pixel));
                    }

                    updateAllMarkersIcon();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "tipoVeiculoVolleyCallback: onError: " + errorMessage);
            }
        };

        enderecoHistoricoDestinoVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray jsonArray = response.getJSONArray("PlacesDevBase");
                Type listType = new TypeToken<ArrayList<PlacesDevBase>>(){}.getType();
                List<PlacesDevBase> listPlacesDevBase = new Gson().fromJson(jsonArray.toString(), listType);

                if (activity == null || listPlacesDevBase == null) {
                    return;
                }

                listEnderecosHistoricoDestino = new ArrayList<>(listPlacesDevBase.size());
                for (PlacesDevBase objPlacesDevBase : listPlacesDevBase) {
                    listEnderecosHistoricoDestino.add(objPlacesDevBase.createPlaces());
                }

                // The map shows at most ENDERECO_HISTORICO_QTDE_MAPA entries. With 12 entries and
                // a cap of 5, the first 5 are shown. subList is a view of the full list, which
                // stays available for DestinoActivity.
                List<Places> listHistorico = listEnderecosHistoricoDestino.size() <= AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA ? listEnderecosHistoricoDestino : listEnderecosHistoricoDestino.subList(0, AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA);
                recyclerViewEnderecoHistorico.setAdapter(new EnderecoHistoricoAdapter(activity, listHistorico, enderecoListClickListener, null));

                // Origin history is requested only after destination history succeeds.
                listarEnderecoHistoricoOrigem();
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onError: " + errorMessage);
            }
        };

        enderecoHistoricoOrigemVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray jsonArray = response.getJSONArray("PlacesDevBase");
                Type listType = new TypeToken<ArrayList<PlacesDevBase>>(){}.getType();
                List<PlacesDevBase> listPlacesDevBase = new Gson().fromJson(jsonArray.toString(), listType);

                if (activity == null || listPlacesDevBase == null) {
                    return;
                }

                listEnderecosHistoricoOrigem = new ArrayList<>(listPlacesDevBase.size());
                for (PlacesDevBase objPlacesDevBase : listPlacesDevBase) {
                    listEnderecosHistoricoOrigem.add(objPlacesDevBase.createPlaces());
                }
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "enderecoHistoricoOrigemVolleyCallback: onError: " + errorMessage);
            }
        };

        cupomCountVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // optInt returns 0 when CountPromocao is missing.
                int countPromocao = response.optInt("CountPromocao");
                exibirCupomCount(countPromocao);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "cupomCountVolleyCallback: onError: " + errorMessage);
            }
        };

        vazioVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {

            }

            @Override
            public void onError(ErrorMessage errorMessage) {

            }
        };

        renovarTokenGatewayVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                dismissProgressDialog();
                criarSolicitacao();
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "renovarTokenGatewayVolleyCallback: onError: " + errorMessage);
                dismissProgressDialog();
                String msgErrorDefault = errorMessage.getMessageOrDefault(getString(R.string.msg_solicitacao_criar_erro_default));
                AppUtil.showAlertDialogOK(activity, msgErrorDefault);
            }
        };

        inserirPlacesDevBaseOrigemVolleyCallback = new VolleyCallbackParams() {
            @Override
            public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
                LogUtil.d(TAG, "inserirPlacesDevBaseOrigemVolleyCallback: " + response.toString());

                PlacesDevBaseIDs objPlacesDevBaseIDs = new Gson().fromJson(response.toString(), PlacesDevBaseIDs.class);
                List<Long> listPlacesDevBaseID = objPlacesDevBaseIDs.getLstPlacesDevBaseID();

                List<PlacesDevBase> listPlacesDevBase = (List<PlacesDevBase>) params.get("PARAM_LIST_PLACESDEVBASE");
                List<Geocode> listGeocode = (List<Geocode>) params.get("PARAM_LIST_GEOLOCALIZACOES");

                // IDs are matched to listPlacesDevBase by position. They are applied only when
                // both lists have the same size; otherwise no geocode gets an ID.
                if (listPlacesDevBase != null && listGeocode != null && listPlacesDevBaseID != null && listPlacesDevBaseID.size() == listPlacesDevBase.size()) {
                    for (int i = 0; i < listPlacesDevBaseID.size(); i++) {
                        PlacesDevBase objPlacesDevBase = listPlacesDevBase.get(i);
                        Geocode objGeocode = objPlacesDevBase.findGeocodeInList(listGeocode);
                        if (objGeocode != null) {
                            objGeocode.setPlacesDevBaseID(listPlacesDevBaseID.get(i));
                        }
                    }
                }

                dismissProgressDialog();

                // The first geocode is the origin, because the origin search is added first at the
                // history click. The rest are destinations. remove(0) changes the list taken from
                // params.
                Geocode objGeocode = listGeocode.remove(0);
                iniciarSolicitacaoDestino(objGeocode, listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
            }

            @Override
            public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
                LogUtil.d(TAG, "inserirPlacesDevBaseOrigemVolleyCallback onError: " + errorMessage.getMessage());
                dismissProgressDialog();

                List<Geocode> listGeocode = (List<Geocode>) params.get("PARAM_LIST_GEOLOCALIZACOES");
                Geocode objGeocode = listGeocode.remove(0);
                // On failure the request still proceeds with the same geocodes, just without the
                // stored place IDs.
                iniciarSolicitacaoDestino(objGeocode, listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
            }
        };

        inserirPlacesDevBaseNewOrigemVolleyCallback = new VolleyCallbackParams() {
            @Override
            public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
                LogUtil.d(TAG, "inserirPlacesDevBaseNewOrigemVolleyCallback: " + response.toString());

                PlacesDevBaseIDs objPlacesDevBaseIDs = new Gson().fromJson(response.toString(), PlacesDevBaseIDs.class);
                List<Long> listPlacesDevBaseID = objPlacesDevBaseIDs.getLstPlacesDevBaseID();

                List<PlacesDevBase> listPlacesDevBase = (List<PlacesDevBase>) params.get("PARAM_LIST_PLACESDEVBASE");
                List<Geocode> listGeocode = (List<Geocode>) params.get("PARAM_LIST_GEOLOCALIZACOES");

                // Only the first place found among the geocodes becomes the new origin, and the
                // loop stops there. Directions are requested whether or not a match was found.
                if (listPlacesDevBase != null && listGeocode != null && listPlacesDevBaseID != null && listPlacesDevBaseID.size() == listPlacesDevBase.size()) {
                    for (int i = 0; i < listPlacesDevBaseID.size(); i++) {
                        PlacesDevBase objPlacesDevBase = listPlacesDevBase.get(i);
                        Geocode objGeocode = objPlacesDevBase.findGeocodeInList(listGeocode);
                        if (objGeocode != null) {
                            objGeocode.setPlacesDevBaseID(listPlacesDevBaseID.get(i));
                            objSolicitacaoDestino.setOrigem(objGeocode);
                            break;
                        }
                    }
                }

                getDirections();
            }

            @Override
            public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
                LogUtil.d(TAG, "inserirPlacesDevBaseNewOrigemVolleyCallback onError: " + errorMessage.getMessage());
                getDirections();
            }
        };

        directionsCallback = new DirectionsRequest.DirectionsCallback() {
            @Override
            public void onSuccess(Directions direction, Map<String, Object> params) {
                // A response for a mode that is no longer current is ignored. This keeps an old
                // route from drawing over a newer screen.
                if (activity == null || (int) params.get("mode") != mMode) {
                    return;
                }

                List<LatLng> polyline = null;

                if (mMode == 2 || mMode == 3) {

                    // The token check discards routes computed for a destination that has since
                    // been replaced.
                    if (objSolicitacaoDestino.getToken() == (long) params.get("PARAM_SOLICITACAO_DESTINO_TOKEN")) {
                        if (mMode == 2) {
                            // The polyline is drawn only in mode 2. In mode 3 the route is only
                            // stored and used to calculate values.
                            polyline = direction.getPolyline();
                        }
                        objSolicitacaoDestino.setRota(direction);
                        objSolicitacaoDestino.setFlagNewDirections(false);
                        calcularValores();
                    }

                } else if (mMode == 4) {
                    long solicitacaoId = (long) params.get("EXTRA_SOLICITACAO_ID");
                    if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoId) {
                        if ((boolean) params.get("refresh")) {
                            // After a manual refresh the spinner is hidden and the button stays
                            // disabled and grey for one minute.
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);
                            btnViagemRefresh.setEnabled(false);
                            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
                            handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
                        }

                        if (direction.isSimulacao()) {
                            getDirectionsMatematicamente();
                            LogUtil.d(TAG, "directionsCallback isSimulacao: " + direction.isSimulacao());
                        } else {
                            mDirectionsDurationValue = direction.getDurationValue();
                            LogUtil.d(TAG, "directionsCallback mDirectionsDurationValue: " + mDirectionsDurationValue);
                        }

                        // While the midway-forecast flag is set, the directions refresh interval
                        // is half the trip time in minutes, never below 1. A 30-minute duration
                        // gives 15, so 15 * 60 * 1000 = 900000 ms; a 1-minute duration gives 0.5,
                        // which is raised to 1 (60000 ms). Without the flag the factor is 1, so
                        // the interval is one minute.
                        double fatorSimulacaoMeio = flagConsultaPrevisaoViagemMeio ? direction.getDurationMinute() * 0.5 : 1;
                        if (fatorSimulacaoMeio < 1) {
                            fatorSimulacaoMeio = 1;
                        }

                        mTimeRefreshDirections = (long) (fatorSimulacaoMeio * 60 * 1000);

                        exibirTempo();
                        // The route is drawn and stored unless the provider is on another trip. A
                        // simulated route is always drawn.
                        if (!objSolicitacaoCliente.isPrestadorOutraViagem() || direction.isSimulacao()) {
                            polyline = direction.getPolyline();
                            objSolicitacaoCliente.setRota(direction);
                        }
                    }
                }

                if (polyline != null) {
                    printPolyline(polyline);
                }
            }

            @Override
            public void onError(Exception e, Map<String, Object> params) {
                processErrorOrNotFound(params);
            }

            @Override
            public void notFound(Map<String, Object> params) {
                processErrorOrNotFound(params);
            }

            private void processErrorOrNotFound(Map<String, Object> params) {
                if (activity == null) {
                    return;
                }
                if ((int) params.get("mode") == mMode) {
                    if (mMode == 2 || mMode == 3) {
                        if (objSolicitacaoDestino.getToken() == (long) params.get("PARAM_SOLICITACAO_DESTINO_TOKEN")) {
                            Toast.makeText(activity, R.string.msg_maps_directions_rota_erro, Toast.LENGTH_LONG).show();
                            resetModeToDestino();
                        }
                    } else if (mMode == 4) {
                        if ((boolean) params.get("refresh")) {
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Resetting the last-directions time to 0 makes the route look as if it was never
                // fetched, whatever the outcome above.
                mTimeLastDirections = 0L;
            }
        };

        newGpsAddressCallback = new GeocodeRequest.GeocodeCallback() {
            @Override
            public void onSuccess(Geocode geocode, Map<String, Object> params) {
                // The new origin is applied only while still in mode 3. A late reply after leaving
                // that mode is dropped.
                if (activity != null && mMode == 3) {
                    objSolicitacaoDestino.setNewOrigemGeocode(geocode);
                    textOrigemEndereco.setText(objSolicitacaoDestino.getNewOrigemGeocode().getAddressDescription());
                }
            }

            // Failures leave the origin label unchanged, so it can still show the "searching"
            // text.
            @Override
            public void onError(Exception e, Map<String, Object> params) {

            }

            @Override
            public void notFound(Map<String, Object> params) {

            }
        };

        geocodeHistoricoCallback = new GeocodeRequest.GeocodeListCallback() {
            @Override
            public void onSuccess(List<Geocode> listGeocode, Map<String, Object> params) {
                if (activity != null) {
                    inserirPlacesDevBase(listGeocode);
                }
            }

            @Override
            public void onError(Exception e, Map<String, Object> params) {
                // Errors are handled the same way as "not found": the progress dialog is dismissed
                // and a toast is shown.
                notFound(params);
            }

            @Override
            public void notFound(Map<String, Object> params) {
                if (activity != null) {
                    dismissProgressDialog();
                    Toast.makeText(activity, R.string.msg_maps_geocode_historico_erro, Toast.LENGTH_LONG).show();
                }
            }
        };

        criarSolicitacaoGeocodeCallback = new GeocodeRequest.GeocodeCallback() {
            @Override
            public void onSuccess(Geocode geocode, Map<String, Object> params) {
                if (activity != null) {
                    int campoEndereco = (int) params.get("PARAM_CAMPO_ENDERECO");
                    int index = (int) params.get("PARAM_INDEX");
                    // PARAM_CAMPO_ENDERECO 1 completes the origin and 2 completes the destination
                    // at PARAM_INDEX. Any other value ends in the default creation error.
                    if (campoEndereco == 1) {
                        objSolicitacaoDestino.completarOrigem(geocode);
                        criarSolicitacao();
                    } else if (campoEndereco == 2) {
                        objSolicitacaoDestino.completarDestino(geocode, index);
                        criarSolicitacao();
                    } else {
                        criarSolicitacaoVolleyCallback.onError(new ErrorMessage());
                    }
                }
            }

            @Override
            public void onError(Exception e, Map<String, Object> params) {
                // Failures reuse onSuccess with a null geocode. completarOrigem and
                // completarDestino are therefore called with null, and creation is still retried.
                onSuccess(null, params);
            }

            @Override
            public void notFound(Map<String, Object> params) {
                onSuccess(null, params);
            }
        };

        /*
            SERVICE BINDING
         */

        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder iService) {
                // The cast works only with the binder returned by GpsServiceBind in the same
                // process.
                GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) iService;
                mService = binder.getService();
                mService.addListener(gpsServiceBindListener);
                // mBound becomes true only after mService is set and the listener is added.
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // The references are cleared so callers checking mService or mBound stop using the
                // lost service.
                mService = null;
                mBound = false;
            }
        };
    }
}
