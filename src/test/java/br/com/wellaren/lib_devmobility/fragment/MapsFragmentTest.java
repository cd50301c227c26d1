/*
 * Checks the states the map screen can open in: the search step with nearby provider markers and
 * the address history, a pending-rating alert, resuming a trip the server already holds, and the
 * retry alert after repeated start-call failures. Each test seeds the server or the preferences
 * before calling abrirApp, because the screen reads that state while it starts.
 */
package br.com.wellaren.lib_devmobility.fragment;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.ui.AvaliacaoActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitandoActivity;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsFragmentTest extends MapsTest {

    @Test
    public void opensOnTheSearchStepWithNearbyDriversAndTheAddressHistory() {
        abrirApp();
        awaitBusca();
        GoogleMap mapa = mapa();
        // Providers 1, 2 (cars) and 3 (motorbike) are near; 4 is in Campinas
        await(() -> mapa.markers.size() == 3 && mapa.markers.stream().allMatch(m -> m.getIcon() != null));
        int motos = 0;
        for (Marker marker : mapa.markers) {
            // Markers are told apart by the pixel at the icon's centre. Each must be one of the
            // two colours, and exactly one may be the motorbike colour.
            int cor = marker.getIcon().bitmap.getPixel(marker.getIcon().bitmap.getWidth() / 2, marker.getIcon().bitmap.getHeight() / 2);
            motos += cor == Color.parseColor("#EF6C00") ? 1 : 0;
            assertEquals(true, cor == Color.parseColor("#EF6C00") || cor == Color.parseColor("#1565C0"));
        }
        assertEquals(1, motos);
        RecyclerView historico = (RecyclerView) view(R.id.maps_recyclerView_endereco_historico);
        await(() -> historico.getAdapter() != null);
        assertEquals(3, historico.getAdapter().getItemCount());
        // The camera is centred on the GPS fix that abrirApp sets, not on a marker.
        assertEquals(-23.5615, mapa.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void pendingRatingShowsItsAlertWhoseButtonOpensTheRating() throws Exception {
        // The flag is committed before abrirApp so the screen sees, at start, that a rating is
        // required. The trip that provider 1 then accepts and finishes is the one whose id the
        // rating screen receives.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putBoolean("EXIGE_AVALIACAO", true).commit();
        long id = novaViagem();
        server.prestadorAcao(id, 1, "aceitar");
        server.prestadorAcao(id, 1, "finalizar");
        abrirApp();
        awaitVisivel(R.id.maps_aviso_card);
        assertEquals(activity.getString(R.string.maps_label_avaliar), texto(R.id.maps_aviso_text));
        view(R.id.maps_aviso_btn).performClick();
        Intent avaliacao = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvaliacaoActivity.class.getName(), avaliacao.getComponent().getClassName());
        assertEquals(id, avaliacao.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
    }

    @Test
    public void tripOnTheServerOpensItsStep() throws Exception {
        long id = novaViagem();
        abrirApp();
        // A trip still waiting for a provider makes the screen open the searching screen instead
        // of its own step.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SolicitandoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        server.prestadorAcao(id, 1, "aceitar");
        // The first activity is closed so its receivers don't hear the reopened one's broadcasts.
        // Once the trip is accepted, the new screen shows the trip view and hides the search card.
        controller.pause().stop().destroy();
        abrirApp();
        awaitVisivel(R.id.maps_view_viagem);
        assertEquals(View.GONE, view(R.id.maps_card_busca).getVisibility());
    }

    @Test
    public void fiveFailedStartCallsShowTheRetryAlertAndRetryStartsAgain() {
        // The next five start calls fail. The count of exactly 5 shows the screen stops retrying
        // at that number and shows the alert.
        server.falhar("GET Cliente/SolicitacaoMapa", 5);
        abrirApp();
        awaitVisivel(R.id.maps_aviso_card);
        assertEquals(activity.getString(R.string.msg_maps_config_erro_default), texto(R.id.maps_aviso_text));
        assertEquals(5, count("GET Cliente/SolicitacaoMapa"));

        view(R.id.maps_aviso_btn).performClick();
        awaitBusca();
        // The retry button sends a sixth start call, which succeeds, so the alert hides and the
        // search step is ready.
        assertEquals(6, count("GET Cliente/SolicitacaoMapa"));
        assertEquals(View.GONE, view(R.id.maps_aviso_card).getVisibility());
    }
}
