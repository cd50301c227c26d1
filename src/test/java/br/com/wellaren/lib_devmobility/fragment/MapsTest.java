/*
 * Base class for the map-screen tests. abrirApp writes short refresh intervals to preferences,
 * sets the GPS fix and starts NavigationActivity through its full lifecycle, keeping the
 * controller and the activity. The helpers walk the screen's steps in order (awaitBusca,
 * escolherDoHistorico, cotar, irParaEmbarque), each waiting on the state the previous one left.
 * proximaTela checks which screen was started next, and fecharApp destroys the activity after
 * every test.
 */
package br.com.wellaren.lib_devmobility.fragment;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static br.com.wellaren.lib_devmobility.TestUtil.clicar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.ServerTest;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the app as a device would: the GPS near Avenida Paulista, client 7 signed in, short
 * refresh intervals.
 */
public abstract class MapsTest extends ServerTest {

    /**
     * Set by abrirApp. A test that reopens the app replaces both fields, and one that recreates
     * the activity replaces only activity.
     */
    protected ActivityController<NavigationActivity> controller;
    protected NavigationActivity activity;

    protected NavigationActivity abrirApp() {
        return abrirApp(-23.5615, -46.6560);
    }

    protected NavigationActivity abrirApp(double lat, double lon) {
        // All three intervals are committed before the activity starts, so the screen reads them
        // as it opens.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putInt("TS_GPS_DISPONIVEL_CLIENTE", 1)
                .putInt("TS_GPS", 1).putInt("TS_GPS_EM_VIAGEM", 1).commit();
        gps(lat, lon);
        // setup() takes the activity through create, start, resume and visible, so the views exist
        // on return. Server answers still arrive later and need await.
        controller = Robolectric.buildActivity(NavigationActivity.class, new Intent(context, NavigationActivity.class)).setup();
        activity = controller.get();
        return activity;
    }

    /** Closed, so no receiver of an earlier test hears the next test's broadcasts. */
    @After
    public void fecharApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String texto(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void awaitVisivel(int id) {
        await(() -> view(id).getVisibility() == View.VISIBLE);
    }

    protected GoogleMap mapa() {
        // getMapAsync hands the map to a callback, possibly later on the looper. A one-element
        // array captures it, and await runs the looper until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        await(() -> map[0] != null);
        return map[0];
    }

    /** The search step, ready for a destination. */
    protected void awaitBusca() {
        // Ready means the search card is visible, the search field is enabled and it shows its
        // default prompt, so a leftover destination doesn't count.
        await(() -> view(R.id.maps_card_busca).getVisibility() == View.VISIBLE && view(R.id.maps_text_busca).isEnabled() && texto(R.id.maps_text_busca).equals(activity.getString(R.string.maps_text_buscar)));
    }

    /** From the search step, taps the history's latest destination, Avenida Washington Luís. */
    protected void escolherDoHistorico() {
        awaitBusca();
        clicar((RecyclerView) view(R.id.maps_recyclerView_endereco_historico), 0);
    }

    /** Quotes the history's latest destination and waits for the priced options, the first one selected. */
    protected ServicoItemAdapter cotar() {
        escolherDoHistorico();
        RecyclerView servicos = (RecyclerView) view(R.id.maps_recyclerView);
        // An adapter alone isn't enough; the wait lasts until it also has a selected item.
        await(() -> servicos.getAdapter() != null && ((ServicoItemAdapter) servicos.getAdapter()).getSelectedItem() != null);
        return (ServicoItemAdapter) servicos.getAdapter();
    }

    /** From the quote, with its payment method loaded, on to the pickup step. */
    protected void irParaEmbarque() {
        // The next button is tapped only after the payment button leaves its placeholder label,
        // that is, once a method has loaded.
        await(() -> !texto(R.id.maps_btn_forma_pagamento).equals(activity.getString(R.string.maps_btn_forma_pagamento)));
        view(R.id.maps_btn_tipo_servico_proximo).performClick();
        awaitVisivel(R.id.maps_view_origem);
    }

    /** The next screen the map screen opened, which must be that one. */
    protected Intent proximaTela(Class<?> tela) {
        // peek leaves the intent queued and get then removes it. Each started screen is therefore
        // checked once, and the next call sees the one after it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
