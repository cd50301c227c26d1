/*
 * Drives DestinoActivity through its paths: a new trip from a GPS point, choosing on a dragged
 * map, leaving without a destination, the scheduling and ClienteTerceiro screens, and editing a
 * trip under way. Tests set a fix with gps and build the activity through Robolectric. They type
 * into fields, wait for the address list to fill, click rows and read the Geocodes returned under
 * Geocode.EXTRA_KEY and EXTRA_DESTINOS. Searches and geocoding complete asynchronously, so each
 * check is preceded by an await on the view or state it reads. The server's recorded requests and
 * stored places show which calls were made.
 */
package br.com.wellaren.lib_devmobility.ui;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static br.com.wellaren.lib_devmobility.TestUtil.clicar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.ServerTest;
import br.com.wellaren.lib_devmobility.adapter.EnderecoAdapter;
import br.com.wellaren.lib_devmobility.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.location.Geocode;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DestinoActivityTest extends ServerTest {

    /** Opened as the map screen opens it, with the GPS point near Avenida Paulista. */
    private DestinoActivity abrirComGps() {
        // The fix is set before the build so that the origin field is filled from it.
        gps(-23.5615, -46.6560);
        DestinoActivity activity = Robolectric.buildActivity(DestinoActivity.class, new Intent(context, DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, -23.5615).putExtra(DestinoActivity.EXTRA_LONGITUDE, -46.6560)).setup().get();
        EditText origem = activity.findViewById(R.id.destino_text_origem);
        // The origin is filled asynchronously from the GPS point, so the helper waits until its
        // reverse-geocoded address appears.
        await(() -> origem.getText().toString().startsWith("Avenida Paulista, 1578"));
        return activity;
    }

    /** Clears the field, types the text, and picks the first place found. */
    private static void buscarEEscolher(Activity activity, int campo, String texto) {
        ((EditText) activity.findViewById(campo)).setText("");
        ((EditText) activity.findViewById(campo)).setText(texto);
        RecyclerView lista = activity.findViewById(R.id.endereco_recyclerView);
        // The class is compared exactly because the same list also shows EnderecoHistoricoAdapter;
        // the search adapter means results for the typed text have arrived.
        await(() -> lista.getAdapter() != null && lista.getAdapter().getClass() == EnderecoAdapter.class);
        clicar(lista, 0);
        // The list's adapter is cleared once a place is chosen, so this waits until the choice has
        // been applied.
        await(() -> lista.getAdapter() == null);
    }

    @SuppressWarnings("unchecked")
    private static List<Geocode> destinos(Intent data) {
        // The extra is read back as a serialized list, hence the unchecked cast.
        return (List<Geocode>) data.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
    }

    @Test
    public void choosesOriginAndTwoDestinationsForANewTrip() throws Exception {
        DestinoActivity activity = abrirComGps();
        buscarEEscolher(activity, R.id.destino_text_destino1, "rua aug");
        assertEquals("Rua Augusta, 1500", ((EditText) activity.findViewById(R.id.destino_text_destino1)).getText().toString());

        // Adding a destination with no text typed shows the history list, whose first entry fills
        // the second field.
        activity.findViewById(R.id.destino_btn_adicionar).performClick();
        RecyclerView lista = activity.findViewById(R.id.endereco_recyclerView);
        await(() -> lista.getAdapter() instanceof EnderecoHistoricoAdapter);
        clicar(lista, 0);
        // The first 28 characters are exactly "Avenida Washington Luís, s/n", so the rest of the
        // description is left unchecked.
        assertEquals("Avenida Washington Luís, s/n", ((EditText) activity.findViewById(R.id.destino_text_destino2)).getText().toString().substring(0, 28));

        activity.findViewById(R.id.destino_btn_pronto).performClick();
        await(activity::isFinishing);

        Intent data = shadowOf(activity).getResultIntent();
        Geocode origem = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);
        assertEquals("São Paulo", origem.getCity());
        // The origin's latitude is the geocoded -23.561414, not the GPS -23.5615.
        assertEquals(-23.561414, origem.getLatitude(), 0);
        List<Geocode> destinos = destinos(data);
        assertEquals(2, destinos.size());
        assertEquals("Rua Augusta, 1500 - Consolação, São Paulo - SP", destinos.get(0).getAddressDescription());
        // The ids the stand-in gave: the new origin, Augusta stored before, Washington Luís from the history
        assertEquals(server.placesDevBase.size(), origem.getPlacesDevBaseID());
        // Ids are one-based positions in server.placesDevBase, hence the minus one when indexing;
        // the origin's id equal to the list size makes it the last row added.
        assertEquals("sp-augusta-1500", server.placesDevBase.get((int) destinos.get(0).getPlacesDevBaseID() - 1).getString("PlaceID"));
        assertEquals("sp-washington-luis", server.placesDevBase.get((int) destinos.get(1).getPlacesDevBaseID() - 1).getString("PlaceID"));
        // Exactly one existing place is incremented and one new place inserted while the trip is
        // chosen.
        assertEquals(1, count("POST PlacesDevBase/Incrementa"));
        assertEquals(1, count("POST PlacesDevBase/Insere"));
    }

    @Test
    public void dragsTheMapAndTakesTheAddressAtItsCentre() {
        DestinoActivity activity = abrirComGps();
        activity.findViewById(R.id.destino_view_abrir_mapa).performClick();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Waits until the map is available and its camera is at zoom 14 before reading the centre
        // address.
        await(() -> map[0] != null && map[0].getCameraPosition().zoom == 14f);
        TextView endereco = activity.findViewById(R.id.destino_text_mapa_endereco);
        await(() -> endereco.getText().toString().startsWith("Avenida Paulista"));

        // About 450 m north-west, onto Rua Augusta
        View view = fragment.getView();
        long t = SystemClock.uptimeMillis();
        // Dragging from (100,100) to (152,152) pans the map. While the finger is down the address
        // is blank, and after release it shows the new centre's address.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 152, 152, 0));
        assertEquals("", endereco.getText().toString());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 152, 152, 0));
        await(() -> endereco.getText().toString().startsWith("Rua Augusta, 1500"));

        // Confirming the map choice returns to the search layout with the map's address in the
        // first destination and the done button shown.
        activity.findViewById(R.id.destino_btn_mapa).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.destino_layout_pesquisa).getVisibility());
        assertTrue(((EditText) activity.findViewById(R.id.destino_text_destino1)).getText().toString().startsWith("Rua Augusta, 1500"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.destino_btn_pronto).getVisibility());
    }

    @Test
    public void mapOpenedBeforeItIsReadyTakesTheAddressAtItsCentreOnceReady() {
        gps(-23.5615, -46.6560);
        // The map is opened after create but before start and resume, so it isn't ready yet; the
        // centre address must still appear once the lifecycle completes.
        ActivityController<DestinoActivity> controller = Robolectric.buildActivity(DestinoActivity.class, new Intent(context, DestinoActivity.class)).create();
        DestinoActivity activity = controller.get();
        activity.findViewById(R.id.destino_view_abrir_mapa).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.destino_layout_mapa).getVisibility());
        controller.start().resume().visible();
        TextView endereco = activity.findViewById(R.id.destino_text_mapa_endereco);
        await(() -> endereco.getText().toString().startsWith("Avenida Paulista"));
    }

    @Test
    public void stopBeforeTheGpsServiceConnectsStillUnbindsIt() {
        gps(-23.5615, -46.6560);
        // Stopping right after start, before the GPS service has connected, must leave no bound
        // service connection.
        Robolectric.buildActivity(DestinoActivity.class, new Intent(context, DestinoActivity.class)).create().start().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutGpsTheOriginMustBePickedBeforeLeavingWithNoDestination() {
        // No gps call here, so the origin stays empty.
        DestinoActivity activity = Robolectric.buildActivity(DestinoActivity.class, new Intent(context, DestinoActivity.class)).setup().get();
        activity.findViewById(R.id.destino_text_destino1).requestFocus();
        View semDestino = activity.findViewById(R.id.destino_view_sem_destino);
        // The no-destination option is visible while a destination field has focus.
        assertEquals(View.VISIBLE, semDestino.getVisibility());
        semDestino.performClick();
        assertEquals(activity.getString(R.string.msg_destino_origem_vazio), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.destino_text_origem).requestFocus();
        ((EditText) activity.findViewById(R.id.destino_text_origem)).setText("praça da");
        semDestino.performClick();
        // Typed origin text that isn't picked from the list gives a different message than an
        // empty origin.
        assertEquals(activity.getString(R.string.msg_destino_origem_vazio_informe), ShadowToast.getTextOfLatestToast());

        buscarEEscolher(activity, R.id.destino_text_origem, "praça da sé");
        semDestino.performClick();
        await(activity::isFinishing);
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("Praça da Sé, 1 - Sé, São Paulo - SP", ((Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY)).getAddressDescription());
        // Leaving without a destination returns the chosen origin and an empty destination list.
        assertTrue(destinos(data).isEmpty());
    }

    @Test
    public void dateAndPassengerChosenOnTheirScreensAreCarriedIntoTheResult() {
        // Both preferences are written before the activity is built, so its date and passenger
        // fields can be used.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit()
                .putBoolean("AGENDAMENTO_TELA_INICIAL", true).putBoolean("VIAGEM_TERCEIRO_TELA_INICIAL", true).commit();
        DestinoActivity activity = abrirComGps();

        activity.findViewById(R.id.destino_text_data_agendamento).performClick();
        // The request intent is fed to a real DataAgendamentoActivity, and its result is handed
        // back with receiveResult, as on return from a started activity.
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        DataAgendamentoActivity data = Robolectric.buildActivity(DataAgendamentoActivity.class, pedido).setup().get();
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) data.findViewById(R.id.data_agendamento_date)).updateDate(amanha.get(Calendar.YEAR), amanha.get(Calendar.MONTH), amanha.get(Calendar.DAY_OF_MONTH));
        data.findViewById(R.id.data_agendamento_btn).performClick();
        Date escolhida = (Date) shadowOf(data).getResultIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, shadowOf(data).getResultIntent());

        activity.findViewById(R.id.destino_text_passageiro).performClick();
        // Choosing another passenger starts ClienteTerceiroActivity, whose result is returned in
        // the same way.
        activity.findViewById(R.id.destino_text_selecionar_outro).performClick();
        pedido = shadowOf(activity).getNextStartedActivity();
        ClienteTerceiroActivity terceiro = Robolectric.buildActivity(ClienteTerceiroActivity.class, pedido).setup().get();
        ((EditText) terceiro.findViewById(R.id.cliente_terceiro_edit_nome)).setText("Maria");
        ((EditText) terceiro.findViewById(R.id.cliente_terceiro_edit_celular)).setText("11999990000");
        terceiro.findViewById(R.id.cliente_terceiro_btn).performClick();
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, shadowOf(terceiro).getResultIntent());
        assertEquals("Viagem para Maria", ((TextView) activity.findViewById(R.id.destino_text_passageiro)).getText().toString());

        activity.findViewById(R.id.destino_text_destino1).requestFocus();
        activity.findViewById(R.id.destino_view_sem_destino).performClick();
        await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // The date and passenger chosen on their own screens both travel in the result along with
        // the origin.
        assertEquals(escolhida, result.getSerializableExtra("EXTRA_DATA_AGENDAMENTO"));
        assertEquals(amanha.get(Calendar.DAY_OF_YEAR), dia(escolhida));
        ClienteTerceiro cliente = (ClienteTerceiro) result.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        assertEquals("Maria", cliente.getNome());
        assertEquals("11999990000", cliente.getCelular());
    }

    /**
     * Only the day of year is compared, so the time of day held in the chosen Date does not
     * matter.
     */
    private static int dia(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** A trip under way with three destinations, the first reached, as the trip screen hands it in. */
    private SolicitacaoCliente viagemComTresDestinos() throws Exception {
        // The trip is created with three destinations, then accepted, started and the first
        // destination reached, and is then fetched back as a SolicitacaoCliente.
        long id = novaViagem("lstDestino", "[{\"DestinoEndereco\": \"Avenida Paulista, 1578\"}, "
                + "{\"DestinoEndereco\": \"Rua Oscar Freire, 900\"}, {\"DestinoEndereco\": \"Avenida Ibirapuera, 3103\"}]");
        server.prestadorAcao(id, 1, "aceitar");
        server.prestadorAcao(id, 1, "iniciar");
        server.prestadorAcao(id, 1, "chegarDestino");
        return viagem(id);
    }

    private DestinoActivity abrirAlteracao(SolicitacaoCliente solicitacaoCliente) {
        return Robolectric.buildActivity(DestinoActivity.class, new Intent(context, DestinoActivity.class)
                .putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente)).setup().get();
    }

    @Test
    public void changesTheDestinationsOfATripUnderWay() throws Exception {
        SolicitacaoCliente solicitacaoCliente = viagemComTresDestinos();
        long id = solicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        DestinoActivity activity = abrirAlteracao(solicitacaoCliente);
        // The origin and the first destination, which has already been reached, are locked while
        // editing.
        assertFalse(activity.findViewById(R.id.destino_text_destino1).isEnabled());
        assertFalse(activity.findViewById(R.id.destino_text_origem).isEnabled());

        // Removing the third destination and replacing the second through a search leaves two
        // destinations.
        activity.findViewById(R.id.destino_img_excluir3).performClick();
        activity.findViewById(R.id.destino_text_destino2).requestFocus();
        buscarEEscolher(activity, R.id.destino_text_destino2, "praça da sé");
        activity.findViewById(R.id.destino_btn_pronto).performClick();
        // The change is applied only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject viagem = server.solicitacoes.get(id);
        JSONArray destinos = viagem.getJSONArray("lstDestino");
        assertEquals(2, destinos.length());
        assertEquals("Avenida Paulista, 1578", destinos.getJSONObject(0).getString("DestinoEndereco"));
        // The reached destination keeps its Chegou flag through the edit.
        assertTrue(destinos.getJSONObject(0).getBoolean("Chegou"));
        assertEquals("Praça da Sé, 1 - Sé, São Paulo - SP", destinos.getJSONObject(1).getString("DestinoEndereco"));
        // The new second destination takes the DestinoID that getDestinoIDSemRetorno(2) gives for
        // the trip.
        assertEquals(solicitacaoCliente.getDestinoIDSemRetorno(2), destinos.getJSONObject(1).getLong("DestinoID"));
        assertEquals(1, viagem.getJSONObject("objSolicitacao").getInt("TrajetoAlterado"));
    }

    @Test
    public void closesWhenTheTripBeingChangedIsClosed() throws Exception {
        SolicitacaoCliente solicitacaoCliente = viagemComTresDestinos();
        DestinoActivity activity = abrirAlteracao(solicitacaoCliente);
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
        // A close broadcast for a different trip id is ignored, and the one carrying the edited
        // trip's id finishes the screen.
        broadcast.sendBroadcast(new Intent("ACTION_SOLICITACAO_CLOSE").putExtra("EXTRA_SOLICITACAO_ID", 999L));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        broadcast.sendBroadcast(new Intent("ACTION_SOLICITACAO_CLOSE")
                .putExtra("EXTRA_SOLICITACAO_ID", solicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
