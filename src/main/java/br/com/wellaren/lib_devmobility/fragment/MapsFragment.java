/*
 * Runs the client side of a ride request around a Google map: the user picks destinations, sees
 * quoted service options with payment and coupon, confirms the pickup point, creates the request
 * and then follows the assigned provider until the trip ends. mMode is the shared state, and
 * changeMode clears the map and rebuilds the panels for each mode. Most network and directions
 * callbacks compare a token, mode or request id captured when the call was made, and drop replies
 * that no longer match. One Handler drives the polling runnables for nearby providers, request
 * status, provider GPS and the ETA countdown. Child-activity results go through
 * onActivityResult_Aux and are held back until onMapReady when the map is not ready yet.
 */
package br.com.wellaren.lib_devmobility.fragment;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.Cartao;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.Destino;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.GeoLocalizacao;
import br.com.wellaren.lib_devmobility.classe.MarkerPolyline;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.Pix;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorProximo;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoIDs;
import br.com.wellaren.lib_devmobility.classe.TipoVeiculo;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.AppLatLng;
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
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.service.AtualizarFcmService;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.ui.AvaliacaoActivity;
import br.com.wellaren.lib_devmobility.ui.ChatActivity;
import br.com.wellaren.lib_devmobility.ui.ClienteTerceiroActivity;
import br.com.wellaren.lib_devmobility.ui.DataAgendamentoActivity;
import br.com.wellaren.lib_devmobility.ui.DestinoActivity;
import br.com.wellaren.lib_devmobility.ui.FormaPagamentoActivity;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.ui.PixActivity;
import br.com.wellaren.lib_devmobility.ui.PromocaoActivity;
import br.com.wellaren.lib_devmobility.ui.ServicoItemDetalheActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAgendadaActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAlteracaoValorActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoOkActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitandoActivity;
import br.com.wellaren.lib_devmobility.ui.TarifaDinamicaConfirmaActivity;
import br.com.wellaren.lib_devmobility.ui.ValorSugeridoActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.AudioUtil;
import br.com.wellaren.lib_devmobility.util.CryptoSecurity;
import br.com.wellaren.lib_devmobility.util.LogUtil;
import br.com.wellaren.lib_devmobility.util.PermissionUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG = MapsFragment.class.getSimpleName();

    /**
     * Keys of the callback parameter maps. Each map is filled when a request is sent and handed
     * back to its callback, which compares the stored values (mode, token of
     * objSolicitacaoDestino, service item id, address field and index, manual refresh flag) with
     * the current state to decide whether the reply still applies.
     */
    private static final String PARAM_MODE =
            "PARAM_MODE";
    private static final String PARAM_CAMPO_ENDERECO =
            "PARAM_CAMPO_ENDERECO";
    private static final String PARAM_INDEX =
            "PARAM_INDEX";
    private static final String PARAM_SERVICO_ITEM_ID =
            "PARAM_SERVICO_ITEM_ID";
    private static final String PARAM_ATUALIZAR_ROTA =
            "PARAM_ATUALIZAR_ROTA";
    private static final String PARAM_SOLICITACAO_DESTINO_TOKEN =
            "PARAM_SOLICITACAO_DESTINO_TOKEN";

    /**
     * Values held by mMode. MODE_CHECK is the start state until iniciarFluxo resolves it.
     * changeMode has branches for MODE_DESTINO, MODE_ROTA, MODE_VIAGEM and for the value 3, which
     * is declared again below as MODE_RESUMO, so MODE_ORIGEM is handled by that branch.
     * onBackPressed steps back by subtracting 1, so the numeric order of these values matters.
     */
    private static final int MODE_CHECK = 0;
    private static final int MODE_DESTINO = 1;
    private static final int MODE_ROTA = 2;
    private static final int MODE_ORIGEM = 3;
    private static final int MODE_VIAGEM = 4;

    /**
     * Request codes for startActivityForResult. onActivityResult_Aux dispatches on each of them,
     * and any new child screen needs its own unique value here plus a branch there.
     */
    public static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_TIPO_PAGAMENTO = 1002;
    private static final int REQUEST_SOLICITANDO = 1003;
    private static final int REQUEST_ANDAMENTO = 1004;
    private static final int REQUEST_AVALIACAO_PENDENTE = 1005;
    private static final int REQUEST_TARIFA_DINAMICA_CONFIRMA = 1006;
    private static final int REQUEST_PROMOCAO = 1007;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1008;
    private static final int REQUEST_PIX = 1009;
    private static final int REQUEST_DATA_AGENDAMENTO = 1010;
    private static final int REQUEST_ALTERADO_VALOR = 1011;
    private static final int REQUEST_VALOR_SUGERIDO = 1012;
    private static final int REQUEST_CLIENTE_TERCEIRO = 1013;
    private static final int REQUEST_GETNET_DEVICE_FINGERPRINT= 1014;


    /**
     * ALERTA_* picks the text that showAlerta puts in cardAlerta and the action
     * btnAlertaClickListener runs. TENTATIVAS_QTDE bounds the startup retries: mTentativa starts
     * at 1 and grows on each failure, and a retry runs while it is at most 5, so five calls are
     * made in all before the connection alert appears. ENDERECO_* tells
     * criarSolicitacaoGeocodeCallback whether the origin or a destination was sent to geocoding.
     */
    private static final int ALERTA_CONEXAO = 1;
    private static final int ALERTA_AVALIACAO = 2;
    private static final int ALERTA_PIX = 3;
    private static final int TENTATIVAS_QTDE = 5;
    private static final int ENDERECO_ORIGEM = 1;
    private static final int ENDERECO_DESTINO = 2;
    /**
     * Public extra keys shared with the child activities and with the host, which reads
     * EXTRA_ABRIR_* through newInstance.
     */
    public static final String EXTRA_APPLATLNG_ORIGEM = "EXTRA_APPLATLNG_ORIGEM";
    public static final String EXTRA_APPLATLNG_DESTINO = "EXTRA_APPLATLNG_DESTINO";
    public static final String EXTRA_ENDERECO_ALTERADO = "EXTRA_ENDERECO_ALTERADO";
    public static final String EXTRA_DIRECTIONS_TIPO = "EXTRA_DIRECTIONS_TIPO";
    public static final String EXTRA_ABRIR_AGENDAMENTO = "EXTRA_ABRIR_AGENDAMENTO";
    public static final String EXTRA_ABRIR_VIAGEM_TERCEIRO = "EXTRA_ABRIR_VIAGEM_TERCEIRO";
    public static final String EXTRA_CANCELADO = "EXTRA_CANCELADO";
    public static final String EXTRA_TRANSBORDO_SERVICO = "EXTRA_TRANSBORDO_SERVICO";


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_MODE =
            "STATE_MODE";
    private static final String STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX =
            "STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX";
    private static final String STATE_FORMA_PAGAMENTO =
            "STATE_FORMA_PAGAMENTO";
    private static final String STATE_SOLICITACAO_CLIENTE =
            "STATE_SOLICITACAO_CLIENTE";
    private static final String STATE_SOLICITACAO_DESTINO =
            "STATE_SOLICITACAO_DESTINO";
    private static final String STATE_PRESTADOR_VEICULO =
            "STATE_PRESTADOR_VEICULO";
    private static final String STATE_MAP_VIEW_WIDTH =
            "STATE_MAP_VIEW_WIDTH";
    private static final String STATE_MAP_VIEW_HEIGHT =
            "STATE_MAP_VIEW_HEIGHT";
    /**
     * 66 * 90 = 5940 seconds. startEsperaTimer subtracts this from the seconds left on the pause
     * countdown: above it the timer counts down toward the offset, below it the amount past the
     * offset is added to the tolerance and shown as the time after the tolerance.
     */
    private final int offSetTimerEspera = 66 * 90;

    /**
     * activity is cast from getActivity in onCreateView, so the fragment has to be hosted by
     * NavigationActivity. Many callbacks test it against null before touching views.
     */
    private NavigationActivity activity;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Quote and request state. objSolicitacaoDestino is the request being built (destinations,
     * route, selected service, payment, coupon); objSolicitacaoCliente is the request that exists
     * on the server; objPrestadorVeiculo and objPrestadorMarker describe the assigned provider and
     * its map marker.
     */
    private FormaPagamento objFormaPagamento;
    private Date dateDataHoraAgendamento;
    private PrestadorMarker objPrestadorMarker;
    private SolicitacaoCliente objSolicitacaoCliente;
    private SolicitacaoDestino objSolicitacaoDestino;
    private PrestadorVeiculo objPrestadorVeiculo;
    private ModelAnuncios objModelAnuncios;
    /**
     * Newest provider position accepted by processLocation; a sample whose time is not greater
     * than this one is ignored as stale or repeated.
     */
    private GeoLocalizacao currentGeo;
    private ClienteTerceiro objClienteTerceiro;
    private List<SolicitacaoIDs> listSolicitacaoIDs;
    /**
     * Refresh intervals in seconds for the GPS wait loop, assigned-provider GPS, nearby providers
     * and status polling. setTsGps overwrites the two provider intervals from preferences when the
     * mode changes. mMilisecondsMoveCar is the duration of each marker slide in
     * changePositionSmoothly.
     */
    private int mSecondsRefresh = 1;
    private int mSecondsRefreshPrestador = AppConfig.Defaults.TS_GPS;
    private int mSecondsRefreshPrestadores = 10;
    private int mSecondsRefreshSolicitacao = 10;
    private int mMilisecondsMoveCar = 5000;
    private int mAlertaTipo;
    /**
     * Directions throttling. mTimeLastDirections is the time of the last directions or math
     * estimate; shouldAndCallDirections runs a new one only after mTimeRefreshDirections has
     * passed. Both the directions callback and calcularTempoMatematicamente rescale the interval,
     * and an error sets the timestamp to 0 so the next location update tries again at once.
     * mDirectionsDurationValue is the ETA in seconds.
     */
    private long mTimeLastDirections = 0;
    private long mTimeLastLocation = 0;
    private long mTimeRefreshDirections = 1 * 60 * 1000;
    private int mDirectionsDurationValue = 0;
    private final long mTimeRefreshDirectionsTime = 1 * 60 * 1000;
    private final long mTimeRefreshBtnViagemRefresh = 1 * 60 * 1000;
    /**
     * Last fix from the bound GPS service, or 0 for both when the service reports no location. The
     * location button ignores clicks while either value is 0, and consultarPrestadores sends these
     * values as the search centre.
     */
    private double mLatitude = 0f;
    private double mLongitude = 0f;
    private Handler mHandler;
    /**
     * Set whenever the next route drawn should reframe the camera; printPolyline clears it after
     * one use, so later refreshes of the same route leave the user's zoom alone.
     */
    private boolean flagBounds = false;
    /**
     * Trip ETA modes parsed from the MODO_PREVISAO_VIAGEM preference: "F" for final, "M" for
     * middle and "MP" for middle with repeated queries; shouldAndCallDirections reads them.
     */
    private boolean mModoPrevisaoViagemFinal = false;
    private boolean mGeocodeMapaNativo = false;
    private boolean mModoPrevisaoViagemMeio = false;
    private boolean mModoPrevisaoViagemMeioPrevisao = false;
    /**
     * Restore of the selected service after recreation. selectedIndexRestore is the saved adapter
     * index, or -1 for none; flagSelectedRestore is true while the restore click runs, so
     * listClickListener keeps the restored payment form instead of requesting a new one.
     */
    private boolean flagSelectedRestore = false;
    private int selectedIndexRestore = -1;
    private int mMode = MODE_CHECK;
    /**
     * Set by a map gesture or by the location button in origin mode; cameraIdleListener then
     * reverse-geocodes the new map centre once and clears it.
     */
    private boolean flagUsuarioMoveuMapa = false;
    private long usuarioId;
    /**
     * Nearby-provider markers by provider id, rebuilt on every reply of prestadoresVolleyCallback
     * and set to null by changeMode after mMap.clear removes the markers.
     */
    private HashMap<Long, PrestadorMarker> mHashMarker;
    private LongSparseArray<MarkerPolyline> mSparseDestinoMarker;
    /**
     * Static, so it is shared by every instance of this fragment. The provider pollers keep
     * rescheduling while it is false but skip their network calls.
     */
    public static boolean mResume = false;
    private boolean mGravarClienteOnLine = false;
    private boolean mConsultaDirectionsViagemMeio = false;
    private boolean mConsultaDirectionsViagemFinal = false;
    private boolean flagConsultaPrevisaoViagemMeio = false;
    /**
     * Pin bitmaps by vehicle type id. It stays null until tipoVeiculoVolleyCallback succeeds, and
     * the provider pollers call listarTipoVeiculos again while it is null.
     */
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;
    private int mTentativa = 1;

    private ProgressBar progressBar;
    private ImageView imgPin;
    private ImageView imgPrestador;
    private ImageView imgNivelPrestador;
    private ImageButton btnChat;
    private TextView textBusca;
    private EditText editObservacao;
    private Button btnTipoPagamento;
    private Button btnAlerta;
    private FloatingActionButton btnLocalizacao;
    private ImageButton btnRecyclerUp;
    private ImageButton btnRecyclerDown;
    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerRight;
    private ImageButton btnTipoServicoHelp;
    private ImageButton btnViagemRefresh;
    private Button btnRotaProximo;
    private Button btnOrigemProximo;
    private Button btnValorSugerido;
    private ImageView imgPrestadoresFavoritos;
    private FloatingActionButton btnShare;
    private View btnCupom;
    private TextView textBtnCupomCount;
    private ViewGroup cardBusca;
    private ViewGroup cardAlerta;
    private ViewGroup layoutOrigem;
    private ViewGroup layoutViagem;
    private ViewGroup layoutViagemPrevisao;
    private ViewGroup layoutTipoServico;
    private ViewGroup layoutCodigoVerificador;
    private ViewGroup layoutEsperaTimer;
    private ViewGroup layoutSaldoPendente;
    private ViewGroup layoutValorAtualizado;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textSaldoPendente;
    private TextView textTipoServico;
    private TextView textTipoServicoMensagem;
    private TextView textOrigemMover;
    private TextView textOrigemEndereco;
    private TextView textPrestadorNome;
    private TextView textPrestadorChegouOrigem;
    private TextView textViagemPrevisao;
    private TextView textMsgChegouTimer;
    private TextView textChegouTimer;
    private TextView textDataHoraAgendamento;
    private TextView textAlerta;
    private TextView textCodigoVerificacao_1;
    private TextView textCodigoVerificacao_2;
    private TextView textCodigoVerificacao_3;
    private TextView textCodigoVerificacao_4;
    private TextView textSaldoParcial;
    private TextView textValorAtualizado;
    private TextView textValorAtualizadoComplemento;
    private ProgressBar progressBarChegouTimer;
    private ProgressBar progressBarViagemRefresh;
    /**
     * Push updates of the active request. On an update the status poll is moved a full interval
     * ahead before processing, so a poll does not run right after the push. On a cancel, ids 5 and
     * 9 show their own dialog; any cancel clears the active request.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mStatusReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO")) {
                handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
                SolicitacaoCliente objSolicitacaoClienteR = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                processarStatus(objSolicitacaoClienteR);
            } else if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO")) {
                long statusSolicitacaoCanceladoID = intent.getLongExtra("EXTRA_STATUS_SOLICITACAO_ID", 0);
                if (statusSolicitacaoCanceladoID == 5) {
                    alertaMotoristaCancelou();
                } else if (statusSolicitacaoCanceladoID == 9) {
                    alertaAdministradorCancelou();
                }
                limparAtividadeAtiva();
            }
        }
    };
    /**
     * Restarts the pending-review check only while the EXIGE_AVALIACAO preference is set; other
     * broadcasts on this receiver are ignored.
     */
    private BroadcastReceiver mVerificarAvaliacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVerificarAvaliacaoReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_VERIFICAR_AVALIACAO")) {
                if (sharedPreferences.getBoolean("EXIGE_AVALIACAO", false)) {
                    startAvaliacaoPendente();
                }
            }
        }
    };
    /**
     * Keeps the latest ModelAnuncios, which is forwarded to the payment, requesting, review and
     * summary screens.
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
            }
        }
    };
    /**
     * Pushed provider positions go through processLocation with chamadaPeloComando false, so they
     * use the throttled directions path rather than a forced refresh.
     */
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

    /**
     * Map objects drawn for the current mode. changeMode clears the whole map and sets these
     * references to null, so printPolyline and processLocation create new ones instead of updating
     * removed objects.
     */
    private Balloon balloon;
    private Polyline polyline;
    private Marker markerOrigem;
    private Polyline polylineOrigem;
    private Marker markerDistancePolyline;


    /**
     * Address histories from the server. The destination list feeds the map shortcut list; both
     * are passed to DestinoActivity, and the origin list is given to the geocode search for the
     * current position.
     */
    ArrayList<Places> listEnderecosHistoricoDestino;
    ArrayList<Places> listEnderecosHistoricoOrigem;

    private SharedPreferences sharedPreferences;


    private ErrorView errorView;

    private ServicoItemAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewEnderecoHistorico;

    /**
     * Bound GPS service and connection state, set by mConnection and cleared by
     * onServiceDisconnected and onStop.
     */
    private GpsServiceBind mService;
    private boolean mBound = false;

    /**
     * Auto-open flags from the arguments; onCreate clears them when restoring so a recreated
     * fragment does not open those screens again.
     */
    private boolean mAbrirAgendamento;
    private boolean mAbrirViagemTerceiro;
    /**
     * Last known size of the map view, recorded by boundLocations and saved in the state bundle.
     * It is the fallback size when a bounds update fails because the map is not laid out.
     */
    private int mMapViewWidth;
    private int mMapViewHeight;

    private CountDownTimer countDownTimer;

    /**
     * Activity result held back by onActivityResult while mMap is null; restaurarSavedInstance
     * replays it after onMapReady. Only one result is held, so a second result before the map is
     * ready replaces the first.
     */
    private int onActivityResult_requestCode;
    private int onActivityResult_resultCode;
    private Intent onActivityResult_data;

    /**
     * While paused it only reschedules itself. While resumed it calls localizacaoPrestador, and
     * the next run is scheduled by that method's throttle or by prestadorGpsVolleyCallback on
     * success or error; with no active request nothing reschedules and the loop stops.
     */
    private Runnable runnablePrestadorGps = new Runnable() {
        @Override
        public void run() {
            if (sparseTipoVeiculoPin == null) {
                listarTipoVeiculos();
            }
            if (mResume) {
                localizacaoPrestador();
            } else {
                handlerPost(this, mSecondsRefreshPrestador * 1000, true);
            }
        }
    };
    /**
     * Reschedules itself on every run, but queries the server only while resumed. changeMode
     * removes it on every mode change and only MODE_DESTINO posts it again.
     */
    private Runnable runnablePrestadores = new Runnable() {
        @Override
        public void run() {
            if (mResume) {
                consultarPrestadores();
            }
            handlerPost(this, mSecondsRefreshPrestadores * 1000, true);
        }
    };
    /**
     * Checks every mSecondsRefresh seconds until the service has a fix and the map is ready, then
     * centres the camera once and stops; removeCallbacks also drops any copy still queued.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            if (mService != null && mService.getLocation() != null && mMap != null) {
                moveCameraOfRunnable();
                mHandler.removeCallbacks(runnableGps);
            } else {
                handlerPost(this, mSecondsRefresh * 1000, true);
            }
        }
    };
    /**
     * One-shot status query. solicitacaoStatusVolleyCallback reposts it on success and on error,
     * which makes the loop; when objSolicitacaoCliente is null no request is sent and the loop
     * ends.
     */
    private Runnable runnableSolicitacaoStatus = new Runnable() {
        @Override
        public void run() {
            consultarSolicitacaoStatus();
        }
    };
    /**
     * Lowers the shown ETA by one minute each minute between directions replies; see
     * atualizarTempo for the floor.
     */
    private Runnable runnableViagemTempo = new Runnable() {
        @Override
        public void run() {
            atualizarTempo();
            handlerPost(this, 60 * 1000, true);
        }
    };
    /**
     * Ends the cooldown of the manual refresh button that the directions callback and
     * processLocation start with mTimeRefreshBtnViagemRefresh, one minute.
     */
    private Runnable runnableBtnViagemRefresh = new Runnable() {
        @Override
        public void run() {
            btnViagemRefresh.setEnabled(true);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);
        }
    };
    /**
     * Retry of the provider data load posted by prestadorVolleyCallback on error; it only runs
     * while the trip is still shown.
     */
    private Runnable runnablePrestador = new Runnable() {
        @Override
        public void run() {
            if (mMode == MODE_VIAGEM && objSolicitacaoCliente != null) {
                carregarDadosPrestador();
            }
        }
    };

    /**
     * In origin mode the move is flagged as a user move, so once the animation settles
     * cameraIdleListener reverse-geocodes the centre as the new pickup; zoom is 18 there and 14 in
     * the other modes.
     */
    private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMap != null && mLatitude != 0 && mLongitude != 0) {
                if (mMode == MODE_ORIGEM) {
                    flagUsuarioMoveuMapa = true;
                }
                int zoom = mMode == MODE_ORIGEM ? 18 : 14;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), zoom));
            }
        }
    };
    /**
     * The active request id is encrypted, URL-encoded and appended to the admin share URL. When
     * the request has a contact name, a fixed "/0/1" suffix is added to the message before it is
     * handed to the share sheet.
     */
    private View.OnClickListener btnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            String urlSharedDefault = AppUtil.urlAdmin(getContext(), sharedPreferences, R.string.google_url_shared_map);
            String msg = getString(R.string.msg_compartilhar_viagem_texto_default, urlSharedDefault + "/" + Uri.encode(CryptoSecurity.encrypt(String.valueOf(solicitacaoId))));
            if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao() != null && (!TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getNomeContato()))) {
                msg += "/0/1";
            }
            AppUtil.shareText(activity, getString(R.string.msg_dialog_compartilhar_viagem_titulo), msg);
        }
    };
    /**
     * Reads objSolicitacaoCliente without a null test; the chat button is made visible only in
     * changeMode's MODE_VIAGEM branch, where a request is expected.
     */
    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };
    /**
     * The current fix and both histories are added only when the service is reachable. The
     * schedule date and third-party client chosen earlier are forwarded, and the answer comes back
     * as REQUEST_ENDERECO, which starts a new quote.
     */
    private View.OnClickListener textBuscaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, DestinoActivity.class);
            if (mBound || mService != null) {
                Location location = mService.getLocation();
                if (location != null) {
                    intent.putExtra(DestinoActivity.EXTRA_LATITUDE, location.getLatitude());
                    intent.putExtra(DestinoActivity.EXTRA_LONGITUDE, location.getLongitude());
                }
                if (listEnderecosHistoricoOrigem != null) {
                    intent.putExtra(DestinoActivity.EXTRA_ORIGEM_HISTORICO, listEnderecosHistoricoOrigem);
                }
                if (listEnderecosHistoricoDestino != null) {
                    intent.putExtra(DestinoActivity.EXTRA_DESTINO_HISTORICO, listEnderecosHistoricoDestino);
                }
            }
            if (dateDataHoraAgendamento != null) {
                intent.putExtra("EXTRA_DATA_AGENDAMENTO", dateDataHoraAgendamento);
            }
            if (objClienteTerceiro != null) {
                intent.putExtra(ClienteTerceiro.EXTRA_KEY, objClienteTerceiro);
            }
            startActivityForResult(intent, REQUEST_ENDERECO);
        }
    };
    /**
     * Service id, total and suggested value default to 0 when no service is selected. EXTRA_PIX is
     * true only when the quote has at least one destination, and the partial-balance flag is sent
     * only when a payment form was already chosen.
     */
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
            intent.putExtra("EXTRA_PIX", !objSolicitacaoDestino.getLstDestino().isEmpty());
            if (objFormaPagamento != null) {
                intent.putExtra("EXTRA_SALDO_PARCIAL", objFormaPagamento.getSaldoParcial() > 0);
            }
            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };
    /**
     * A coupon and a suggested value are kept apart: with a suggested value above 0 only a dialog
     * is shown. Otherwise the promotion screen gets the current coupon, payment type and service
     * id (0 when missing) and the origin city and state.
     */
    private View.OnClickListener btnCupomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CalculoServicoItem objCalculoServicoItem = null;
            if (adapter != null) {
                objCalculoServicoItem = adapter.getSelectedItem();
            }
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
                startActivityForResult(intent, REQUEST_PROMOCAO);
            }
        }
    };
    /**
     * validar only checks anything in MODE_ROTA. The dynamic-tariff confirmation screen is shown
     * when the selected item's factor is not 1, the JANELA_CONFIRMA_TABELA_DINAMICA preference is
     * on and no value was suggested; its OK result calls btnRotaAvancar with the item it returns.
     */
    private View.OnClickListener btnRotaProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (validar()) {

                CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();

                if (objCalculoServicoItem.getFatorTabelaDinamicaAux() != 1 && sharedPreferences.getBoolean("JANELA_CONFIRMA_TABELA_DINAMICA", false) && (objCalculoServicoItem.getValorSugerido() == 0)) {
                    Intent intent = new Intent(activity, TarifaDinamicaConfirmaActivity.class);
                    intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
                    startActivityForResult(intent, REQUEST_TARIFA_DINAMICA_CONFIRMA);
                } else {
                    btnRotaAvancar(objCalculoServicoItem);
                }
            }
        }
    };
    /**
     * The button is disabled first so a second tap cannot start a second request. When
     * verificarToleranciaOrigem finds the current fix far enough from the chosen origin, the user
     * must confirm; "no" re-enables the button, "yes" goes on, and btnOrigemAvancar re-enables it
     * itself.
     */
    private View.OnClickListener btnOrigemProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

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
    /**
     * Manual refresh: moves the status poll a full interval ahead, asks for the provider position
     * with the route-refresh flag (which swaps the button for a spinner) and reports the refresh
     * to the server.
     */
    private View.OnClickListener btnViagemRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
            localizacaoPrestador(true);
            contadorAtualizarRota();
        }
    };
    /**
     * Only a user move in origin mode triggers the reverse geocode, and the flag is cleared so
     * later programmatic camera moves do not change the pickup.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            if (mMode == MODE_ORIGEM && flagUsuarioMoveuMapa) {
                getNewAddressFromLocation(mMap.getCameraPosition().target);
                flagUsuarioMoveuMapa = false;
            }
        }
    };
    /**
     * Only gestures count as a user move; the address line shows the searching text until
     * newGpsAddressCallback replaces it.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                flagUsuarioMoveuMapa = true;
                if (mMode == MODE_ORIGEM) {
                    textOrigemEndereco.setText(R.string.maps_text_origem_procurando);
                }
            }
        }
    };
    /**
     * The adapter has already recorded the tap when this runs. Tapping the item that was already
     * selected opens its detail screen. A new selection updates the title, shows the message
     * either behind the help button (popup items) or inline, refreshes the coupon discount and the
     * suggest-value button, and requests the last payment form unless this is the restore click.
     * The restore state is cleared at the end so later taps behave normally.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {
        @Override
        public void onClickListener(View view, int position, CalculoServicoItem objCalculoServicoItem) {
            CalculoServicoItem objCalculoServicoItemS = adapter.getSelectedItem();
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
                if (!flagSelectedRestore) {
                    carregarFormaPagamento(objCalculoServicoItemS);
                }
                VerificaValorSugerido(objCalculoServicoItemS);
            }
            selectedIndexRestore = -1;
            flagSelectedRestore = false;
        }
    };
    /**
     * While the trip is paused a tap only shows the wait balloon after 100 ms; otherwise the trip
     * detail screen opens and may report a cancel or an address change as REQUEST_ANDAMENTO.
     */
    private View.OnClickListener layoutViagemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
                showEsperaBalloon(100);
            } else {
                Intent intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                startActivityForResult(intent, REQUEST_ANDAMENTO);
            }
        }
    };
    /**
     * The connection alert resets the retry counter and restarts the whole startup flow; the
     * review alert opens the first pending request; the Pix alert reopens the payment screen when
     * the request still carries Pix data.
     */
    private View.OnClickListener btnAlertaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mAlertaTipo == ALERTA_CONEXAO) {
                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);
                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                textBusca.setEnabled(false);
                mTentativa = 1;
                iniciarFluxo();
            } else if (mAlertaTipo == ALERTA_AVALIACAO) {
                if (listSolicitacaoIDs != null && !listSolicitacaoIDs.isEmpty()) {
                    SolicitacaoIDs objSolicitacaoIDs = listSolicitacaoIDs.get(0);
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoIDs.getSolicitacaoID());
                    intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
                    startActivityForResult(intent, REQUEST_AVALIACAO_PENDENTE);
                }
            } else if (mAlertaTipo == ALERTA_PIX) {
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
    /**
     * With the service bound and a fix, both points are geocoded in one call: the current position
     * first (with the origin history and a value chosen by mGeocodeMapaNativo) and the tapped
     * place second, so the result list has the origin at index 0. The reply flows through
     * geocodeHistoricoCallback and inserirPlacesDevBase into iniciarSolicitacaoDestino. Without a
     * fix, DestinoActivity opens with the place instead.
     */
    private RecyclerViewListenerHack.OnClickListener enderecoListClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places objPlaces) {
            if (mBound) {
                Location originLocation = mService.getLocation();
                if (originLocation != null) {
                    List<GeocodeSearch> listGeocodeSearch = new ArrayList<>(2);
                    listGeocodeSearch.add(GeocodeSearch.withLatLng(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()), mGeocodeMapaNativo ? 4 : 0, listEnderecosHistoricoOrigem));
                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlaces));
                    showProgressDialog(activity, null, null, true, false);
                    GeocodeRequest.getGeocode(activity, TAG, listGeocodeSearch, geocodeHistoricoCallback, null, true);
                    return;
                }
            }
            Intent intent = new Intent(activity, DestinoActivity.class);
            intent.putExtra(Places.EXTRA_KEY, objPlaces);
            startActivityForResult(intent, REQUEST_ENDERECO);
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
    /**
     * Keeps mLatitude and mLongitude in step with the service; a null location sets both to 0,
     * which the location button and consultarPrestadores treat as no fix.
     */
    private GpsServiceBind.GpsServiceBindListener gpsServiceBindListener = new GpsServiceBind.GpsServiceBindListener() {
        @Override
        public void onUpdateLocation(Location location) {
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
            startActivityForResult(intent, REQUEST_DATA_AGENDAMENTO);
        }
    };
    /**
     * The suggest-value screen gets the rules and amounts of the selected item; its result arrives
     * as REQUEST_VALOR_SUGERIDO.
     */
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
                startActivityForResult(intent, REQUEST_VALOR_SUGERIDO);
            }
        }
    };

    /*
    CALLBACKS
 */
    private VolleyCallback avaliacaoPendenteVolleyCallback = new VolleyCallback() {
        // Success resets the retry counter. A non-empty list of pending reviews shows the review
        // alert and stops the startup flow there; an empty one moves on to verificarAcompanhar.
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            JSONArray jsonArray = response.getJSONArray("SolicitacaoIDs");
            Type listType = new TypeToken<ArrayList<SolicitacaoIDs>>(){}.getType();
            listSolicitacaoIDs = new Gson().fromJson(jsonArray.toString(), listType);
            mTentativa = 1;
            if (listSolicitacaoIDs != null && !listSolicitacaoIDs.isEmpty()) {
                mAlertaTipo = ALERTA_AVALIACAO;
                showAlerta();
            } else {
                verificarAcompanhar();
            }
        }

        // Retries while mTentativa is at most TENTATIVAS_QTDE, then shows the connection alert,
        // whose button restarts the flow with the counter at 1.
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avaliacaoPendenteVolleyCallback: onError: " + errorMessage);
            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                verificarAvaliacaoPendente();
            } else {
                mAlertaTipo = ALERTA_CONEXAO;
                showAlerta();
            }
        }
    };
    private VolleyCallbackParams formaPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            long servicoItemIdM = (long) params.get(PARAM_SERVICO_ITEM_ID);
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
        // Applied only when the quote token and the mode are still those captured by
        // calcularValores. In origin mode the first item is taken as the final price and the
        // request is created at once; otherwise the whole list is shown and its JSON cached in
        // objSolicitacaoDestino, so returning to MODE_ROTA can redisplay it without a new call.
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == ((long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) && mMode == ((int) params.get(PARAM_MODE))) {
                JSONObject jsonCalculoServico = response.getJSONObject("CalculoServicoItem");
                objSolicitacaoDestino.setSimulacaoID(jsonCalculoServico.optLong("SimulacaoID"));
                if (mMode == MODE_ORIGEM) {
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
            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == ((long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN))) {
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
            if (objSolicitacaoCliente.isFcmClienteInvalido()) {
                AtualizarFcmService.renewToken(activity);
            }

            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 12) {
                if (objSolicitacaoCliente.getObjPix() != null) {
                    resetModeToDestino(false);
                    abrirPix(true);
                } else {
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
            if (activity == null) {
                return;
            }
            objSolicitacaoCliente = null;

            Intent cartaoToken = Cartao.getIntentCartaoToken(activity, errorMessage.getObj(), usuarioId);
            if (cartaoToken != null) {
                startActivityForResult(cartaoToken, REQUEST_CARTAO_COMPLEMENTO);
                return;
            }

            Intent getnetDeviceID = Cartao.getIntentGetnetDeviceID(activity, errorMessage.getObj(), usuarioId);
            if (getnetDeviceID != null) {
                startActivityForResult(getnetDeviceID, REQUEST_GETNET_DEVICE_FINGERPRINT);
                return;
            }

            objSolicitacaoDestino.setGetnetDeviceFingerprint(null);

            String msgErrorDefault = errorMessage.getMessageOrDefault(getString(R.string.msg_solicitacao_criar_erro_default));
            AppUtil.showAlertDialogOK(activity, msgErrorDefault);
        }
    };
    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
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
    private VolleyCallback prestadorVolleyCallback;
    private VolleyCallbackParams prestadorGpsVolleyCallback;
    private VolleyCallback acompanharVolleyCallback;
    private VolleyCallback prestadoresVolleyCallback;
    private VolleyCallback tipoVeiculoVolleyCallback;
    private VolleyCallback enderecoHistoricoDestinoVolleyCallback;
    private VolleyCallback enderecoHistoricoOrigemVolleyCallback;
    private VolleyCallback cupomCountVolleyCallback;
    private VolleyCallback vazioVolleyCallback;
    private VolleyCallback renovarTokenGatewayVolleyCallback;
    private VolleyCallbackParams inserirPlacesDevBaseOrigemVolleyCallback;
    private VolleyCallbackParams inserirPlacesDevBaseNewOrigemVolleyCallback;
    private DirectionsRequest.DirectionsCallback directionsCallback;
    private GeocodeRequest.GeocodeCallback newGpsAddressCallback;
    private GeocodeRequest.GeocodeListCallback geocodeHistoricoCallback;
    private GeocodeRequest.GeocodeCallback criarSolicitacaoGeocodeCallback;
    private ServiceConnection mConnection;
    private final static int MODE_RESUMO = 3;

    /**
     * The remaining callbacks and the service connection are built here, so they exist before any
     * lifecycle method can send a request or bind the service.
     */
    public MapsFragment() {
        prestadorVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // The vehicle is kept only when its provider matches the request; a mismatch goes
                // through onError, which schedules a retry. exibirDadosPrestador runs in every
                // case and clears the panel and route when no vehicle is set.
                PrestadorVeiculo objPrestadorVeiculoR = new Gson().fromJson(response.getString("PrestadorVeiculo"), PrestadorVeiculo.class);
                if (objSolicitacaoCliente != null) {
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
                // A Handler is created when none exists so the retry can be posted; the retry runs
                // only while the trip is still shown.
                if (activity == null) {
                    return;
                }
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                handlerPost(runnablePrestador, mSecondsRefreshPrestador * 1000, true);
            }
        };

        prestadorGpsVolleyCallback = new VolleyCallbackParams() {
            @Override
            public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
                handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
                GeoLocalizacao objGeoLocalizacao = new Gson().fromJson(response.getString("GeoLocalizacao"), GeoLocalizacao.class);
                processLocation(objGeoLocalizacao, (boolean) params.get(PARAM_ATUALIZAR_ROTA));
            }

            @Override
            public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
                handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
            }
        };

        acompanharVolleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                changeMode(MODE_DESTINO);
                List<SolicitacaoCliente> listSolicitacaoCliente = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
                if (listSolicitacaoCliente != null && !listSolicitacaoCliente.isEmpty()) {
                    objSolicitacaoCliente = listSolicitacaoCliente.get(0);
                    long statusSolicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                    if (objSolicitacaoCliente.isFcmClienteInvalido()) {
                        AtualizarFcmService.renewToken(activity);
                    }
                    if (statusSolicitacaoID == 1 || statusSolicitacaoID == 2 || statusSolicitacaoID == 3) {
                        setAtividadeAtiva();
                    }
                    if (statusSolicitacaoID == 1) {
                        abrirSolicitando();
                    } else if (statusSolicitacaoID == 2 || statusSolicitacaoID == 3) {
                        changeMode(MODE_VIAGEM);
                    } else if (statusSolicitacaoID == 6) {
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 5) {
                        alertaMotoristaCancelou();
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 9) {
                        alertaAdministradorCancelou();
                        limparAtividadeAtiva();
                    } else if (statusSolicitacaoID == 10) {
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
                    // No active request: the providers are queried at once, and handlerPost
                    // replaces the immediate run that changeMode queued with one a full interval
                    // later, so the query is not sent twice.
                    consultarPrestadores();
                    handlerPost(runnablePrestadores, mSecondsRefreshPrestadores * 1000, true);
                }
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
                mTentativa++;
                if (mTentativa <= TENTATIVAS_QTDE) {
                    verificarAcompanhar();
                } else {
                    mAlertaTipo = ALERTA_CONEXAO;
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

                // The diff above touches no views, so this check sits just before the marker work.
                if (activity == null) {
                    return;
                }

                for (PrestadorMarker objPrestadorMarker : mHashMarker.values()) {
                    objPrestadorMarker.getMarker().remove();
                }

                mHashMarker = hashMarker;

                for (PrestadorMarker objPrestadorMarker : mHashMarker.values()) {
                    if (objPrestadorMarker.getMarker() == null) {
                        objPrestadorMarker.setMarker(createMarker(objPrestadorMarker));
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

                List<Places> listHistorico = listEnderecosHistoricoDestino.size() <= AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA ? listEnderecosHistoricoDestino : listEnderecosHistoricoDestino.subList(0, AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA);
                recyclerViewEnderecoHistorico.setAdapter(new EnderecoHistoricoAdapter(activity, listHistorico, enderecoListClickListener, null));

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
                int countPromocao = response.optInt("CountPromocao");
                exibirCupomCount(countPromocao);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "cupomCountVolleyCallback: onError: " + errorMessage);
            }
        };

        // For calls whose reply is not used, such as contadorAtualizarRota.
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

                List<PlacesDevBase> listPlacesDevBase = (List<PlacesDevBase>) params.get(PlacesDevBase.PARAM_LIST_PLACESDEVBASE);
                List<Geocode> listGeocode = (List<Geocode>) params.get(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES);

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

                Geocode objGeocode = listGeocode.remove(0);
                iniciarSolicitacaoDestino(objGeocode, listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
            }

            @Override
            public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
                LogUtil.d(TAG, "inserirPlacesDevBaseOrigemVolleyCallback onError: " + errorMessage.getMessage());
                dismissProgressDialog();

                List<Geocode> listGeocode = (List<Geocode>) params.get(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES);
                Geocode objGeocode = listGeocode.remove(0);
                iniciarSolicitacaoDestino(objGeocode, listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
            }
        };

        inserirPlacesDevBaseNewOrigemVolleyCallback = new VolleyCallbackParams() {
            @Override
            public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
                LogUtil.d(TAG, "inserirPlacesDevBaseNewOrigemVolleyCallback: " + response.toString());

                PlacesDevBaseIDs objPlacesDevBaseIDs = new Gson().fromJson(response.toString(), PlacesDevBaseIDs.class);
                List<Long> listPlacesDevBaseID = objPlacesDevBaseIDs.getLstPlacesDevBaseID();

                List<PlacesDevBase> listPlacesDevBase = (List<PlacesDevBase>) params.get(PlacesDevBase.PARAM_LIST_PLACESDEVBASE);
                List<Geocode> listGeocode = (List<Geocode>) params.get(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES);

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

        // Replies for a mode that is no longer current are dropped. In MODE_ROTA and MODE_ORIGEM
        // the token must match; the route is drawn only in MODE_ROTA, and in both modes it is
        // stored and the price is recalculated. In MODE_VIAGEM the request id must match.
        directionsCallback = new DirectionsRequest.DirectionsCallback() {
            @Override
            public void onSuccess(Directions direction, Map<String, Object> params) {
                if (activity == null || (int) params.get("mode") != mMode) {
                    return;
                }

                List<LatLng> polyline = null;

                if (mMode == MODE_ROTA || mMode == MODE_ORIGEM) {

                    if (objSolicitacaoDestino.getToken() == (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {
                        if (mMode == MODE_ROTA) {
                            polyline = direction.getPolyline();
                        }
                        objSolicitacaoDestino.setRota(direction);
                        objSolicitacaoDestino.setFlagNewDirections(false);
                        calcularValores();
                    }

                } else if (mMode == MODE_VIAGEM) {
                    long solicitacaoId = (long) params.get("EXTRA_SOLICITACAO_ID");
                    if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoId) {
                        if ((boolean) params.get("refresh")) {
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);
                            btnViagemRefresh.setEnabled(false);
                            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
                            handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
                        }

                        // A simulated reply falls back to the straight-line estimate; otherwise
                        // the ETA in seconds comes from the directions result.
                        if (direction.isSimulacao()) {
                            getDirectionsMatematicamente();
                            LogUtil.d(TAG, "directionsCallback isSimulacao: " + direction.isSimulacao());
                        } else {
                            mDirectionsDurationValue = direction.getDurationValue();
                            LogUtil.d(TAG, "directionsCallback mDirectionsDurationValue: " + mDirectionsDurationValue);
                        }

                        // In the middle modes the next directions call waits half the ETA in
                        // minutes, at least one minute: an ETA of 12 minutes gives 6 minutes, or
                        // 360000 ms, and an ETA of 1 minute gives 0.5, raised to 1. Outside these
                        // modes the wait is one minute.
                        double fatorSimulacaoMeio = flagConsultaPrevisaoViagemMeio ? direction.getDurationMinute() * 0.5 : 1;
                        if (fatorSimulacaoMeio < 1) {
                            fatorSimulacaoMeio = 1;
                        }

                        mTimeRefreshDirections = (long) (fatorSimulacaoMeio * 60 * 1000);

                        exibirTempo();
                        // While the provider is on another trip the route is drawn only from a
                        // simulated reply.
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

            // For a current quote the error shows a toast and drops the quote; during a manual
            // trip refresh the button comes back. mTimeLastDirections is reset in every case, so
            // the next location update may request directions at once.
            private void processErrorOrNotFound(Map<String, Object> params) {
                if (activity == null) {
                    return;
                }
                if ((int) params.get("mode") == mMode) {
                    if (mMode == MODE_ROTA || mMode == MODE_ORIGEM) {
                        if (objSolicitacaoDestino.getToken() == (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {
                            Toast.makeText(activity, R.string.msg_maps_directions_rota_erro, Toast.LENGTH_LONG).show();
                            resetModeToDestino();
                        }
                    } else if (mMode == MODE_VIAGEM) {
                        if ((boolean) params.get("refresh")) {
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                }
                mTimeLastDirections = 0L;
            }
        };

        newGpsAddressCallback = new GeocodeRequest.GeocodeCallback() {
            @Override
            public void onSuccess(Geocode geocode, Map<String, Object> params) {
                // Applied only in origin mode; the geocode is kept as a pending origin and
                // committed by btnOrigemAvancar. Errors and empty results change nothing, so the
                // searching text stays.
                if (activity != null && mMode == MODE_ORIGEM) {
                    objSolicitacaoDestino.setNewOrigemGeocode(geocode);
                    textOrigemEndereco.setText(objSolicitacaoDestino.getNewOrigemGeocode().getAddressDescription());
                }
            }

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
                    int campoEndereco = (int) params.get(PARAM_CAMPO_ENDERECO);
                    int index = (int) params.get(PARAM_INDEX);
                    if (campoEndereco == ENDERECO_ORIGEM) {
                        objSolicitacaoDestino.completarOrigem(geocode);
                        criarSolicitacao();
                    } else if (campoEndereco == ENDERECO_DESTINO) {
                        objSolicitacaoDestino.completarDestino(geocode, index);
                        criarSolicitacao();
                    } else {
                        criarSolicitacaoVolleyCallback.onError(new ErrorMessage());
                    }
                }
            }

            @Override
            public void onError(Exception e, Map<String, Object> params) {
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
                // The binder gives the service instance; the location listener is added here and
                // removed in onStop.
                GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) iService;
                mService = binder.getService();
                mService.addListener(gpsServiceBindListener);
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mService = null;
                mBound = false;
            }
        };
    }

    public static MapsFragment newInstance(ModelAnuncios objModelAnuncios) {
        return newInstance(objModelAnuncios, false, false);
    }

    /**
     * Both flags end up in the arguments and are read in onCreate; the ModelAnuncios travels as a
     * Serializable.
     */
    public static MapsFragment newInstance(ModelAnuncios objModelAnuncios, boolean abrirAgendamento, boolean abrirTerceiro) {
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
        args.putBoolean(EXTRA_ABRIR_AGENDAMENTO, abrirAgendamento);
        args.putBoolean(EXTRA_ABRIR_VIAGEM_TERCEIRO, abrirTerceiro);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first; saved state then restores the mode and the request objects,
        // and switches the auto-open flags off so a recreated fragment does not open those screens
        // again.
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            objModelAnuncios = (ModelAnuncios) getArguments().getSerializable(ModelAnuncios.EXTRA_KEY);
            mAbrirAgendamento = getArguments().getBoolean(EXTRA_ABRIR_AGENDAMENTO);
            mAbrirViagemTerceiro = getArguments().getBoolean(EXTRA_ABRIR_VIAGEM_TERCEIRO);
        }

        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt(STATE_MODE);
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(STATE_SOLICITACAO_CLIENTE);
            objPrestadorVeiculo = (PrestadorVeiculo) savedInstanceState.getSerializable(STATE_PRESTADOR_VEICULO);
            objSolicitacaoDestino = savedInstanceState.getParcelable(STATE_SOLICITACAO_DESTINO);
            objFormaPagamento = (FormaPagamento) savedInstanceState.getSerializable(STATE_FORMA_PAGAMENTO);
            mMapViewWidth = savedInstanceState.getInt(STATE_MAP_VIEW_WIDTH);
            mMapViewHeight = savedInstanceState.getInt(STATE_MAP_VIEW_HEIGHT);
            selectedIndexRestore = savedInstanceState.getInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, -1);

            mAbrirAgendamento = false;
            mAbrirViagemTerceiro = false;
        } else {
            mMode = MODE_CHECK;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        // The activity and preferences are taken here rather than in onCreate, and the map loads
        // asynchronously; onMapReady resumes the flow once it is ready.
        activity = (NavigationActivity) getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);

        //  Find View
        errorView = view.findViewById(R.id.maps_error_footer);
        progressBar = view.findViewById(R.id.maps_progress);
        imgPin = view.findViewById(R.id.maps_img_pin);
        cardBusca = view.findViewById(R.id.maps_card_busca);
        textBusca = view.findViewById(R.id.maps_text_busca);
        btnLocalizacao = view.findViewById(R.id.maps_btn_localizacao);
        btnShare = view.findViewById(R.id.maps_btn_share);
        layoutTipoServico = view.findViewById(R.id.maps_view_tipo_servico);
        layoutOrigem = view.findViewById(R.id.maps_view_origem);
        layoutViagem = view.findViewById(R.id.maps_view_viagem);
        recyclerView = view.findViewById(R.id.maps_recyclerView);
        btnTipoPagamento = view.findViewById(R.id.maps_btn_forma_pagamento);
        btnCupom = view.findViewById(R.id.maps_layout_btn_cupom);
        btnRotaProximo = view.findViewById(R.id.maps_btn_tipo_servico_proximo);
        btnOrigemProximo = view.findViewById(R.id.maps_btn_origem_proximo);
        btnTipoServicoHelp = view.findViewById(R.id.maps_btn_tipo_servico_help);
        textTipoServico = view.findViewById(R.id.maps_text_tipo_servico);
        textTipoServicoMensagem = view.findViewById(R.id.maps_text_tipo_servico_mensagem);
        layoutValorAtualizado = view.findViewById(R.id.maps_layout_valor_atualizado);
        textValorAtualizado = view.findViewById(R.id.maps_text_valor_atualizado);
        textValorAtualizadoComplemento = view.findViewById(R.id.maps_text_valor_atualizado_complemento);
        textBtnCupomCount = view.findViewById(R.id.maps_text_btn_cupom_count);
        textOrigemMover = view.findViewById(R.id.maps_text_origem_mover);
        textOrigemEndereco = view.findViewById(R.id.maps_text_origem_endereco);
        imgPrestador = view.findViewById(R.id.maps_img_viagem_prestador);
        textPrestadorNome = view.findViewById(R.id.maps_text_viagem_prestador);
        textVeiculo = view.findViewById(R.id.maps_text_viagem_veiculo);
        textVeiculoPlaca = view.findViewById(R.id.maps_text_viagem_veiculo_placa);
        textViagemPrevisao = view.findViewById(R.id.maps_text_viagem_previsao);
        textPrestadorChegouOrigem = view.findViewById(R.id.maps_text_prestador_chegou_origem);
        btnViagemRefresh = view.findViewById(R.id.maps_btn_viagem_refresh);
        progressBarViagemRefresh = view.findViewById(R.id.maps_progress_viagem_refresh);
        cardAlerta = view.findViewById(R.id.maps_aviso_card);
        textAlerta = view.findViewById(R.id.maps_aviso_text);
        btnAlerta = view.findViewById(R.id.maps_aviso_btn);
        btnChat = view.findViewById(R.id.maps_btn_chat);
        btnRecyclerLeft = view.findViewById(R.id.maps_btn_recycler_view_left);
        btnRecyclerRight = view.findViewById(R.id.maps_btn_recycler_view_right);
        btnRecyclerUp = view.findViewById(R.id.maps_btn_recycler_view_up);
        btnRecyclerDown = view.findViewById(R.id.maps_btn_recycler_view_down);
        recyclerViewEnderecoHistorico = view.findViewById(R.id.maps_recyclerView_endereco_historico);
        textSaldoParcial = view.findViewById(R.id.maps_text_saldo_parcial);
        imgNivelPrestador = view.findViewById(R.id.maps_img_viagem_prestador_nivel);
        imgPrestadoresFavoritos = view.findViewById(R.id.maps_prestadores_favoritos);
        editObservacao = view.findViewById(R.id.maps_ins_edit_observacao);
        textSaldoPendente = view.findViewById(R.id.maps_text_valor_saldo_pendente);
        layoutSaldoPendente = view.findViewById(R.id.maps_layout_valor_saldo_pendente);
        // Layout manager of the services list, horizontal list or three-column grid, set up from
        // preferences before any adapter is attached.
        setupRecyclerViewServico();

        //  Cliente chegou Timer
        progressBarChegouTimer = view.findViewById(R.id.maps_progress_espera_timer);
        textChegouTimer = view.findViewById(R.id.maps_text_espera_timer);
        textMsgChegouTimer = view.findViewById(R.id.maps_text_msg_espera_timer);
        layoutEsperaTimer = view.findViewById(R.id.maps_layout_espera_timer);
        layoutViagemPrevisao = view.findViewById(R.id.maps_layout_viagem_previsao);
        layoutCodigoVerificador = view.findViewById(R.id.maps_layout_codigo_verificador);
        textDataHoraAgendamento = view.findViewById(R.id.maps_text_data_agendamento);

        //  Código Verificador
        textCodigoVerificacao_1 = view.findViewById(R.id.maps_text_codigo_verificacao_1);
        textCodigoVerificacao_2 = view.findViewById(R.id.maps_text_codigo_verificacao_2);
        textCodigoVerificacao_3 = view.findViewById(R.id.maps_text_codigo_verificacao_3);
        textCodigoVerificacao_4 = view.findViewById(R.id.maps_text_codigo_verificacao_4);

        //  Valor Sugerido
        btnValorSugerido = view.findViewById(R.id.maps_btn_valor_sugerido);

        //  recyclerViewHistorico
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // The shortcut history list grows with its data, so it is not marked fixed-size like the
        // services list.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewEnderecoHistorico.setLayoutManager(linearLayoutManager);
        recyclerViewEnderecoHistorico.setHasFixedSize(false);
        recyclerViewEnderecoHistorico.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        //  Click Events
        textBusca.setOnClickListener(textBuscaClickListener);
        btnAlerta.setOnClickListener(btnAlertaClickListener);
        btnLocalizacao.setOnClickListener(btnLocationClickListener);
        btnShare.setOnClickListener(btnShareClickListener);
        btnChat.setOnClickListener(btnChatClickListener);
        btnTipoServicoHelp.setOnClickListener(btnTipoServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnCupom.setOnClickListener(btnCupomClickListener);
        btnRotaProximo.setOnClickListener(btnRotaProximoClickListener);
        btnOrigemProximo.setOnClickListener(btnOrigemProximoClickListener);
        btnViagemRefresh.setOnClickListener(btnViagemRefreshClickListener);
        layoutViagem.setOnClickListener(layoutViagemClickListener);
        textDataHoraAgendamento.setOnClickListener(textDataAgendamentoClickListener);

        //  Valor Sugerido
        btnValorSugerido.setOnClickListener(btnValorSugeridoClickListener);

        //  Handler
        mHandler = new Handler();
        // Starts waiting for the first GPS fix to centre the map.
        mHandler.post(runnableGps);

        //  Carregar Preferências
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));
        // Flags and intervals read from preferences once per view; mTimeRefreshDirections starts
        // from the one-minute default.
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", AppConfig.Defaults.GEOCODE_MAPA_NATIVO);
        String modoPrevisaoViagem = sharedPreferences.getString("MODO_PREVISAO_VIAGEM", AppConfig.Defaults.MODO_PREVISAO_VIAGEM);
        mModoPrevisaoViagemFinal = modoPrevisaoViagem.equalsIgnoreCase("F");
        mModoPrevisaoViagemMeio = modoPrevisaoViagem.equalsIgnoreCase("M");
        mModoPrevisaoViagemMeioPrevisao = modoPrevisaoViagem.equalsIgnoreCase("MP");
        mConsultaDirectionsViagemMeio = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_MEIO);
        mConsultaDirectionsViagemFinal = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_FINAL);
        mGravarClienteOnLine = sharedPreferences.getBoolean("GRAVAR_CLIENTE_ONLINE", AppConfig.Defaults.GRAVAR_CLIENTE_ONLINE);
        mTimeRefreshDirections = mTimeRefreshDirectionsTime;
        
        //  Filters Receivers
        final IntentFilter statusFilter = new IntentFilter();
        // Local receivers for request pushes, review checks, ads and provider positions;
        // onDestroyView unregisters each of them.
        statusFilter.addAction("ACTION_ATUALIZAR_SOLICITACAO");
        statusFilter.addAction("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mStatusReceiver, statusFilter);
        final IntentFilter verificarAvaliacaoFilter = new IntentFilter();
        verificarAvaliacaoFilter.addAction("ACTION_VERIFICAR_AVALIACAO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mVerificarAvaliacaoReceiver, verificarAvaliacaoFilter);
        final IntentFilter anuncioFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, anuncioFilter);
        final IntentFilter locationFilter = new IntentFilter("ACTION_ATUALIZAR_LOCATION");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mLocationReceiver, locationFilter);

        //  Default View Mode
        cardBusca.setVisibility(View.VISIBLE);
        // The search card stays disabled with a processing text until iniciarFluxo reaches
        // MODE_DESTINO or an alert. The schedule and third-party screens may be opened now, before
        // the map exists, and their results are held for onMapReady.
        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);
        btnValorSugerido.setVisibility(View.GONE);
        btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));

        //  Carregar lista de tipos de veículo
        listarTipoVeiculos();

        //  Abrir Agendamento
        if (mAbrirAgendamento) startAgendamento(false);

        //  Abrir Viagem Terceiro
        else if (mAbrirViagemTerceiro) startViagemTerceiro(false);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The my-location layer is enabled only with permission; the built-in location button is
        // hidden because btnLocalizacao replaces it.
        mMap = googleMap;

        if (PermissionUtil.checkLocationPermission(activity)) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override public boolean onMarkerClick(Marker marker) {
                return true; // Retornar true para não aparecer o InfoWindow nem redefinir a posição do mapa
            }
        });

        // The camera starts at the coordinates saved in preferences, before the flow or restore
        // adds anything to the map.
        moverMapaInicio();

        restaurarSavedInstance();
    }

    private void restaurarSavedInstance() {
        // Replaying the held activity result after the mode is rebuilt gives it the restored state
        // of that mode.
        if (mMode == MODE_CHECK) { // modo inicial: iniciar o fluxo
            iniciarFluxo();
        } else {
            changeMode(mMode);
        }

        onActivityResult_Aux();
    }

    private void iniciarFluxo() {
        // Called at first start and again on retry and on a cleared schedule date, so the list
        // layout and GPS interval are set up again each time. The review check goes first when the
        // preference demands it, and it moves on to verificarAcompanhar itself.
        setupRecyclerViewServico();
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));
        if (sharedPreferences.getBoolean("EXIGE_AVALIACAO", false)) {
            verificarAvaliacaoPendente();
        } else {
            verificarAcompanhar();
        }
    }
    private void showAlerta() {
        // The search card is hidden for every alert type, including one this method does not
        // handle.
        cardBusca.setVisibility(View.GONE);
        if (mAlertaTipo == ALERTA_CONEXAO) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_config_erro_default);
            btnAlerta.setText(R.string.maps_btn_config_tente_novamente);
        } else if (mAlertaTipo == ALERTA_AVALIACAO) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.maps_label_avaliar);
            btnAlerta.setText(R.string.maps_btn_avaliar);
        } else if (mAlertaTipo == ALERTA_PIX) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_pix_aguardando_pagamento);
            btnAlerta.setText(R.string.maps_btn_pix_aguardando_pagamento);
        }
    }

    private void verificarAcompanhar() {
        // The quote is dropped before asking; with no active request id the server receives 0.
        objSolicitacaoDestino = null;
        long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/SolicitacaoMapa";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                acompanharVolleyCallback, TAG, "SOLICITACAO_ACOMPANHAR");
    }

    private void verificarAvaliacaoPendente() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/ObjAvaliacoesPendentes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                avaliacaoPendenteVolleyCallback, TAG, "AVALIACAO_PENDENTE");
    }

    private boolean validar() {
        // Outside MODE_ROTA this returns true without checks. The payment form is checked before
        // the service selection, so only one message appears at a time.
        boolean valido = true;
        String msg = null;
        if (mMode == MODE_ROTA) {
            if (objFormaPagamento == null) {
                valido = false;
                msg = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);
            } else {
                if (adapter == null || adapter.getSelectedItem() == null) {
                    valido = false;
                    msg = getString(R.string.msg_maps_tipo_servico_nao_selecionado);
                }
            }
        }
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        return valido;
    }

    private void criarSolicitacao() {
        // The progress dialog opens before the address check; when geocoding is needed the method
        // returns with the dialog still open and criarSolicitacaoGeocodeCallback calls it again.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        if (validarEnderecos()) {
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CriarSolicitacao";
            Map<String, String> params = new HashMap<>();
            params.put("ClienteID", String.valueOf(usuarioId));
            params.put("Ambiente", "A");
            params.put("SimulacaoID", String.valueOf(objSolicitacaoDestino.getSimulacaoID()));
            params.put("OrigemEndereco", objSolicitacaoDestino.getOrigemEndereco());
            params.put("OrigemLat", objSolicitacaoDestino.getOrigemLat());
            params.put("OrigemLon", objSolicitacaoDestino.getOrigemLon());
            params.put("OrigemCEP", objSolicitacaoDestino.getOrigemCEP());
            params.put("OrigemPlaceID", objSolicitacaoDestino.getOrigemPlaceID());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getMapsApiID()));
            params.put("DirectionsDevBaseID", String.valueOf(objSolicitacaoDestino.getDirectionsDevBaseID()));
            params.put("OrigemPlacesDevBaseID", String.valueOf(objSolicitacaoDestino.getOrigemPlacesDevBaseID()));
            params.put("CidadeDesc", objSolicitacaoDestino.getCidadeDesc());
            params.put("EstadoSigla", objSolicitacaoDestino.getEstadoSigla());
            params.put("DistanciaEstimada", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
            params.put("TempoEstimado", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
            params.put("TipoPagamentoID", String.valueOf(objSolicitacaoDestino.getTipoPagamentoID()));
            params.put("CartaoID", String.valueOf(objSolicitacaoDestino.getCartaoID()));
            params.put("Valor", String.valueOf(objSolicitacaoDestino.getValor()));
            params.put("ValorDesconto", String.valueOf(objSolicitacaoDestino.getValorDesconto()));
            // objFormaPagamento is read without a null test for the partial balance, so a payment
            // form has to exist when a request is created.
            params.put("RetornoSomado", String.valueOf(true));
            params.put("objCalculoServicoItem", objSolicitacaoDestino.getJsonCalculoServicoItem());
            params.put("lstDestino", new Gson().toJson(objSolicitacaoDestino.getLstDestino()));
            params.put("PromocaoID", String.valueOf(objSolicitacaoDestino.getObjPromocao() == null ? 0L : objSolicitacaoDestino.getObjPromocao().getPromocaoID()));
            params.put("SaldoParcial", String.valueOf(objFormaPagamento.getSaldoParcial()));
            // The schedule date, the contact fields and the suggested value are sent only when
            // present; ValorCombinado goes only with a suggested value above 0.
            if (objSolicitacaoDestino.getDataHoraAgendamento() != null)
                params.put("DataHoraAgendamento", AppUtil.formatDateTimeWeb(objSolicitacaoDestino.getDataHoraAgendamento()));
            if (!TextUtils.isEmpty(objSolicitacaoDestino.getNomeContato())) {
                params.put("NomeContato", objSolicitacaoDestino.getNomeContato());
                params.put("CelularContato", objSolicitacaoDestino.getCelularContato());
                params.put("Observacao", objSolicitacaoDestino.getObservacao());
            }
            CalculoServicoItem objCalculoServicoItem = objSolicitacaoDestino.getObjCalculoServicoItem();
            if (objCalculoServicoItem != null && objCalculoServicoItem.getValorSugerido() > 0) {
                params.put("ValorSugerido", String.valueOf(objCalculoServicoItem.getValorSugerido()));
                params.put("ValorCombinado", "true");
            }
            params.put("UtilizaGetnetFingerprint", String.valueOf(true));
            if (!TextUtils.isEmpty(objSolicitacaoDestino.getGetnetDeviceFingerprint())) {
                params.put("GetnetDeviceFingerprint", objSolicitacaoDestino.getGetnetDeviceFingerprint());
            }
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                    criarSolicitacaoVolleyCallback, TAG, "SOLICITACAO_CRIAR");
        }
    }

    private void abrirSolicitando() {
        // The trip pollers stop while SolicitandoActivity handles the wait, and its result arrives
        // as REQUEST_SOLICITANDO.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableViagemTempo);
        }
        Intent intent = new Intent(activity, SolicitandoActivity.class);
        intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        intent.putExtra(SolicitacaoDestino.EXTRA_KEY, objSolicitacaoDestino);
        intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
        startActivityForResult(intent, REQUEST_SOLICITANDO);
    }

    private void abrirPix(boolean comAlerta) {
        // With comAlerta the Pix alert also stays on the map screen, so payment can be reopened
        // after this screen closes.
        if (comAlerta) {
            mAlertaTipo = ALERTA_PIX; //Pix aguardando pagamento
            showAlerta();
        }
        startActivityForResult(new Intent(activity, PixActivity.class)
                .putExtra(Pix.EXTRA_KEY, objSolicitacaoCliente.getObjPix())
                .putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID())
                , REQUEST_PIX);
    }

    private void boundLocations(List<LatLng> latLngs, boolean apenas_reduzir_zoom) {
        // newLatLngBounds with padding 0 needs a laid-out map; on success the current size is
        // recorded, and on IllegalStateException the last recorded size is used instead. An empty
        // list makes build throw in both places, and the outer catch leaves the camera as it was.
        try {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : latLngs) {
                builder.include(latLng);
            }
            try {
                LatLngBounds bounds = builder.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                mMapViewWidth = mapFragment.getView().getWidth();
                mMapViewHeight = mapFragment.getView().getHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                LatLngBounds bounds = builder.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mMapViewWidth, mMapViewHeight, 0));
            }

            // Half a zoom level is taken off so the route has a margin, e.g. from 15.0 to 14.5;
            // apenas_reduzir_zoom animates that step instead of jumping.
            float zoom = mMap.getCameraPosition().zoom;
            if (zoom > 0) zoom = zoom - 0.5f; // Enquadrar
             if (apenas_reduzir_zoom) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void consultarSolicitacaoStatus() {
        // Without a request nothing is sent, which also ends the polling loop because no callback
        // reposts it.
        if (objSolicitacaoCliente != null) {
            long solicitacaoId = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("acompOuHist", "A");
            params.put("solicitacaoID", String.valueOf(solicitacaoId));
            int TIPO_SOLICITACOES_TODAS = 1;
            params.put("tipoSolicitacao", String.valueOf(TIPO_SOLICITACOES_TODAS));
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                    solicitacaoStatusVolleyCallback, TAG, "SOLICITACAO_STATUS");
        }
    }

    private void consultarPrestadores() {
        // The pin list is requested again when missing, and the providers are searched around the
        // last fix, or 0,0 when none is known.
        if (sparseTipoVeiculoPin == null) {
            listarTipoVeiculos();
        }
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadoresProximos";
        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(mLatitude));
        params.put("longitude", String.valueOf(mLongitude));
        params.put("gravarClienteOnLine", String.valueOf(mGravarClienteOnLine));
        params.put("clienteID", String.valueOf(usuarioId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                prestadoresVolleyCallback, TAG, "PRESTADOR_ATIVOS");
    }

    private void listarTipoVeiculos() {
        // Checked first because the pollers may call this after the fragment has left its
        // activity.
        if (isClosed()) {
            return;
        }
        String url = AppConfig.Defaults.getServerUrlWebservices() + "TipoVeiculo";
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                tipoVeiculoVolleyCallback, TAG, "TIPO_VEICULO_LISTAR");
    }

    private boolean isClosed() {
        return getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || !isAdded();
    }

    private void calcularValores() {
        // The token and mode are put into the callback map for the stale-reply check.
        // servicoItemID is sent only in origin mode with a chosen item, and in that mode the
        // callback reads only element 0 of the list.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ServicoItem/CalcularValores?simulacao=true";
        Map<String, String> params = new HashMap<>();
        params.put("distancia", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
        params.put("tempo", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("latitude", objSolicitacaoDestino.getOrigemLat());
        params.put("longitude", objSolicitacaoDestino.getOrigemLon());
        params.put("quantidadeDestinos", String.valueOf(objSolicitacaoDestino.getQuantidadeDestinos()));
        params.put("origemCidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("origemEstado", objSolicitacaoDestino.getEstadoSigla());
        params.put("ListaDestinoCidade", new Gson().toJson(objSolicitacaoDestino.getListDestCidades()));
        if (mMode == MODE_ORIGEM && objSolicitacaoDestino.getObjCalculoServicoItem() != null && objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID() > 0) {
            params.put("servicoItemID", String.valueOf(objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID()));
        }
        params.put("EnderecoOrigem", objSolicitacaoDestino.getOrigemEndereco());
        params.put("EnderecoDestino", objSolicitacaoDestino.getUltimoDestinoEndereco());
        params.put("Ambiente", "A");
        // Route data goes only when directions were received; a quote without destinations has
        // none.
        if (objSolicitacaoDestino.getObjDirections() != null) {
            if (objSolicitacaoDestino.getObjDirections().getJsonObject() != null) {
                params.put("InformacoesDirections", objSolicitacaoDestino.getObjDirections().getJsonObject());
            }
            params.put("RotaSimulacao", objSolicitacaoDestino.getObjDirections().getPolylineEncoded());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getObjDirections().getMapsApiId()));
        }
        if (objSolicitacaoDestino.getDataHoraAgendamento() != null) {
            params.put("DataHoraAgendamento", AppUtil.formatDateTimeWeb(objSolicitacaoDestino.getDataHoraAgendamento()));
        }
        params.put("somenteFavoritos", String.valueOf(objSolicitacaoDestino.isPrestadorFavorito()));

        Map<String, Object> paramsVolleyCallback = new HashMap<>();
        paramsVolleyCallback.put(PARAM_SOLICITACAO_DESTINO_TOKEN, objSolicitacaoDestino.getToken());
        paramsVolleyCallback.put(PARAM_MODE, mMode);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                calcularValoresVolleyCallback, paramsVolleyCallback, TAG, "SERVICO_ITEM_LISTAR");
    }

    private void exibirValores(List<CalculoServicoItem> items, final boolean autoClick) {
        // An empty list hides the services panel and shows an error view whose retry clears the
        // cached list and re-enters MODE_ROTA, which asks the server again.
        progressBar.setVisibility(View.GONE);
        if (items.isEmpty()) {
            layoutTipoServico.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setSubtitle(R.string.msg_maps_tipo_servico_vazio);
            errorView.setRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    objSolicitacaoDestino.setJsonLstCalculoServicoItem(null);
                    changeMode(MODE_ROTA);
                }
            });
        } else {
            boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
            boolean hasDestinos = !objSolicitacaoDestino.getLstDestino().isEmpty();
            boolean hasAgendamento = objSolicitacaoDestino.getDataHoraAgendamento() != null;
            adapter = new ServicoItemAdapter(activity, items, listClickListener, null, isGrid, hasDestinos, hasAgendamento);
            recyclerView.setAdapter(adapter);

            // The favorites warning, the favorites badge and the pending balance are all taken
            // from the first item of the list.
            if (objSolicitacaoDestino.isPrestadorFavorito()) {
                if (items != null && !items.isEmpty() && !items.get(0).isPrestadorFavorito()) {
                    AppUtil.showAlertDialogOK(activity, R.string.msg_maps_prestadores_favoritos_indisponiveis, null);
                }
            }
            imgPrestadoresFavoritos.setVisibility(items.get(0).isPrestadorFavorito() ? View.VISIBLE : View.GONE);

            if (items.get(0).getSaldoPendente() > 0) {
                layoutSaldoPendente.setVisibility(View.VISIBLE);
                textSaldoPendente.setVisibility(View.VISIBLE);
                textSaldoPendente.setText(getString(R.string.maps_text_saldo_pendente, String.format(getString(R.string.valor), getString(R.string.moeda), items.get(0).getSaldoPendente())));
            } else {
                layoutSaldoPendente.setVisibility(View.GONE);
                textSaldoPendente.setVisibility(View.GONE);
            }
            // Rows exist only after layout, so the selection waits for a pre-draw in which the
            // target row has a view holder. The listener removes itself at that point, or when
            // the selection fails. Returning true lets every frame draw.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        // The restore index wins over the first selectable item, and
                        // flagSelectedRestore is set before the click so listClickListener keeps
                        // the restored payment form. The route is reframed only after the
                        // selection is made.
                        int index = selectedIndexRestore < 0 ? adapter.getFirstSelectable() : selectedIndexRestore;
                        flagSelectedRestore = selectedIndexRestore >= 0;
                        if (recyclerView.findViewHolderForAdapterPosition(index) != null) {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (autoClick) {
                                recyclerView.findViewHolderForAdapterPosition(index).itemView.performClick();
                            }

                            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getPolyline() != null) {
                                boundLocations(objSolicitacaoDestino.getPolyline(), false);
                            }
                        }
                    } catch (Exception e) {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
            carregarCupomCount();
        }
    }

    /**
     * Clears the services list and the texts of the selected service; payment and coupon state
     * stay.
     */
    private void limparServicos() {
        adapter = null;
        recyclerView.setAdapter(null);
        btnTipoServicoHelp.setVisibility(View.GONE);
        textTipoServico.setText(null);
        textTipoServicoMensagem.setText(null);
        imgPrestadoresFavoritos.setVisibility(View.GONE);
    }

    private void limparAtividadeAtiva() {
        // The active id is read for the close broadcast and the audio cleanup before the key is
        // removed; commit writes at once, so later reads see no active request.
        Intent intent = new Intent("ACTION_SOLICITACAO_CLOSE");
        intent.putExtra("EXTRA_SOLICITACAO_ID", sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        AudioUtil.DeleteAudioBySolicitacaoID(sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L), getContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.commit();

        resetModeToDestino();
        listarEnderecoHistoricoDestino();
    }

    private void setAtividadeAtiva() {
        // Writes only when the stored id differs from the current request.
        if (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L) != objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            editor.commit();
        }
    }

    private void getDirections() {
        getDirections(false);
    }

    private void getDirections(boolean manual) {
        // The callback map carries the mode and the manual flag. Quote modes route origin to the
        // destinations; the trip routes from the provider, through the point of the provider's
        // other trip when there is one, to the pickup while waiting, or to the remaining
        // destinations during the ride. The last numeric argument differs per case: 1, 2 or 3.
        Map<String, Object> param = new HashMap<>();
        param.put("mode", mMode);
        param.put("refresh", manual);
        switch (mMode) {
            case MODE_ROTA:
            case MODE_ORIGEM:
                param.put(PARAM_SOLICITACAO_DESTINO_TOKEN, objSolicitacaoDestino.getToken());
                AppLatLng latLngOrigem = objSolicitacaoDestino.getOrigemAppLatLng();
                List<AppLatLng> listLatLngDestino = objSolicitacaoDestino.getListAppLatLngDestino();
                DirectionsRequest.getDirections(activity, TAG, latLngOrigem, listLatLngDestino, directionsCallback, param, 1, objSolicitacaoDestino.getCidadeDesc(), objSolicitacaoDestino.getEstadoSigla());
                break;
            case MODE_VIAGEM:
                // Stamped before the call, so shouldAndCallDirections counts its interval from the
                // request, not the reply.
                mTimeLastDirections = System.currentTimeMillis();

                if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
                    AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                    List<AppLatLng> listDestinos = new ArrayList<>();
                    listDestinos.add(objSolicitacaoCliente.getOutraViagemAppLatLng());
                    listDestinos.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng());
                    long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                    param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    DirectionsRequest.getDirections(activity, TAG, prestLL, listDestinos, directionsCallback, param, 2, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                    AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                    AppLatLng origemLL = objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng();
                    long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                    param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    DirectionsRequest.getDirections(activity, TAG, prestLL, origemLL, directionsCallback, param, 2, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                    // A ride without destinations has nothing to route: the ETA and the refresh
                    // button are hidden and the origin pin and routes removed.
                    if (objSolicitacaoCliente.getLstDestino().isEmpty()) {
                        textViagemPrevisao.setText(null);
                        btnViagemRefresh.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (markerOrigem != null)
                            markerOrigem.remove();
                        if (polylineOrigem != null)
                            polylineOrigem.remove();
                        if (polyline != null)
                            polyline.remove();

                    } else {
                        AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                        List<AppLatLng> listDestinos = objSolicitacaoCliente.getListAppLatLngDestino(false);
                        long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                        param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                        DirectionsRequest.getDirections(activity, TAG, prestLL, listDestinos, directionsCallback, param, 3, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                    }
                } else if (manual) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                }
                break;
            // Other modes have nothing to route; only the progress dialog is closed.
            default:
                dismissProgressDialog();
                break;
        }
    }

    private void processarStatus(final SolicitacaoCliente objSolicitacaoCliente) {
        // Only a status for the request already held is processed; any other is ignored.
        if (this.objSolicitacaoCliente != null
                && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == this.objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {

            if (objSolicitacaoCliente.isFcmClienteInvalido())
                AtualizarFcmService.renewToken(activity);

            // When a pause ends, the stored pause seconds are reset so the wait timer starts again
            // from the new data.
            if (this.objSolicitacaoCliente.isPausadoAux() && !objSolicitacaoCliente.isPausadoAux())
                this.objSolicitacaoCliente.setSegundosPausadoEsperaAtual(0L);

            // A higher PrestadorAlterado counter means the provider changed: the old vehicle is
            // dropped and the panel cleared. If the request went back to status 1, the requesting
            // screen reopens and nothing else runs.
            boolean flagPrestadorAlterado = objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado() > this.objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado();
            if (flagPrestadorAlterado) {
                this.objPrestadorVeiculo = null;
                exibirDadosPrestador();
                if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 1L) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    this.objSolicitacaoDestino = null;
                    abrirSolicitando();
                    return;
                }
            }

            // When the recalculation notice is enabled for statuses 2 and 3, and both the total
            // and the pickup value changed, the change screen gets old and new requests and status
            // polling stops until REQUEST_ALTERADO_VALOR. The method carries on below and still
            // replaces the held request.
            if (objSolicitacaoCliente.isUtilizaAvisoRecalculoRetirada() &&
                    (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 2L
                            || objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 3L)) {
                if (objSolicitacaoCliente.getValorTotal() != this.objSolicitacaoCliente.getValorTotal()
                        && objSolicitacaoCliente.getValorRetiradaPassageiro() != this.objSolicitacaoCliente.getValorRetiradaPassageiro()) {
                    Intent intent = new Intent(activity, SolicitacaoAlteracaoValorActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, this.objSolicitacaoCliente);
                    intent.putExtra("EXTRA_SOLICITACAO_NOVA", objSolicitacaoCliente);
                    startActivityForResult(intent, REQUEST_ALTERADO_VALOR);
                    mHandler.removeCallbacks(runnableSolicitacaoStatus);
                }
            }
            // Same status and same provider: a higher TrajetoAlterado counter redraws the route
            // and reframes the camera, a change of the arrived flag switches the arrival text, and
            // a change of pause shows or hides the wait timer. Only one of these runs per update.
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == this.objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() && !flagPrestadorAlterado) {
                if (objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado() > this.objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    flagBounds = true;
                    getDirections();
                } else if (objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() != this.objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    showVerificarPrestadorChegouOrigem();
                } else if (objSolicitacaoCliente.isPausadoAux() != this.objSolicitacaoCliente.isPausadoAux()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    showEspera(true);
                } else {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                }
            } else {
                // A new status: the trip view is (re)built for status 2, for 3 coming from 1, and
                // for 3 after a provider change. Status 3 from any other status keeps the view,
                // switches to the trip GPS interval and updates the code, arrival, wait and route.
                // The terminal statuses clear the request as in acompanharVolleyCallback, with 7
                // and 8 also showing the too-many-attempts dialog.
                long solicitacaoStatusNew = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                long solicitacaoStatusOld = this.objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                this.objSolicitacaoCliente = objSolicitacaoCliente;
                flagBounds = true;
                if (solicitacaoStatusNew == 2L ||
                        (solicitacaoStatusNew == 3L && solicitacaoStatusOld == 1L) ||
                        (solicitacaoStatusNew == 3L && flagPrestadorAlterado)) {
                    changeMode(MODE_VIAGEM);
                } else if (solicitacaoStatusNew == 3L) {
                    setTsGps(sharedPreferences.getInt("TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));
                    habilitaCodigoVerificacao();
                    showVerificarPrestadorChegouOrigem();
                    showEspera(true);
                    getDirections();
                } else if (solicitacaoStatusNew == 6L) {
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 5L) {
                    alertaMotoristaCancelou();
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 9L) {
                    alertaAdministradorCancelou();
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 10L) {
                    limparAtividadeAtiva();
                    verificarAcompanhar();
                } else if (solicitacaoStatusNew == 7L || solicitacaoStatusNew == 8L) {
                    limparAtividadeAtiva();
                    AppUtil.showAlertDialogOK(activity, R.string.msg_maps_excedeu_tentativas);
                } else if (solicitacaoStatusNew == 4L) {
                    abrirResumo();
                    limparAtividadeAtiva();
                }
            }
        }
    }

    private boolean verificarPrestadorChegouOrigem() {
        // True only while the provider has arrived and the ride itself has not started.
        return objSolicitacaoCliente != null &&
                objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() &&
                !objSolicitacaoCliente.getObjSolicitacao().isViagem();
    }

    private void showVerificarPrestadorChegouOrigem() {
        // On arrival the ETA line makes way for the arrived text, and a wait balloon still open is
        // closed.
        if (verificarPrestadorChegouOrigem()) {
            layoutViagemPrevisao.setVisibility(View.GONE);
            textPrestadorChegouOrigem.setVisibility(View.VISIBLE);
            if (balloon != null && balloon.isShowing()) {
                balloon.dismiss();
            }
        } else {
            layoutViagemPrevisao.setVisibility(View.VISIBLE);
            textPrestadorChegouOrigem.setVisibility(View.GONE);
        }
    }

    private void abrirResumo() {
        // The summary opens only when the request has no review yet, meaning no review object or
        // an id of 0 or less.
        if (objSolicitacaoCliente.getObjAvaliacao() == null || objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() <= 0) {
            Intent intent = new Intent(activity, SolicitacaoOkActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            startActivity(intent);
        }
    }

    private void alertaMotoristaCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_prestador);
    }

    private void alertaAdministradorCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_adm);
    }

    private void moveCameraOfRunnable() {
        // Only the destination mode centres on the fix, at zoom 14; an exception here, for example
        // a missing location, is printed and ignored.
        if (mMode == MODE_DESTINO) {
            try {
                Location location = mService.getLocation();
                LatLng latLngOrigem = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngOrigem, 14));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setTsGps(int value) {
        // Both intervals get the same value, so nearby-provider polling and assigned-provider GPS
        // move together.
        mSecondsRefreshPrestador = value;
        mSecondsRefreshPrestadores = value;
    }

    private void startAvaliacaoPendente() {
        // Puts the screen back in its processing state and runs the review check again with a
        // fresh retry counter.
        cardAlerta.setVisibility(View.GONE);
        textAlerta.setText(null);
        btnAlerta.setText(null);
        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);
        cardBusca.setVisibility(View.VISIBLE);
        mTentativa = 1;
        verificarAvaliacaoPendente();
    }


    private void setupRecyclerViewServico() {
        // The grid has 3 columns; exibirValores tells the adapter which layout is in use.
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
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    private void showRecyclerBtnLeftRight() {
        // All four arrows are hidden first. GridLayoutManager extends LinearLayoutManager, so the
        // grid also passes this check and, being vertical, uses the up and down arrows. With 5
        // items and positions 0 to 2 fully visible, left or up stays hidden and right or down is
        // shown.
        btnRecyclerLeft.setVisibility(View.GONE);
        btnRecyclerRight.setVisibility(View.GONE);
        btnRecyclerUp.setVisibility(View.GONE);
        btnRecyclerDown.setVisibility(View.GONE);

        if (adapter != null && adapter.getList() != null && (recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (llm.getOrientation() == RecyclerView.HORIZONTAL) {
                int first = llm.findFirstCompletelyVisibleItemPosition();
                if (first == 0) {
                    btnRecyclerLeft.setVisibility(View.GONE);
                } else {
                    btnRecyclerLeft.setVisibility(View.VISIBLE);
                }

                int last = llm.findLastCompletelyVisibleItemPosition();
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
        // The adapter is cleared first, so the map list shows nothing until the reply. Nothing is
        // requested when the map limit is 0 or less; the list amount is requested and the callback
        // trims it for the map.
        recyclerViewEnderecoHistorico.setAdapter(null);

        if (AppConfig.Defaults.ENDERECO_HISTORICO_QTDE_MAPA > 0) {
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
        // Uses the same tag as the destination history, so both are cancelled together.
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
        // Only geocodes without a stored id (0) are sent to the server. When every one already has
        // an id, the quote starts at once with the first geocode as the origin and the rest as
        // destinations.
        List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

        for (Geocode g : listGeocode) {
            if (g.getPlacesDevBaseID() == 0)
                lstPlacesDevBase.add(PlacesDevBase.fromGeocode(g));
        }

        if (!lstPlacesDevBase.isEmpty()) {
            showProgressDialog(activity, "", getString(R.string.msg_destino_placesdevbase_processando), true);

            String urlInsere = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";

            Map<String, String> params = new HashMap<>();
            params.put("lstPlacesDevBase", new Gson().toJson(lstPlacesDevBase));

            Map<String, Object> params_volley_callback = new HashMap<>();
            params_volley_callback.put(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES, listGeocode);
            params_volley_callback.put(PlacesDevBase.PARAM_LIST_PLACESDEVBASE, lstPlacesDevBase);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                    urlInsere,
                    params,
                    inserirPlacesDevBaseOrigemVolleyCallback,
                    params_volley_callback,
                    TAG, "PLACES_DEVBASE_INSERE");
        } else {
            dismissProgressDialog();
            iniciarSolicitacaoDestino(listGeocode.remove(0), listGeocode, dateDataHoraAgendamento, objClienteTerceiro, false);
        }
    }


    private void iniciarSolicitacaoDestino(Geocode origem,
                                           List<Geocode> destino,
                                           Date dateDataHoraAgendamento,
                                           ClienteTerceiro objClienteTerceiro,
                                           Boolean prestadorFavorito) {
        // Each call builds a new quote object, so earlier service, payment and coupon choices are
        // not carried over. FlagNewDirections makes MODE_ROTA ask for directions, and flagBounds
        // frames the first route drawn.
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

        changeMode(MODE_ROTA);
    }


    private void moverMapaInicio() {
        try {
            // A missing preference makes parseDouble fail on null; the catch leaves the camera at
            // the map's default position.
            double lat = Double.parseDouble(sharedPreferences.getString("LATITUDE", null));
            double lng = Double.parseDouble(sharedPreferences.getString("LONGITUDE", null));

            LatLng origem = new LatLng(lat, lng);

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

        // The origin is checked first and only one address is sent per call. An address counts as
        // incomplete when it is not flagged complete and lacks its city or state. With a complete
        // origin and destinations [complete, no state], index 1 is geocoded as ENDERECO_DESTINO.
        if (!objSolicitacaoDestino.isFlagOrigemCompleto() && (TextUtils.isEmpty(objSolicitacaoDestino.getCidadeDesc()) || TextUtils.isEmpty(objSolicitacaoDestino.getEstadoSigla()))) {
            tipoGeocode = ENDERECO_ORIGEM;
            enderecoCompleto = objSolicitacaoDestino.getOrigemEndereco();
        } else {
            for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {
                Destino destino = objSolicitacaoDestino.getLstDestino().get(i);

                if (!destino.isFlagCompleto() && (TextUtils.isEmpty(destino.getCidadeDesc()) || TextUtils.isEmpty(destino.getEstadoSigla()))) {
                    tipoGeocode = ENDERECO_DESTINO;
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
        params.put(PARAM_CAMPO_ENDERECO, tipoGeocode);
        params.put(PARAM_INDEX, intItem);

        GeocodeRequest.getGeocode(activity, TAG, enderecoCompleto, criarSolicitacaoGeocodeCallback, params, true);

        return false;
    }


    private void btnRotaAvancar(CalculoServicoItem calc) {
        // Saves the chosen service and payment into the quote and clears any earlier pin move
        // before the origin step.
        objSolicitacaoDestino.setRotaPagamento(calc, null, objFormaPagamento);
        objSolicitacaoDestino.setNewOrigemGeocode(null);

        changeMode(MODE_ORIGEM);
    }


    private void btnOrigemAvancar() {
        // The observation field replaces the stored one only when not empty.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        btnOrigemProximo.setEnabled(true);

        if (!TextUtils.isEmpty(editObservacao.getText().toString())) {
            objSolicitacaoDestino.setObservacao(editObservacao.getText().toString());
        }

        // When the pin moved to another point, the recalculation check runs before the origin is
        // replaced and the pending geocode cleared, so it still sees both. A recalculation stores
        // the new place first when it has no id, then asks for directions; in origin mode that
        // leads to calcularValores and from there to criarSolicitacao. A small move creates the
        // request right away.
        Geocode newOrigemGeocode = objSolicitacaoDestino.getNewOrigemGeocode();
        if (newOrigemGeocode != null && !newOrigemGeocode.isLatLngEquals(objSolicitacaoDestino.getOrigemAppLatLng().getLatLng())) {
            boolean isRecalcularRota = objSolicitacaoDestino.verificarToleranciaOrigemRecalculo();

            objSolicitacaoDestino.setFlagNewDirections(true);

            objSolicitacaoDestino.setOrigem(newOrigemGeocode);
            objSolicitacaoDestino.setNewOrigemGeocode(null);

            if (isRecalcularRota) {
                List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

                if (newOrigemGeocode.getPlacesDevBaseID() == 0)
                    lstPlacesDevBase.add(PlacesDevBase.fromGeocode(newOrigemGeocode));

                if (!lstPlacesDevBase.isEmpty()) {
                    showProgressDialog(activity, "", getString(R.string.msg_destino_placesdevbase_processando), true);

                    String urlInsere = AppConfig.Defaults.getServerUrlWebservices() + "PlacesDevBase/Insere";

                    Map<String, String> params = new HashMap<>();
                    params.put("lstPlacesDevBase", new Gson().toJson(lstPlacesDevBase));

                    List<Geocode> listGeocode = new ArrayList<>();
                    listGeocode.add(newOrigemGeocode);

                    Map<String, Object> params_volley_callback = new HashMap<>();
                    params_volley_callback.put(PlacesDevBase.PARAM_LIST_GEOLOCALIZACOES, listGeocode);
                    params_volley_callback.put(PlacesDevBase.PARAM_LIST_PLACESDEVBASE, lstPlacesDevBase);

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
                criarSolicitacao();
            }
        } else {
            // An unmoved origin keeps the route already calculated.
            objSolicitacaoDestino.setFlagNewDirections(false);
            criarSolicitacao();
        }
    }


    private void onActivityResult_Aux() {
        // Replays the held result, if any, and always clears it so it is not applied twice.
        if (onActivityResult_requestCode > 0) {
            onActivityResult_Aux(onActivityResult_requestCode, onActivityResult_resultCode, onActivityResult_data);
        }

        onActivityResult_requestCode = 0;
        onActivityResult_resultCode = 0;
        onActivityResult_data = null;
    }

    private void onActivityResult_Aux(int requestCode, int resultCode, Intent data) {
        // A confirmed address screen starts a new quote with the chosen origin, destinations,
        // schedule date, third-party client and favorites flag.
        if (requestCode == REQUEST_ENDERECO) {
            if (resultCode == Activity.RESULT_OK) {
                dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
                Boolean prestadoresFavoritos = data.getBooleanExtra(DestinoActivity.EXTRA_PRESTADORES_FAVORITOS,
                        false);
                Geocode geocode = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);
                ArrayList<Geocode> geocodeList = (ArrayList) data.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
                iniciarSolicitacaoDestino(geocode, geocodeList, dateDataHoraAgendamento, objClienteTerceiro, prestadoresFavoritos);
            }
        } else if (requestCode == REQUEST_TIPO_PAGAMENTO) {
            // The chosen payment is shown with its partial balance. If the selected item does not
            // allow a lower suggestion and the suggestion is not above the total, it is reset:
            // total 30 and suggestion 25 set the suggestion back to 0.
            if (resultCode == Activity.RESULT_OK) {
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);

                if (objFormaPagamento.getSaldoParcial() > 0) {
                    textSaldoParcial.setVisibility(View.VISIBLE);
                    textSaldoParcial.setText(getString(R.string.maps_text_saldo_parcial,
                            getString(R.string.moeda),
                            objFormaPagamento.getSaldoParcial()));
                } else
                    textSaldoParcial.setVisibility(View.GONE);

                exibirFormaPagamento();
                atualizarValorDesconto();

                CalculoServicoItem selected = adapter != null ? adapter.getSelectedItem() : null;

                if (selected != null &&
                        !selected.isPermiteSugerirValorMenor() &&
                        selected.getValorSugerido() <= selected.getValorTotal()) {
                    selected.setValorSugerido(0);
                    btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
                }
            }
        } else if (requestCode == REQUEST_SOLICITANDO) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);
                // A transfer returns the quote from the requesting screen: the coupon is removed
                // with a toast, payment and partial balance are cleared, the active id is removed
                // and MODE_ROTA starts over with a fresh selection. A cancel clears the request;
                // any other result resumes status polling and processes the returned request.
                boolean aguardandoServico = data.getBooleanExtra(EXTRA_TRANSBORDO_SERVICO, false);

                if (aguardandoServico) {

                    SharedPreferences.Editor editor;

                    objSolicitacaoCliente = null;
                    objSolicitacaoDestino = null;

                    objSolicitacaoDestino = data.getParcelableExtra(SolicitacaoDestino.EXTRA_KEY);

                    if (objSolicitacaoDestino.getObjPromocao() != null) {
                        objSolicitacaoDestino.setObjPromocao(null);
                        Toast.makeText(activity, getString(R.string.maps_msg_cupom_removido_transbordo), Toast.LENGTH_LONG).show();
                    }

                    // Zera o saldo parcial e limpa a forma de pagamento escolhida
                    if (objFormaPagamento != null) {
                        objFormaPagamento.setSaldoParcial(0);
                        textSaldoParcial.setVisibility(View.GONE);
                        objFormaPagamento = null;

                        objSolicitacaoDestino.setTipoPagamentoID(0);
                    }

                    editor = sharedPreferences.edit();
                    editor.remove("ATIVO_SOLICITACAO_ID");
                    editor.commit();

                    selectedIndexRestore = -1;
                    changeMode(MODE_ROTA);
                    return;

                } else if (cancelado) {
                    limparAtividadeAtiva();
                } else {
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);

                    SolicitacaoCliente objSolicitacaoClienteResult = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                    if (objSolicitacaoClienteResult != null) {
                        processarStatus(objSolicitacaoClienteResult);
                    }
                }
            }
        } else if (requestCode == REQUEST_ANDAMENTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancel clears the request; an address change queries the status at once
                // instead of waiting for the next poll.
                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);
                boolean alterouEndereco = data.getBooleanExtra(EXTRA_ENDERECO_ALTERADO, false);

                if (cancelado) {
                    limparAtividadeAtiva();

                } else if (alterouEndereco) {
                    consultarSolicitacaoStatus();
                }
            }
        } else if (requestCode == REQUEST_AVALIACAO_PENDENTE) {
            if (resultCode == Activity.RESULT_OK) {
                startAvaliacaoPendente();
            }
        } else if (requestCode == REQUEST_TARIFA_DINAMICA_CONFIRMA) {
            if (resultCode == Activity.RESULT_OK) {
                btnRotaAvancar((CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY));
            }
        } else if (requestCode == REQUEST_PROMOCAO) {
            if (resultCode == Activity.RESULT_OK) {
                Promocao objPromocao = (Promocao) data.getSerializableExtra(Promocao.EXTRA_KEY);

                objSolicitacaoDestino.setObjPromocao(objPromocao);
                atualizarValorDesconto();
            }
        } else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            // A returned token is renewed on the server before the request is retried; with no
            // token the request is retried directly.
            if (resultCode == Activity.RESULT_OK) {
                String token = null;
                if (data != null)
                    token = data.getStringExtra("EXTRA_KEY_RESULT");

                if (!TextUtils.isEmpty(token))
                    RenovarTokenGateway(token);
                else
                    criarSolicitacao();
            }
        } else if (requestCode == REQUEST_PIX) {
            // After payment the screen goes back to processing and asks the server again for the
            // request's state.
            if (resultCode == Activity.RESULT_OK) {
                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);

                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                textBusca.setEnabled(false);// desabilita a busca

                resetModeToDestino();
                verificarAcompanhar();
            }
        } else if (requestCode == REQUEST_DATA_AGENDAMENTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A cleared date restarts the flow. With a date and no quote the search opens;
                // with a quote only its date and label change.
                dateDataHoraAgendamento = null;

                if (data != null)
                    dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");

                if (dateDataHoraAgendamento == null)
                    iniciarFluxo();
                else {
                    if (objSolicitacaoDestino == null) {
                        textBusca.callOnClick();
                    } else {
                        objSolicitacaoDestino.setDataHoraAgendamento(dateDataHoraAgendamento);
                        exibirDataAgendamento();
                    }
                }
            }
        } else if (requestCode == REQUEST_ALTERADO_VALOR) {
            // Both a confirmed change that is not a cancel and a dismissed screen resume the
            // status polling that processarStatus stopped.
            if (resultCode == Activity.RESULT_OK) {
                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);

                if (cancelado)
                    limparAtividadeAtiva();
                else
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);//inicia o monitoramento do status da solicitacao
            } else {
                handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);//inicia o monitoramento do status da solicitacao
            }
        } else if (requestCode == REQUEST_VALOR_SUGERIDO) {

            // Handled for any result code, so the button text is refreshed even when the screen
            // was dismissed.
            CalculoServicoItem calculoServicoItemItem = adapter != null ? adapter.getSelectedItem() : null;

            if (resultCode == Activity.RESULT_OK && calculoServicoItemItem != null) {

                double valorSugerido = data.getDoubleExtra("EXTRA_VALOR_SUGERIDO", 0);

                // When the value changed and the payment type is 20, the payment form is cleared
                // by calling carregarFormaPagamento with null.
                if (calculoServicoItemItem.getValorSugerido() != valorSugerido) {

                    // Se o valor sugerido foi alterado e a forma de pagamento selecionada e do tipo 20,
                    // a forma de pagamento e carregada novamente
                    if (objFormaPagamento != null &&
                            objFormaPagamento.getTipoPagamentoID() == 20L)
                        carregarFormaPagamento(null);
                }
                calculoServicoItemItem.setValorSugerido(valorSugerido);
            }

            // A suggested value shows the amount on the button, marks coupons unavailable and
            // removes any coupon with a notice; no suggestion restores the default label and
            // reloads the coupon count.
            if (calculoServicoItemItem != null && calculoServicoItemItem.getValorSugerido() > 0) {

                btnValorSugerido.setText(String.format(getString(R.string.maps_label_valor_sugerido),
                        String.format(getString(R.string.valor),
                                getString(R.string.moeda),
                                calculoServicoItemItem.getValorSugerido())));

                textBtnCupomCount.setVisibility(View.VISIBLE);
                textBtnCupomCount.setText(getString(R.string.maps_label_cupom_indisponivel));//para os casos onde o usuario tem um cupom e alterou para sugerir valor

                // Se havia um cupom registrado, avisa o usuario; o cupom e removido e o desconto recalculado
                if (objSolicitacaoDestino.getObjPromocao() != null)
                    AppUtil.showAlertDialogOK(activity, R.string.maps_msg_cupom_removido);
                objSolicitacaoDestino.setObjPromocao(null);
                atualizarValorDesconto();

            } else {
                btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
                carregarCupomCount();
            }
        } else if (requestCode == REQUEST_CLIENTE_TERCEIRO) {
            // The third-party client is kept for the next quote; with no quote yet the destination
            // search opens.
            if (resultCode == Activity.RESULT_OK) {

                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);

                if (objSolicitacaoDestino == null) {
                    textBusca.callOnClick();// abre a busca do endereco de destino
                }
            }
        } else if (requestCode == REQUEST_GETNET_DEVICE_FINGERPRINT) {
            // With a fingerprint the request is retried; an empty result leaves the progress
            // dialog state as it is.
            if (resultCode == Activity.RESULT_OK && data != null) {

                String deviceFingerPrint = data.getStringExtra("EXTRA_KEY_RESULT");
                if (!TextUtils.isEmpty(deviceFingerPrint)) {
                    this.objSolicitacaoDestino.setGetnetDeviceFingerprint(deviceFingerPrint);
                    dismissProgressDialog();
                    criarSolicitacao();
                }
            }
        }
    }

    private void startEsperaTimer() {
        layoutEsperaTimer.setVisibility(View.VISIBLE);

        // 5940 segundos: limite de tempo da pausa
        long pausaAuxEsperaMillis = objSolicitacaoCliente.getTempoEsperaPausaAuxMillis(getContext(), offSetTimerEspera);

        // The progress bar spans the tolerance, minutes × 60 seconds. With a 5-minute tolerance
        // (300) and 6000 s left, the first tick shows 60 s in the before phase. At 5900 s the
        // after phase shows 40 + 300 = 340 s, capped at 5999. In the after phase the progress
        // value is negative, which ProgressBar shows as empty. The seconds count is what goes to
        // minutesToStringTimeFormat.
        if (pausaAuxEsperaMillis > 0) {
            textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_antes);
            int toleranciaEspera = objSolicitacaoCliente.getToleranciaEspera() * 60;
            progressBarChegouTimer.setMax(toleranciaEspera);
            progressBarChegouTimer.setSecondaryProgress(toleranciaEspera);

            cancelCountDownTimer();
            countDownTimer = new CountDownTimer(pausaAuxEsperaMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    progressBarChegouTimer.setProgress((int) (millisUntilFinished / 1000) - offSetTimerEspera);

                    if ((millisUntilFinished / 1000) > offSetTimerEspera)
                        textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), (int) (millisUntilFinished / 1000) - offSetTimerEspera));
                    else {
                        textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
                        int segundosFaltantes = (int) ((millisUntilFinished / 1000) - offSetTimerEspera) * -1;
                        segundosFaltantes += toleranciaEspera;
                        if (segundosFaltantes >= 5999) segundosFaltantes = 5999;
                        textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), segundosFaltantes));
                    }
                }

                @Override
                public void onFinish() {

                    progressBarChegouTimer.setProgress(0);
                    textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), 0));
                    textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
                }
            }.start();
        } else {
            progressBarChegouTimer.setProgress(0);
            textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), 0));
            textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
        }

    }

    private void cancelCountDownTimer() {
        // Cancels and forgets the running countdown so ticks stop touching the views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void showEspera(boolean showBallon) {
        // Paused: the timer replaces the ETA line and the balloon opens after 2 s. Not paused: the
        // timer stops, and the balloon is closed only when showBallon is true.
        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            layoutEsperaTimer.setVisibility(View.VISIBLE);
            layoutViagemPrevisao.setVisibility(View.GONE);

            startEsperaTimer();
            showEsperaBalloon(2000);
        } else {
            layoutEsperaTimer.setVisibility(View.GONE);
            layoutViagemPrevisao.setVisibility(View.VISIBLE);

            cancelCountDownTimer();// evita que a contagem continue decrementando apos o termino do processamento pausado

            if (showBallon && balloon != null)
                balloon.dismiss();

        }
    }

    private void habilitaCodigoVerificacao() {
        // The code is shown only when its fourth part is not empty and the status is 1 or 2;
        // status 3 hides it.
        if (!objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4().isEmpty()) {
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 1 || objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 2) {
                layoutCodigoVerificador.setVisibility(View.VISIBLE);
                textCodigoVerificacao_1.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_1());
                textCodigoVerificacao_2.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_2());
                textCodigoVerificacao_3.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_3());
                textCodigoVerificacao_4.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4());
            } else layoutCodigoVerificador.setVisibility(View.GONE);
        } else layoutCodigoVerificador.setVisibility(View.GONE);
    }

    public void startAgendamento(boolean waiting) {
        // With waiting set, the screen is reset to the destination mode first; the result comes
        // back as REQUEST_DATA_AGENDAMENTO.
        if (waiting)
            resetModeToDestino();

        Intent intent = new Intent(activity, SolicitacaoAgendadaActivity.class);
        startActivityForResult(intent, REQUEST_DATA_AGENDAMENTO);
    }

    public void startViagemTerceiro(boolean waiting) {
        // Same pattern as startAgendamento; the result comes back as REQUEST_CLIENTE_TERCEIRO.
        if (waiting)
            resetModeToDestino();

        Intent intent = new Intent(activity, ClienteTerceiroActivity.class);
        startActivityForResult(intent, REQUEST_CLIENTE_TERCEIRO);
    }

    public void onBackPressed() {
        // Goes back one mode: origin (3) returns to MODE_ROTA with the cached list cleared, so the
        // price is asked for again; MODE_ROTA (2) or lower resets to MODE_DESTINO.
        // objSolicitacaoDestino must exist for modes above MODE_ROTA.
        int mode = mMode > MODE_DESTINO ? mMode - 1 : MODE_DESTINO;

        if (mode == MODE_DESTINO)
            resetModeToDestino();
        else {
            objSolicitacaoDestino.setJsonLstCalculoServicoItem(null);// limpa a lista de itens calculados
            changeMode(mode);
        }
    }

    public boolean callOnBack() {
        // True only for MODE_ROTA and MODE_ORIGEM; MODE_CHECK, MODE_DESTINO and MODE_VIAGEM report
        // false.
        return mMode > MODE_DESTINO && mMode != MODE_VIAGEM;
    }

    private void changeMode(int mode) {
        // mMap.clear removes every marker and line, so the references are set to null and the
        // camera listeners removed; only the origin branch adds them again. Nearby-provider
        // polling stops here and only MODE_DESTINO restarts it.
        mMode = mode;
        if (mMap != null) {
            mMap.clear();
            mHashMarker = null;
            polyline = null;
            markerOrigem = null;
            mSparseDestinoMarker = null;
            markerDistancePolyline = null;
            removerListenerMapa();
        }

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        mHandler.removeCallbacks(runnablePrestadores);

        if (mMode == MODE_DESTINO) {
            mTentativa = 1;
            textBusca.setText(R.string.maps_text_buscar);
            textBusca.setEnabled(true);
            cardBusca.setVisibility(View.VISIBLE);


            if (recyclerViewEnderecoHistorico.getAdapter() == null || listEnderecosHistoricoDestino == null) {
                listarEnderecoHistoricoDestino();
            }

            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            adapter = null;
            recyclerView.setAdapter(null);

            // The location button is reused to centre on the last fix at zoom 14, since the mode
            // is already MODE_DESTINO.
            btnLocalizacao.callOnClick();

            // The GPS interval returns to the available value and the nearby-provider poll starts
            // at once.
            setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));

            //region Prestadores
            handlerPost(runnablePrestadores, 0, false);
            //endregion

            if (objSolicitacaoCliente != null) {
                // A request left in status 12 with Pix data keeps the Pix alert on the destination
                // screen.
                if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 12L && objSolicitacaoCliente.getObjPix() != null) {
                    mAlertaTipo = ALERTA_PIX;
                    showAlerta();
                }
            }
        } else if (mMode == MODE_ROTA) {
            cardBusca.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            layoutTipoServico.setVisibility(View.VISIBLE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            limparServicos();

            exibirCupomCount(0);
            exibirDataAgendamento();

            // Without destinations there is no route: only the origin is shown and priced. New
            // directions are requested when flagged; otherwise the stored route is drawn and the
            // cached list reused, with a server call only when the cache is empty.
            if (objSolicitacaoDestino.getLstDestino().isEmpty()) {
                modeRotaSemDestino();
            } else if (objSolicitacaoDestino.isFlagNewDirections()) {
                getDirections();
            } else {
                if (objSolicitacaoDestino.getPolyline() != null) {
                    flagBounds = true;
                    printPolyline(objSolicitacaoDestino.getPolyline());
                }

                if (TextUtils.isEmpty(objSolicitacaoDestino.getJsonLstCalculoServicoItem())) {
                    calcularValores();
                } else {
                    Type type = new TypeToken<ArrayList<CalculoServicoItem>>() {
                    }.getType();
                    List<CalculoServicoItem> list = new Gson().fromJson(objSolicitacaoDestino.getJsonLstCalculoServicoItem(), type);
                    exibirValores(list, true);
                    exibirFormaPagamento();
                    atualizarListaServicoItemPagamento();
                    atualizarValorDesconto();
                }
            }
        } else if (mMode == MODE_RESUMO) {
            // Value 3 is also MODE_ORIGEM, so this is the pickup step: a fixed centre pin over the
            // map, the origin address, and the observation field only for a third-party request.
            // The camera zooms to the origin at 18 and the camera listeners are added back.
            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.VISIBLE);

            imgPin.setVisibility(View.VISIBLE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            if (!TextUtils.isEmpty(objSolicitacaoDestino.getNomeContato())) {
                editObservacao.setVisibility(View.VISIBLE);
                editObservacao.setText(objSolicitacaoDestino.getObservacao());
            }
            textOrigemEndereco.setText(objSolicitacaoDestino.getOrigemEndereco());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objSolicitacaoDestino.getOrigemAppLatLng().getLatLng(), 18f));

            adicionarListenerMapa();
        } else if (mMode == MODE_VIAGEM) {
            // Trip view. The waiting and riding sub-panels are chosen from the request state, the
            // middle-mode flag is reset for this entry, provider data is loaded or shown (which
            // starts route and GPS polling), the GPS interval is TS_GPS for status 2 and
            // TS_GPS_EM_VIAGEM otherwise, and status polling starts.
            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.VISIBLE);
            if (sharedPreferences.getBoolean("EXIBE_CHAT", AppConfig.Defaults.EXIBE_CHAT)) {
                btnChat.setVisibility(View.VISIBLE);
            } else {
                btnChat.setVisibility(View.GONE);
            }
            btnShare.show();
            progressBarViagemRefresh.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(runnablePrestadores);

            if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                showVerificarPrestadorChegouOrigem();
            } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                showEspera(false);
            }
            habilitaCodigoVerificacao();

            flagConsultaPrevisaoViagemMeio = (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao);

            if (objSolicitacaoCliente != null) {
                if (objPrestadorVeiculo == null) {
                    carregarDadosPrestador();
                } else {
                    exibirDadosPrestador();
                }
            } else {
                layoutViagem.setVisibility(View.GONE);
            }

            long statusSolicitacaoID = (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao() != null) ? objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() : 0;
            setTsGps(sharedPreferences.getInt(statusSolicitacaoID == 2L ? "TS_GPS" : "TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));

            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
        }

    }

    private void showEsperaBalloon(int delay) {
        // Any open balloon is closed first. A new one is built only while paused, closes itself
        // after 10 s, and is shown after the delay only if the trip view is still on screen.
        if (balloon != null) {
            balloon.dismiss();
        }

        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            balloon = new Balloon.Builder(activity.getApplicationContext())
                    .setArrowOrientation(ArrowOrientation.BOTTOM)
                    .setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_text))
                    .setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_background))
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setText(objSolicitacaoCliente.getMensagemExibidaAoEsperar(getResources()))
                    .setTextSize(12)
                    .setDismissWhenTouchOutside(false)
                    .setDismissWhenClicked(true)
                    .setAutoDismissDuration(10000)
                    .setPadding(8)
                    .setWidthRatio(0.7f)
                    .build();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (balloon != null && mMode == MODE_VIAGEM) {
                        balloon.showAlignTop(layoutEsperaTimer);
                    }
                }
            }, delay);
        }
    }

    private void resetModeToDestino() {
        resetModeToDestino(true);
    }

    private void resetModeToDestino(boolean flagChangeMode) {
        // Drops the quote, vehicle, payment, date and third-party client. objSolicitacaoCliente is
        // kept when flagChangeMode is false, which the Pix path relies on. The panels go back to
        // their defaults and every trip runnable is stopped before MODE_DESTINO is entered.
        objSolicitacaoDestino = null;
        objPrestadorVeiculo = null;
        objFormaPagamento = null;
        dateDataHoraAgendamento = null;

        objClienteTerceiro = null;
        if (flagChangeMode) {
            objSolicitacaoCliente = null;
        }

        selectedIndexRestore = -1;
        flagSelectedRestore = false;

        limparServicos();
        btnTipoPagamento.setVisibility(View.VISIBLE);
        btnCupom.setVisibility(View.VISIBLE);
        textSaldoParcial.setVisibility(View.GONE);
        btnViagemRefresh.setEnabled(true);
        btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);

        exibirFormaPagamento();

        textValorAtualizado.setText(null);
        textValorAtualizado.setVisibility(View.GONE);
        textValorAtualizadoComplemento.setVisibility(View.GONE);

        layoutValorAtualizado.setVisibility(View.GONE);
        textDataHoraAgendamento.setVisibility(View.GONE);
        btnValorSugerido.setVisibility(View.GONE);
        btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
        layoutCodigoVerificador.setVisibility(View.GONE);
        textPrestadorChegouOrigem.setVisibility(View.GONE);
        layoutEsperaTimer.setVisibility(View.GONE);

        limparDadosPrestador();

        mHandler.removeCallbacks(runnableViagemTempo);
        mHandler.removeCallbacks(runnablePrestadorGps);
        mHandler.removeCallbacks(runnableSolicitacaoStatus);
        mHandler.removeCallbacks(runnableBtnViagemRefresh);
        dismissProgressDialog();
        changeMode(MODE_DESTINO);
    }

    private void printPolyline(final List<LatLng> points) {
        // The main route line is created once per mode, since changeMode sets it to null, and
        // reused with setPoints on later calls. polylineOptions is the gray dotted style for the
        // short connectors from each pin to the route end, drawn only when the pin is off the
        // route.
        try {
            if (points != null && !points.isEmpty()) {
                float width = getResources().getDimension(R.dimen.maps_polyline);

                List<PatternItem> polylinePatternItems = Arrays.asList(new Dot(), new Gap(width * 0.75f));

                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(width)
                        .color(Color.GRAY)
                        .geodesic(true)
                        .pattern(polylinePatternItems);

                if (polyline == null) {
                    polyline = mMap.addPolyline(new PolylineOptions()
                            .addAll(points)
                            .width(width)
                            .color(getResources().getColor(R.color.maps_polyline))
                            .geodesic(true)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap()));
                } else {
                    polyline.setPoints(points);
                }

                // The camera frames the route only once per flagBounds request.
                if (flagBounds) {
                    flagBounds = false;
                    boundLocations(points, false);
                }

                // Quote route: origin pin, destination pins and connectors. The last destination
                // connects to the route's last point, the others to their own route point. The
                // distance label sits at the middle point: for 101 points index 50, with the
                // distance in km turned into metres.
                if (mMode == MODE_ROTA) {
                    LatLng origemLatLng = objSolicitacaoDestino.getOrigemAppLatLng().getLatLng();
                    LatLng polylineLatLng = points.get(0);

                    mMap.addMarker(new MarkerOptions()
                            .position(origemLatLng)
                            .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));

                    if (polylineLatLng != null && !origemLatLng.equals(polylineLatLng)) {
                        polylineOptions.getPoints().clear();
                        mMap.addPolyline(polylineOptions.add(origemLatLng, polylineLatLng));
                    }

                    for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {
                        Destino d = objSolicitacaoDestino.getLstDestino().get(i);

                        LatLng destinoLatLng = d.getAppLatLng().getLatLng();
                        LatLng destinoLatLngPolyline;

                        if (i == (objSolicitacaoDestino.getLstDestino().size() - 1)) {
                            destinoLatLngPolyline = points.get(points.size() - 1);
                        } else {
                            destinoLatLngPolyline = d.getLatLngPolyline();
                        }

                        mMap.addMarker(new MarkerOptions()
                                .position(destinoLatLng)
                                .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_destino)));

                        if (destinoLatLngPolyline != null && !destinoLatLng.equals(destinoLatLngPolyline)) {
                            polylineOptions.getPoints().clear();
                            mMap.addPolyline(polylineOptions.add(destinoLatLng, destinoLatLngPolyline));
                        }
                    }

                    try {
                        LatLng latLng = points.get(points.size() / 2);

                        IconGenerator iconGenerator = new IconGenerator(activity);
                        Bitmap bitmap = iconGenerator.makeIcon(AppUtil.getDistanceText(getResources(), (int) (objSolicitacaoDestino.getDistanciaEstimada() * 1000)));
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

                        markerDistancePolyline = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(bitmapDescriptor));
                    } catch (Exception e) {
                        e.printStackTrace();
                        markerDistancePolyline = null;
                    }
                } else if (mMode == MODE_VIAGEM) {
                    // While waiting the route ends at the pickup, so the origin connector goes to
                    // the last route point.
                    if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                        LatLng origemLatLng = objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng();
                        LatLng polylineLatLng = points.get(points.size() - 1);

                        // The origin pin and its connector are redrawn only when no pin exists yet
                        // or when the latitude or the longitude differs. This keeps the same objects
                        // across repeated GPS refreshes.
                        if (markerOrigem == null || (markerOrigem.getPosition().latitude != origemLatLng.latitude || markerOrigem.getPosition().longitude != origemLatLng.longitude)) {
                            if (markerOrigem != null) {
                                markerOrigem.remove();
                                markerOrigem = null;
                            }

                            if (polylineOrigem != null) {
                                polylineOrigem.remove();
                                polylineOrigem = null;
                            }

                            markerOrigem = mMap.addMarker(new MarkerOptions()
                                    .position(origemLatLng)
                                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));

                            if (polylineLatLng != null && !origemLatLng.equals(polylineLatLng)) {
                                polylineOptions.getPoints().clear();
                                polylineOrigem = mMap.addPolyline(polylineOptions.add(origemLatLng, polylineLatLng));
                            }
                        }

                    } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                        // During the ride the origin pin and connector are removed, and
                        // destination pins are kept per DestinoID so GPS refreshes can reuse them.
                        BitmapDescriptor bitmapDescriptorDestino = AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_destino);

                        if (markerOrigem != null) {
                            markerOrigem.remove();
                            markerOrigem = null;
                        }

                        if (polylineOrigem != null) {
                            polylineOrigem.remove();
                            polylineOrigem = null;
                        }

                        if (mSparseDestinoMarker == null) {
                            mSparseDestinoMarker = new LongSparseArray<>();

                            for (Destino d : objSolicitacaoCliente.getLstDestino()) {
                                mSparseDestinoMarker.put(d.getDestinoID(), new MarkerPolyline());
                            }
                        }

                        for (int i = 0; i < objSolicitacaoCliente.getLstDestino().size(); i++) {
                            Destino d = objSolicitacaoCliente.getLstDestino().get(i);

                            LatLng destinoLatLng = d.getAppLatLng().getLatLng();
                            LatLng destinoLatLngPolyline;

                            if (i == (objSolicitacaoCliente.getLstDestino().size() - 1)) {
                                destinoLatLngPolyline = points.get(points.size() - 1);
                            } else {
                                destinoLatLngPolyline = d.getLatLngPolyline();
                            }

                            MarkerPolyline markerPolyline = mSparseDestinoMarker.get(d.getDestinoID());
                            markerPolyline = (markerPolyline == null ? new MarkerPolyline() : markerPolyline);

                            // The same redraw rule as for the origin applies here. The destination
                            // pin and connector are rebuilt only when missing or when either
                            // coordinate differs; otherwise the existing objects stay on the map.
                            if (markerPolyline.getMarker() == null || (markerPolyline.getMarker().getPosition().latitude != destinoLatLng.latitude || markerPolyline.getMarker().getPosition().longitude != destinoLatLng.longitude)) {
                                if (markerPolyline.getMarker() != null) {
                                    markerPolyline.getMarker().remove();
                                    markerPolyline.setMarker(null);
                                }

                                if (markerPolyline.getPolyline() != null) {
                                    markerPolyline.getPolyline().remove();
                                    markerPolyline.setPolyline(null);
                                }

                                markerPolyline.setMarker(mMap.addMarker(new MarkerOptions()
                                        .position(destinoLatLng)
                                        .icon(bitmapDescriptorDestino)));

                                if (destinoLatLngPolyline != null && !destinoLatLng.equals(destinoLatLngPolyline)) {
                                    polylineOptions.getPoints().clear();
                                    markerPolyline.setPolyline(mMap.addPolyline(polylineOptions.add(destinoLatLng, destinoLatLngPolyline)));
                                }
                            }

                            mSparseDestinoMarker.put(d.getDestinoID(), markerPolyline);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void carregarFormaPagamento(CalculoServicoItem objItem) {
        // null clears the payment form without asking the server.
        if (objItem == null) {
            objFormaPagamento = null;
            textSaldoParcial.setVisibility(View.GONE);
            exibirFormaPagamento();
            return;
        }

        // 2 = cliente faturado
        if (objItem.getTipoClienteID() == 2L) {
            objFormaPagamento = FormaPagamento.newFaturado(getResources());
            textSaldoParcial.setVisibility(View.GONE);
            exibirFormaPagamento();
            btnTipoPagamento.setVisibility(View.GONE);
            btnCupom.setVisibility(View.GONE);
        } else {
            textSaldoParcial.setVisibility(View.GONE);
            objFormaPagamento = null;
            exibirFormaPagamento();
            btnTipoPagamento.setVisibility(View.VISIBLE);
            btnCupom.setVisibility(View.VISIBLE);

            String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/UltimaFormaPagamento";

            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("servicoItemID", String.valueOf(objItem.getServicoItemID()));
            params.put("latitude", objSolicitacaoDestino.getOrigemLat());
            params.put("longitude", objSolicitacaoDestino.getOrigemLon());

            if (objItem.getValorSugerido() > 0) {
                params.put("valor", String.valueOf(objItem.getValorSugerido()));
            } else {
                params.put("valor", String.valueOf(objItem.getValorTotal()));
            }

            params.put("pix", String.valueOf(!objSolicitacaoDestino.getLstDestino().isEmpty()));

            if (objSolicitacaoDestino.getTipoPagamentoID() != 0)
                params.put("tipoPagamentoID", String.valueOf(objSolicitacaoDestino.getTipoPagamentoID()));

            Map<String, Object> paramsVolleyCallback = new HashMap<>();
            paramsVolleyCallback.put(PARAM_SERVICO_ITEM_ID, objItem.getServicoItemID());

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, formaPagamentoVolleyCallback, paramsVolleyCallback, TAG, "FORMA_PAGAMENTO_ULTIMA");
        }
    }

    private void exibirFormaPagamento() {
        // Shows the form's name or the default label, always with the arrow on the right. A remote
        // icon is loaded at 16 dp and placed on the left when ready, then the services list is
        // told about the payment form.
        final Resources res = getResources();

        if (objFormaPagamento != null) {
            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                final int size = AppUtil.convertDpToPx(activity, 16);
                Glide.with(activity).asDrawable().load(objFormaPagamento.getIcone()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).apply(new RequestOptions().override(size, size)).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        } else {
            btnTipoPagamento.setText(R.string.maps_btn_forma_pagamento);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);
        }

        atualizarListaServicoItemPagamento();
    }

    private void atualizarValorDesconto() {
        if (adapter != null && adapter.getSelectedItem() != null) {
            atualizarValorDesconto(adapter.getSelectedItem());
        }
    }

    private void atualizarValorDesconto(CalculoServicoItem objItem) {
        // No coupon hides the discount panel. With a coupon, getMsgAlerta (payment type 0 when
        // none is chosen) explains why it does not apply; otherwise the discount text is shown,
        // and its complement only when not empty.
        Promocao objPromocao = objSolicitacaoDestino.getObjPromocao();

        if (objPromocao == null) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.GONE);
            layoutValorAtualizado.setVisibility(View.GONE);
        } else {
            String msgAlerta = "";

            if (objPromocao != null && objItem != null) {
                long tipoPagamentoID = 0;

                if (objFormaPagamento != null)
                    tipoPagamentoID = objFormaPagamento.getTipoPagamentoID();

                msgAlerta = objPromocao.getMsgAlerta(getResources(), tipoPagamentoID, objItem.getServicoItemID(), objItem.getValorTotal());
            }

            if (!TextUtils.isEmpty(msgAlerta)) {
                textValorAtualizado.setVisibility(View.GONE);
                textValorAtualizadoComplemento.setVisibility(View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
                textValorAtualizadoComplemento.setText(msgAlerta);
            } else {
                textValorAtualizado.setText(objPromocao.getTextDesconto(getResources(), objItem));
                textValorAtualizadoComplemento.setText(objPromocao.getTextDescontoComplemento(getResources(), objItem));
                textValorAtualizado.setVisibility(View.VISIBLE);
                textValorAtualizadoComplemento.setVisibility(TextUtils.isEmpty(textValorAtualizadoComplemento.getText()) ? View.GONE : View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
            }
        }
    }

    private void carregarCupomCount() {
        // The old badge is hidden while the new count loads.
        exibirCupomCount(0);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Promocao/Count";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("estado", objSolicitacaoDestino.getEstadoSigla());

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cupomCountVolleyCallback, TAG, "CUPOM_COUNT");
    }

    private void exibirCupomCount(int count) {
        // Quantity plural text; 0 or less hides the badge.
        if (count > 0) {
            textBtnCupomCount.setVisibility(View.VISIBLE);
            textBtnCupomCount.setText(getResources().getQuantityString(R.plurals.promocao_disponiveis, count, count));
        } else {
            textBtnCupomCount.setVisibility(View.GONE);
            textBtnCupomCount.setText(null);
        }
    }

    private void exibirDataAgendamento() {
        // The date is shown as dd/MM/yyyy HH:mm, and the label hidden when there is none.
        Date dataHoraAgendamento = objSolicitacaoDestino.getDataHoraAgendamento();

        if (dataHoraAgendamento != null) {
            textDataHoraAgendamento.setVisibility(View.VISIBLE);
            textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dataHoraAgendamento, "dd/MM/yyyy HH:mm")));
        } else {
            textDataHoraAgendamento.setVisibility(View.GONE);
            textDataHoraAgendamento.setText(null);
        }
    }

    private void atualizarListaServicoItemPagamento() {
        if (adapter != null)
            adapter.atualizarPagamento(objFormaPagamento);
    }

    private void modeRotaSemDestino() {
        // Without destinations the price is asked for directly, and the camera shows only the
        // origin pin at zoom 14.
        calcularValores();

        LatLng origemLatLng = objSolicitacaoDestino.getOrigemAppLatLng().getLatLng();

        // Move a câmera para a origem e aplica o zoom
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(origemLatLng, 14f));

        markerOrigem = mMap.addMarker(new MarkerOptions().position(origemLatLng).icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));
    }

    private void VerificaValorSugerido(CalculoServicoItem objItem) {
        // The button appears only when the item allows a suggestion and the quote has
        // destinations, showing the current suggestion when above 0.
        if (objItem.isPermiteClienteSugerirValor() && objSolicitacaoDestino != null && !objSolicitacaoDestino.getLstDestino().isEmpty()) {
            if (objItem.getValorSugerido() > 0) {
                btnValorSugerido.setText(String.format(getString(R.string.maps_label_valor_sugerido), String.format(getString(R.string.valor), getString(R.string.moeda), objItem.getValorSugerido())));
            } else {
                btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
            }
            btnValorSugerido.setVisibility(View.VISIBLE);
        } else {
            btnValorSugerido.setVisibility(View.GONE);
        }
    }

    private void RenovarTokenGateway(String gatewayID) {
        // The progress dialog stays open until renovarTokenGatewayVolleyCallback closes it.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/RenovarTokenGateway";

        Map<String, String> params = new HashMap<>();
        params.put("gatewayToken", gatewayID);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, renovarTokenGatewayVolleyCallback, TAG, "GATEWAY_TOKEN_RENOVAR");
    }

    private void adicionarListenerMapa() {
        // Used only in the origin step; changeMode removes them on every mode change.
        mMap.setOnCameraIdleListener(cameraIdleListener);
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    private void removerListenerMapa() {
        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }

    @MainThread
    private void addChangeMarkerPrestador(PrestadorMarker objPrestadorMarker) {
        // At both call sites the argument is the objPrestadorMarker field itself. The marker is
        // created on first use; later the icon is checked and the marker slides to the new
        // position.
        if (this.objPrestadorMarker.getMarker() == null) {
            this.objPrestadorMarker.setMarker(createMarker(this.objPrestadorMarker));
        } else {
            setMarkerIcon(objPrestadorMarker, this.objPrestadorMarker.getMarker());
            changePositionSmoothly(this.objPrestadorMarker.getMarker(), objPrestadorMarker.getAppLatLng().getLatLng());
        }
    }

    private void changePositionSmoothly(final Marker marker, final LatLng innerLatLng) {
        // Animates 0 to 100 over mMilisecondsMoveCar ms, each frame adding its share of the full
        // offset: with a latitude offset of 0.001, a step from 40 to 45 adds 0.00005. The offsets
        // are taken at the start, so two overlapping animations add up. A negative bearing leaves
        // the rotation unchanged.
        if (marker == null)
            return;

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);

        final float[] previousStep = {0};
        final double deltaLatitude = innerLatLng.latitude - marker.getPosition().latitude;
        final double deltaLongitude = innerLatLng.longitude - marker.getPosition().longitude;

        valueAnimator.setDuration(mMilisecondsMoveCar);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float deltaStep = (float) valueAnimator.getAnimatedValue() - previousStep[0];
                previousStep[0] = (float) valueAnimator.getAnimatedValue();

                LatLng nextPosition = new LatLng(marker.getPosition().latitude + deltaStep * deltaLatitude * 1.0 / 100
                        , marker.getPosition().longitude + deltaStep * deltaLongitude * 1.0 / 100);

                float bearing = AppUtil.bearingBetweenLocations(marker.getPosition(), nextPosition);
                if (bearing >= 0) {
                    marker.setRotation(bearing);
                }
                marker.setPosition(nextPosition);
            }
        });

        valueAnimator.start();
    }

    private Marker createMarker(final PrestadorMarker objPrestadorMarker) {

        // The marker is centred and flat, so its rotation follows the map; the icon is set only
        // once the pins are loaded.
        LatLng newPos = objPrestadorMarker.getAppLatLng().getLatLng();

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(newPos)
                .anchor(0.5f, 0.5f)
                .flat(true)
        );

        setMarkerIcon(objPrestadorMarker, marker);

        return marker;
    }

    private void updateMarker(PrestadorMarker objPrestadorMarker) {
        setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
        changePositionSmoothly(objPrestadorMarker.getMarker(), objPrestadorMarker.getAppLatLng().getLatLng());
    }

    private void setMarkerIcon(PrestadorMarker objPrestadorMarker, Marker marker) {
        // The marker's pin flag is set after the first try, even when this vehicle type has no
        // bitmap, so that marker keeps the default icon from then on.
        if (sparseTipoVeiculoPin != null && !objPrestadorMarker.isPinBitmap()) {
            Bitmap bitmap = sparseTipoVeiculoPin.get(objPrestadorMarker.getTipoVeiculoId());
            if (bitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            objPrestadorMarker.setPinBitmap(true);
        }
    }

    private void updateAllMarkersIcon() {
        // Run after the pins arrive so markers drawn earlier get their vehicle icons.
        if (mHashMarker != null) {
            for (PrestadorMarker p : mHashMarker.values()) {
                if (p != null && p.getMarker() != null)
                    setMarkerIcon(p, p.getMarker());
            }
        }

        if (objPrestadorMarker != null && objPrestadorMarker.getMarker() != null) {
            setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
        }
    }

    private void getNewAddressFromLocation(LatLng latLng) {
        // The reply goes to newGpsAddressCallback, which applies it only in origin mode.
        GeocodeRequest.getGeocode(activity, TAG,
                latLng.latitude, latLng.longitude, newGpsAddressCallback, null, true, mGeocodeMapaNativo);
    }

    private void processLocation(GeoLocalizacao objGeoLocalizacao, boolean chamadaPeloComando) {
        // A position is taken only for the held request and only when it is newer than the last
        // one. A stale sample during a manual refresh starts the button cooldown. An accepted one
        // moves the marker and either forces a route refresh or goes through the throttle.
        if (objPrestadorMarker != null && objSolicitacaoCliente != null && objGeoLocalizacao.getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            if (currentGeo == null) {
                currentGeo = objGeoLocalizacao;
            } else if (objGeoLocalizacao.getTempo() > currentGeo.getTempo()) {
                currentGeo = objGeoLocalizacao;
            } else {
                if (chamadaPeloComando) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                    btnViagemRefresh.setEnabled(false);
                    btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
                    handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
                }
                return;
            }

            // Registra o horário da última localização
            mTimeLastLocation = System.currentTimeMillis();
            // mTimeLastLocation, set just above, is what localizacaoPrestador uses to space the
            // GPS polls.
            if (activity != null) {
                objPrestadorMarker.setLatLng(objGeoLocalizacao.getLatLng());
                addChangeMarkerPrestador(objPrestadorMarker);

                // Atualiza a Direção
                if (chamadaPeloComando)
                    getDirections(true);
                else
                    shouldAndCallDirections();
            }
        } else if (chamadaPeloComando) {
            progressBarViagemRefresh.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            btnViagemRefresh.setEnabled(false);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
            handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
        }
    }

    private void carregarDadosPrestador() {
        // The client id goes only when both favorites preferences are on.
        limparDadosPrestador();

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagem";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
        if (sharedPreferences.getBoolean("UTILIZA_PRESTADORES_FAVORITOS", false) && sharedPreferences.getBoolean("POSSUI_PRESTADORES_FAVORITOS", false))
            params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    private void exibirDadosPrestador() {
        // No vehicle: the panel, ETA and route are cleared and nothing else runs.
        if (objPrestadorVeiculo == null) {
            limparDadosPrestador();

            textViagemPrevisao.setText(null);

            if (mMap != null) {
                if (polyline != null) {
                    polyline.remove();
                    polyline = null;
                }
            }

            return;
        }

        imgPrestador.setImageResource(R.drawable.ic_profile);
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            Glide.with(activity)
                    .load(objPrestadorVeiculo.getFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPrestador);
        }

        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());
        textVeiculo.setText(objPrestadorVeiculo.getVeiculoDesc());
        textVeiculoPlaca.setText(objPrestadorVeiculo.getPlaca());

        // Level ids 1 to 4 get a badge and tooltip; any other id hides the badge.
        if (objPrestadorVeiculo.getTipoNivelID() == 1) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelbronze_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_bronze));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 2) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelprata_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_prata));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 3) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelouro_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_ouro));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 4) {
            imgNivelPrestador.setImageResource(R.drawable.ic_niveldiamante_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_diamante));
        } else {
            imgNivelPrestador.setImageDrawable(null);
            TooltipCompat.setTooltipText(imgNivelPrestador, null);
        }

        imgNivelPrestador.setVisibility(imgNivelPrestador.getDrawable() == null ? View.GONE : View.VISIBLE);

        // The marker starts at the vehicle's last position. The route is then framed and
        // requested, and both the GPS poll and the ETA countdown start.
        objPrestadorMarker = new PrestadorMarker(objPrestadorVeiculo.getPrestadorID(), objPrestadorVeiculo.getTipoVeiculoID(), objPrestadorVeiculo.getLatLng().latitude, objPrestadorVeiculo.getLatLng().longitude);
        addChangeMarkerPrestador(objPrestadorMarker);

        flagBounds = true;

        getDirections();

        if (mHandler == null) {
            mHandler = new Handler();
        }

        handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
        handlerPost(runnableViagemTempo, 1000 * 60, true);
    }

    private void limparDadosPrestador() {
        imgPrestador.setImageResource(R.drawable.ic_profile);
        textPrestadorNome.setText(null);
        textVeiculo.setText(null);
        textVeiculoPlaca.setText(null);
        imgNivelPrestador.setVisibility(View.GONE);
    }

    private void shouldAndCallDirections() {
        // Runs only after the refresh interval has passed. In final mode with ETA ≤ 60 s one
        // directions call or estimate is made, as the preference decides. In the middle modes the
        // flag stays on only for "MP", so "M" does one middle query per trip view.
        if (System.currentTimeMillis() >= mTimeLastDirections + mTimeRefreshDirections) {
            mTimeLastDirections = System.currentTimeMillis();

            if (mModoPrevisaoViagemFinal && mDirectionsDurationValue <= 60) {
                if (mConsultaDirectionsViagemFinal) {
                    getDirections();
                } else {
                    getDirectionsMatematicamente();
                }
            } else if (flagConsultaPrevisaoViagemMeio && (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao)) {
                flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeioPrevisao;

                if (mConsultaDirectionsViagemMeio) {
                    getDirections();
                } else {
                    getDirectionsMatematicamente();
                }
            }
        }
    }

    private void exibirTempo() {
        // A provider on another trip gets its own text; while waiting the on-the-way text comes
        // first.
        String stringTempo = AppUtil.getDurationText(getResources(), mDirectionsDurationValue);

        String texto;

        if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
            texto = getString(R.string.maps_prestador_outra_viagem) + " " +
                    getString(R.string.maps_prestador_outra_viagem_previsao, stringTempo);
        } else {
            texto = (objSolicitacaoCliente.getObjSolicitacao().isAguardando() ? getString(R.string.maps_prestador_a_caminho) + " " : "") +
                    getString(R.string.maps_viagem_text_previsao, stringTempo);
        }

        textViagemPrevisao.setText(texto);
    }

    private void atualizarTempo() {
        // Takes 60 s off only while above 60, so 150 goes to 90, then 30, and stays at 30.
        if (mDirectionsDurationValue > 60) {
            mDirectionsDurationValue -= 60;
            exibirTempo();
        }
    }

    private void calcularTempoMatematicamente(final List<LatLng> latLngList) {
        // Uses 180 seconds per km over the path length: 4.2 km gives 756 s. In middle mode the
        // next refresh is half the ETA in minutes, at least 1: 756 / 60 × 0.5 = 6.3 minutes, or
        // 378000 ms.
        final double velocidade = 180; // 180 segundos por km
        final double distancia = (SphericalUtil.computeLength(latLngList) / 1000);
        final double tempo = ((distancia * velocidade)); // Resultara em segundos

        mDirectionsDurationValue = (int) tempo;

        double timeRefreshDirections = 1;
        if (flagConsultaPrevisaoViagemMeio) {
            timeRefreshDirections = (tempo / 60) * .5;
            if (timeRefreshDirections < 1) {
                timeRefreshDirections = 1;
            }
        }

        mTimeRefreshDirections = (long) (60 * 1000 * timeRefreshDirections);

        exibirTempo();
    }

    // Serve para RECUPERAR O TEMPO SEM USAR WEBSERVICES DO GOOGLE
    private void getDirectionsMatematicamente() {
        // Uses the same point sequences as getDirections, timed with the straight-line estimate
        // instead of a directions call.
        mTimeLastDirections = System.currentTimeMillis();

        List<LatLng> listLatLng = new ArrayList<>();

        if (objSolicitacaoCliente.isPrestadorOutraViagem()) { // Prestador estah em outro servico
            listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getOutraViagemAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) { // Prestador a caminho
            listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) { // Inicio da viagem
            // A ride without destinations has no ETA, so the line is cleared.
            if (objSolicitacaoCliente.getLstDestino().isEmpty()) { // Sem destinos
                textViagemPrevisao.setText(null);
            } else { // Percorrendo destinos

                listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
                listLatLng.addAll(AppLatLng.toLatLnglist(objSolicitacaoCliente.getListAppLatLngDestino(false)));

                calcularTempoMatematicamente(listLatLng);
            }
        }
    }

    private void contadorAtualizarRota() {
        // The id goes in the query string and the reply is ignored.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/ContadorAtualizarRota";
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, TAG, "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA");
    }

    private void localizacaoPrestador() {
        localizacaoPrestador(false);
    }

    private void localizacaoPrestador(boolean atualizarRota) {

        if (objSolicitacaoCliente != null) {

            if (atualizarRota) {

                btnViagemRefresh.setVisibility(View.GONE);
                progressBarViagemRefresh.setVisibility(View.VISIBLE);

            } else {

                long tempoDiff = mTimeLastLocation + (mSecondsRefreshPrestador * 1000) - System.currentTimeMillis();
                if (tempoDiff > 0) {
                    handlerPost(runnablePrestadorGps, (tempoDiff + 500), true);

                    return;
                }
            }

            String url = AppConfig.Defaults.getServerUrlWebservices() + "GeoLocalizacao/LocalizacaoPrestador";

            Map<String, String> params = new HashMap<>();
            params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));

            Map<String, Object> mapObjects = new HashMap<>();
            mapObjects.put(PARAM_ATUALIZAR_ROTA, atualizarRota);

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorGpsVolleyCallback, mapObjects, TAG, "PRESTADOR_GPS");
        }
    }

    private void handlerPost(Runnable runnable, long tempoDiff, boolean delayed) {
        // Removing first means a runnable is never queued twice; delayed picks postDelayed over an
        // immediate post. mHandler is null after onDestroy.
        mHandler.removeCallbacks(runnable);
        if (delayed) {
            mHandler.postDelayed(runnable, tempoDiff);
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void onStart() {
        // Binds on every start; onStop unbinds.
        super.onStart();

        Intent gpsIntent = new Intent(activity, GpsServiceBind.class);
        activity.bindService(gpsIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // The listener is removed only when the service is connected.
        super.onStop();

        if (mBound) {
            if (mService != null) {
                mService.removeListener(gpsServiceBindListener);
            }

            mBound = false;
        }
        // onStart binds on every start, so the binding is released even before its connection
        // arrives.
        activity.unbindService(mConnection);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read by the provider pollers, which skip network calls while paused.
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Desregistrar BroadcastReceiver: onCreateView registers them, so a view rebuilt in place
        // holds each one once
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mStatusReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mVerificarAvaliacaoReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mLocationReceiver);
    }

    @Override
    public void onDestroy() {
        // The map is cleared and every runnable removed before mHandler is set to null, and the
        // wait countdown is cancelled.
        super.onDestroy();

        if (mMap != null) {
            mMap.clear();
            mMap.setMapStyle(null);
        }

        // Remover handlers
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableBtnViagemRefresh);
            mHandler.removeCallbacks(runnablePrestadores);
            mHandler.removeCallbacks(runnableViagemTempo);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePrestador);
            mHandler = null;
        }

        cancelCountDownTimer();
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels this fragment's requests by their tags; the list also has directions and geocode
        // tags not sent directly from this class. An open balloon is closed.
        VolleyController.getInstance(activity).cancelRequest(TAG, "AVALIACAO_PENDENTE", "CUPOM_COUNT", "ENDERECO_LISTAR", "FORMA_PAGAMENTO_ULTIMA",
                                                            "PRESTADOR_ATIVOS", "PRESTADOR_CONSULTAR", "PRESTADOR_GPS", "SERVICO_ITEM_LISTAR",
                                                            "SOLICITACAO_ACOMPANHAR", "SOLICITACAO_CRIAR", "SOLICITACAO_STATUS", "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA",
                                                            "TIPO_VEICULO_LISTAR", "DIRECTIONS_API", "GEOCODE_API", "GATEWAY_TOKEN_RENOVAR");

        if (balloon != null) {
            balloon.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the map is ready are held for onMapReady.
        super.onActivityResult(requestCode, resultCode, data);

        if (mMap != null) {
            onActivityResult_Aux(requestCode, resultCode, data);
        } else { // Guarda o resultado ate o mapa estar pronto
            onActivityResult_requestCode = requestCode;
            onActivityResult_resultCode = resultCode;
            onActivityResult_data = data;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selected service index is saved for the pre-draw restore. Views and map objects are
        // not saved; changeMode rebuilds them.
        selectedIndexRestore = (adapter == null) ? -1 : adapter.getSelectedIndex();

        outState.putInt(STATE_MODE, mMode);
        outState.putSerializable(STATE_SOLICITACAO_CLIENTE, objSolicitacaoCliente);
        outState.putSerializable(STATE_PRESTADOR_VEICULO, objPrestadorVeiculo);
        outState.putParcelable(STATE_SOLICITACAO_DESTINO, objSolicitacaoDestino);
        outState.putSerializable(STATE_FORMA_PAGAMENTO, objFormaPagamento);
        outState.putInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, selectedIndexRestore);

        super.onSaveInstanceState(outState);
    }
}
