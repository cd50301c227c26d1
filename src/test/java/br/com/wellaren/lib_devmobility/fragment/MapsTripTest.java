/*
 * Follows an accepted trip on the map screen: driver and vehicle details, the driver marker and
 * arrival estimate, refreshes, cancellation by the driver or an administrator, the waiting timer
 * and the end summary. viagemAceita sets the trip up on the server before abrirApp, so the screen
 * opens straight into the trip view. The last two tests cover back navigation and recreation
 * across the quote steps instead.
 */
package br.com.wellaren.lib_devmobility.fragment;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static br.com.wellaren.lib_devmobility.TestUtil.clicar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoOkActivity;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MapsTripTest extends MapsTest {

    /** A trip of client 7 from Avenida Paulista to Avenida Washington Luís, accepted by provider 1, then at Praça da Sé. */
    private long viagemAceita() throws Exception {
        // novaViagem takes alternating field names and values, and the destinations are passed as
        // a JSON array string.
        long id = novaViagem("OrigemEndereco", "Avenida Paulista, 1578", "OrigemLat", "-23.561414", "OrigemLon", "-46.655881",
                "lstDestino", "[{\"DestinoEndereco\": \"Avenida Washington Luís, s/n\", \"Lat\": -23.6261, \"Lon\": -46.6564}]");
        // The provider is placed before accepting so its first position is known and
        // prestadorNoMapa can find its marker.
        server.moverPrestador(1, -23.5505, -46.6333);
        server.prestadorAcao(id, 1, "aceitar");
        return id;
    }

    private boolean prestadorNoMapa(double lat, double lon) {
        // A marker matches when both coordinates are within 1e-6 degrees of the expected point,
        // about a tenth of a metre of latitude.
        return mapa().markers.stream().anyMatch(m -> Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6);
    }

    @Test
    public void followsTheDriverToThePickupAndTheTripToItsSummary() throws Exception {
        long id = viagemAceita();
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        await(() -> texto(R.id.maps_text_viagem_prestador).equals("Carlos Souza"));
        assertEquals("Fiat Argo Branco", texto(R.id.maps_text_viagem_veiculo));
        assertEquals("ABC1D23", texto(R.id.maps_text_viagem_veiculo_placa));
        await(() -> texto(R.id.maps_text_viagem_previsao).equals("Motorista a caminho. Previsão: 5 min"));
        await(() -> prestadorNoMapa(-23.5505, -46.6333));

        // The driver comes near; a refresh moves the car and the estimate, then cools down
        server.moverPrestador(1, -23.5600, -46.6580);
        view(R.id.maps_btn_viagem_refresh).performClick();
        await(() -> prestadorNoMapa(-23.5600, -46.6580));
        await(() -> texto(R.id.maps_text_viagem_previsao).equals("Motorista a caminho. Previsão: 1 min"));
        await(() -> !view(R.id.maps_btn_viagem_refresh).isEnabled());
        assertEquals(1, server.solicitacoes.get(id).getJSONObject("objSolicitacao").getInt("ContadorAtualizarRota"));

        // Starting and then finishing the trip opens the summary screen and returns the map to the
        // search step.
        server.prestadorAcao(id, 1, "iniciar");
        server.prestadorAcao(id, 1, "finalizar");
        proximaTela(SolicitacaoOkActivity.class);
        awaitBusca();
    }

    @Test
    public void cancellationByTheDriverIsToldAndTheSearchStepReturns() throws Exception {
        long id = viagemAceita();
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        // The cancellation comes through the server state the screen polls, with no broadcast
        // involved.
        server.prestadorAcao(id, 1, "cancelar");
        awaitBusca();
        assertEquals(activity.getString(R.string.msg_maps_viagem_cancelada_prestador), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, view(R.id.maps_view_viagem).getVisibility());
    }

    @Test
    public void pushedCancellationByTheAdministratorIsToldToo() throws Exception {
        viagemAceita();
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        // Here the broadcast alone, with status id 9, drives the cancellation, while the server
        // still holds the accepted trip.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO").putExtra("EXTRA_STATUS_SOLICITACAO_ID", 9L));
        awaitBusca();
        assertEquals(activity.getString(R.string.msg_maps_viagem_cancelada_adm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void viewRebuiltInPlaceHearsEachPushOnce() throws Exception {
        viagemAceita();
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        Fragment maps = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and re-attaching rebuilds the fragment's view in the same activity. If
        // receivers from the old view stayed registered, one push would show two dialogs; the
        // count of exactly one more rules that out.
        activity.getSupportFragmentManager().beginTransaction().detach(maps).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(maps).commitNow();
        awaitVisivel(R.id.maps_view_viagem);
        int dialogos = ShadowDialog.getShownDialogs().size();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO").putExtra("EXTRA_STATUS_SOLICITACAO_ID", 9L));
        awaitBusca();
        assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pauseShowsTheWaitingTimer() throws Exception {
        long id = viagemAceita();
        server.prestadorAcao(id, 1, "iniciar");
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        assertEquals(View.GONE, view(R.id.maps_layout_espera_timer).getVisibility());
        // The driver's pause reveals the timer, which was GONE before.
        server.prestadorAcao(id, 1, "pausar");
        awaitVisivel(R.id.maps_layout_espera_timer);
        assertEquals(activity.getString(R.string.msg_maps_pausado_espera_antes), texto(R.id.maps_text_msg_espera_timer));
        // The timer's maximum is 300, and once the looper has run a little the text starts with
        // "04:", so it counts down from that maximum.
        assertEquals(300, ((ProgressBar) view(R.id.maps_progress_espera_timer)).getMax());
        await(() -> texto(R.id.maps_text_espera_timer).startsWith("04:"));
    }

    @Test
    public void backStepsFromPickupToQuoteToSearch() {
        abrirApp();
        cotar();
        irParaEmbarque();
        // Each back press steps back one stage, from pickup to quote and then to search, and the
        // activity is never left finishing.
        activity.onBackPressed();
        awaitVisivel(R.id.maps_view_tipo_servico);
        assertEquals(View.GONE, view(R.id.maps_view_origem).getVisibility());
        activity.onBackPressed();
        awaitBusca();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quoteAndItsSelectionSurviveRecreation() {
        abrirApp();
        cotar();
        // The second service is chosen so that recreation has to keep a selection that isn't the
        // default first one.
        clicar((RecyclerView) view(R.id.maps_recyclerView), 1);
        await(() -> texto(R.id.maps_text_tipo_servico).equals("Moto"));

        activity = controller.recreate().get();
        RecyclerView servicos = (RecyclerView) view(R.id.maps_recyclerView);
        await(() -> servicos.getAdapter() != null && ((ServicoItemAdapter) servicos.getAdapter()).getSelectedItem() != null);
        assertEquals("Moto", ((ServicoItemAdapter) servicos.getAdapter()).getSelectedItem().getServicoNome());
        assertEquals("Moto", texto(R.id.maps_text_tipo_servico));
        // Still one price call, so the recreated screen restores the quote without asking again;
        // the route polyline is then drawn again too.
        assertEquals(1, count("POST ServicoItem/CalcularValores"));
        GoogleMap mapa = mapa();
        await(() -> !mapa.polylines.isEmpty());
    }
}
