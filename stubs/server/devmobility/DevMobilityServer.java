/*
 * Stand-in for the DevMobility web services, which can't be had here (see README, "Stand-ins"):
 * an HTTP server on this machine's loopback, its state in memory, seeded from the data files
 * beside it. Every answer is computed from the request and that data. Tests start it on a free
 * port in their own JVM.
 */
package devmobility;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevMobilityServer {

    interface Handler {
        Object handle(Map<String, String> params) throws Exception;
    }

    /** Answered as {"Message": ..., "Objeto": ...} with its HTTP status. */
    static class Erro extends RuntimeException {
        final int status;
        final JSONObject objeto;

        Erro(int status, String message, JSONObject objeto) {
            super(message);
            this.status = status;
            this.objeto = objeto;
        }
    }

    static final double RAIO_PROXIMOS_KM = 5;
    /** Routes run at this speed, in seconds per km (30 km/h). */
    static final double SEGUNDOS_POR_KM = 120;

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    /** "METHOD path" of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Integer> falhas = new HashMap<>();

    final JSONArray enderecos;
    final JSONArray prestadores;
    public final JSONArray formasPagamento;
    public final JSONArray promocoes;
    public final JSONArray servicos;
    /** Per client, the payment method of their last request. */
    final Map<Long, JSONObject> ultimaFormaPagamento = new HashMap<>();
    private long ultimaSimulacaoID, ultimoDirectionsID;
    /** Cards checked through the gateway, and the one whose check is pending, per client. */
    final Set<Long> cartoesVerificados = new HashSet<>();
    final Map<Long, Long> cartaoPendente = new HashMap<>();

    /** Requests by SolicitacaoID, each in the shape of the app's SolicitacaoCliente. */
    public final Map<Long, JSONObject> solicitacoes = new HashMap<>();
    private long ultimoID, ultimoDestinoID;
    /** Per client, the providers marked as favourite or blacklisted in ratings. */
    public final Map<Long, Set<Long>> favoritos = new HashMap<>();
    public final Map<Long, Set<Long>> blacklist = new HashMap<>();
    /** Places stored by PlacesDevBase/Insere, and the places of each client's trips ("O" origin, "D" destination). */
    public final List<JSONObject> placesDevBase = new ArrayList<>();
    final List<JSONObject> historico = new ArrayList<>();
    /** Tips sent, each unpaid until a test pays it. */
    public final List<JSONObject> gorjetas = new ArrayList<>();

    /** Port 0 takes a free one. */
    public DevMobilityServer(int port) throws Exception {
        enderecos = new JSONArray(read("enderecos.json"));
        prestadores = new JSONArray(read("prestadores.json"));
        formasPagamento = new JSONArray(read("formas_pagamento.json"));
        promocoes = new JSONArray(read("promocoes.json"));
        servicos = new JSONArray(read("servicos.json"));
        JSONArray seed = new JSONArray(read("historico.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject h = seed.getJSONObject(i);
            JSONObject e = enderecoPorPlaceID(h.getString("PlaceID"));
            h.put("PlacesDevBaseID", inserirPlace(new JSONObject().put("Endereco", textoCompleto(e))
                    .put("PlaceID", e.getString("PlaceID")).put("MapsApiID", 1).put("CEP", e.getString("CEP"))
                    .put("Lat", String.valueOf(e.getDouble("Lat"))).put("Lon", String.valueOf(e.getDouble("Lon")))
                    .put("CidadeNome", e.getString("Cidade")).put("EstadoNome", e.getString("Estado"))));
            historico.add(h);
        }
        routes.put("POST ConfigMapsApi/Geocode", this::geocode);
        routes.put("GET ConfigMapsApi/Places", this::places);
        routes.put("GET Solicitacao/EndHistoricoPlacesDevBase", p -> historico(p, "O"));
        routes.put("GET Destino/EndHistoricoPlacesDevBase", p -> historico(p, "D"));
        routes.put("POST PlacesDevBase/Insere", this::placesDevBaseInsere);
        routes.put("POST PlacesDevBase/Incrementa", this::placesDevBaseIncrementa);
        routes.put("GET Cliente/Solicitacao", this::clienteSolicitacao);
        routes.put("GET Prestador/PrestadorViagemDetalhe", this::prestadorVeiculo);
        routes.put("GET Prestador/PrestadorViagem", this::prestadorVeiculo);
        routes.put("GET GeoLocalizacao/LocalizacaoPrestador", this::localizacaoPrestador);
        routes.put("POST Solicitacao/ContadorAtualizarRota", p -> {
            JSONObject solicitacao = solicitacao(id(p, "solicitacaoID")).getJSONObject("objSolicitacao");
            return new JSONObject().put("ContadorAtualizarRota", solicitacao.put("ContadorAtualizarRota", solicitacao.optInt("ContadorAtualizarRota") + 1).getInt("ContadorAtualizarRota"));
        });
        routes.put("POST Avaliacao", this::avaliacao);
        routes.put("POST Gorjeta", this::gorjeta);
        routes.put("POST Solicitacao/AlterarTrajeto", this::alterarTrajeto);
        routes.put("GET Cliente/Solicitacoes", this::clienteSolicitacoes);
        routes.put("GET Cliente/FormasPagamento", this::formasPagamento);
        routes.put("GET Promocao", this::promocoesValidas);
        routes.put("POST Solicitacao/Cancelar", this::cancelar);
        routes.put("POST ConfigMapsApi/Directions", this::directions);
        routes.put("POST Solicitacao/CriarSolicitacao", p -> new JSONObject().put("SolicitacaoCliente", criarSolicitacao(p)));
        routes.put("POST Cartao/RenovarTokenGateway", this::renovarTokenGateway);
        routes.put("POST ServicoItem/CalcularValores", this::calcularValores);
        routes.put("GET Cliente/UltimaFormaPagamento", this::ultimaFormaPagamento);
        routes.put("GET Promocao/Count", p -> new JSONObject().put("CountPromocao", promocoes(p).size()));
        routes.put("GET Cliente/ObjAvaliacoesPendentes", this::avaliacoesPendentes);
        routes.put("GET Cliente/SolicitacaoMapa", this::solicitacaoMapa);
        routes.put("GET Prestador/PrestadoresProximos", this::prestadoresProximos);
        String tiposVeiculo = read("tipos_veiculo.json");
        routes.put("GET TipoVeiculo", p -> new JSONObject().put("TipoVeiculo", new JSONArray(tiposVeiculo)));
        routes.put("GET Pix/Status", p -> new JSONObject().put("Pix", solicitacao(id(p, "solicitacaoID")).getJSONObject("objPix")));
        routes.put("GET Chat", p -> new JSONObject().put("Chat", solicitacao(id(p, "solicitacaoID")).optJSONArray("lstChat")));
        routes.put("POST Chat", p -> chat(id(p, "SolicitacaoID"), "CP", p.get("Mensagem")));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Stub-only: the next n requests of a route ("GET Cliente/Solicitacao") fail with status 500. */
    public synchronized void falhar(String route, int n) {
        falhas.put(route, n);
    }

    static String read(String name) throws IOException {
        try (InputStream in = DevMobilityServer.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String route = exchange.getRequestMethod() + " " + path;
        requests.add(route);

        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);

        int status = 200;
        Object body;
        Handler handler = routes.get(route);
        try {
            if (handler == null) {
                throw new Erro(404, "Not found: " + route, null);
            }
            synchronized (this) {
                if (falhas.getOrDefault(route, 0) > 0) {
                    falhas.put(route, falhas.get(route) - 1);
                    throw new Erro(500, "Falha simulada", null);
                }
                body = handler.handle(params);
            }
        } catch (Erro erro) {
            status = erro.status;
            body = "{\"Message\":" + JSONObject.quote(erro.getMessage()) + (erro.objeto != null ? ",\"Objeto\":" + erro.objeto : "") + "}";
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 500;
            body = "{\"Message\":" + JSONObject.quote(String.valueOf(ex)) + "}";
        }

        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ---------------------------------------------------------------- addresses

    /** Lower case, without accents, for comparing typed text. */
    static String normalizar(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String textoCompleto(JSONObject e) throws Exception {
        return e.getString("Rua") + ", " + e.getString("Numero") + " - " + e.getString("Bairro") + ", " +
                e.getString("Cidade") + " - " + e.getString("Estado");
    }

    /** Addresses holding every word of the text, in data order. */
    List<JSONObject> buscarEnderecos(String text) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        String[] words = normalizar(text).split("[^\\p{Alnum}/]+");
        for (int i = 0; i < enderecos.length(); i++) {
            JSONObject e = enderecos.getJSONObject(i);
            String full = normalizar(textoCompleto(e) + " " + e.getString("CEP"));
            boolean all = true;
            for (String word : words) {
                all &= full.contains(word);
            }
            if (all) {
                list.add(e);
            }
        }
        return list;
    }

    JSONObject enderecoPorPlaceID(String placeID) throws Exception {
        for (int i = 0; i < enderecos.length(); i++) {
            if (enderecos.getJSONObject(i).getString("PlaceID").equals(placeID)) {
                return enderecos.getJSONObject(i);
            }
        }
        return null;
    }

    static Comparator<JSONObject> porDistancia(double lat, double lon) {
        return Comparator.comparingDouble(e -> distanciaKm(lat, lon, e.optDouble("Lat"), e.optDouble("Lon")));
    }

    /** One address as a result of Google's geocoding API. */
    static JSONObject toGoogle(JSONObject e) throws Exception {
        JSONArray components = new JSONArray()
                .put(component(e.getString("Rua"), e.getString("Rua"), "route"))
                .put(component(e.getString("Numero"), e.getString("Numero"), "street_number"))
                .put(component(e.getString("Bairro"), e.getString("Bairro"), "sublocality"))
                .put(component(e.getString("Cidade"), e.getString("Cidade"), "administrative_area_level_2"))
                .put(component(e.getString("Estado"), e.getString("Estado"), "administrative_area_level_1"))
                .put(component("Brasil", "BR", "country"))
                .put(component(e.getString("CEP"), e.getString("CEP"), "postal_code"));
        // Google's geocoding results also carry types, plus a location_type and a viewport under
        // geometry; these results carry none of them.
        return new JSONObject()
                .put("address_components", components)
                .put("formatted_address", textoCompleto(e) + ", " + e.getString("CEP") + ", Brasil")
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", e.getDouble("Lat")).put("lng", e.getDouble("Lon"))))
                .put("place_id", e.getString("PlaceID"));
    }

    /**
     * Each component is also typed "political", whereas Google's geocoding gives that type only to
     * political areas such as cities, states and countries, not to a route, street number or
     * postal code.
     */
    private static JSONObject component(String longName, String shortName, String type) throws Exception {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    /** ConfigMapsApi/Geocode: PlaceID, else Lat/Lng (nearest address), else Address (text lookup). */
    private Object geocode(Map<String, String> p) throws Exception {
        JSONObject e;
        if (p.containsKey("PlaceID")) {
            e = enderecoPorPlaceID(p.get("PlaceID"));
        } else if (p.containsKey("Lat")) {
            e = Collections.min(buscarEnderecos(""), porDistancia(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng"))));
        } else {
            List<JSONObject> found = buscarEnderecos(p.get("Address"));
            e = found.isEmpty() ? null : found.get(0);
        }
        // At most one result here, whereas Google's geocoding can return several, for example
        // around a coordinate.
        JSONArray results = new JSONArray();
        if (e != null) {
            results.put(toGoogle(e));
        }
        return new JSONObject().put("Geocode", new JSONObject().put("MapsApiID", 1).put("Objeto",
                new JSONObject().put("results", results).put("status", e != null ? "OK" : "ZERO_RESULTS")));
    }

    /** ConfigMapsApi/Places: addresses holding the typed words, nearest first, as Google's autocomplete. */
    private Object places(Map<String, String> p) throws Exception {
        List<JSONObject> found = buscarEnderecos(p.get("Input"));
        if (p.containsKey("Lat")) {
            found.sort(porDistancia(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng"))));
        }
        JSONArray predictions = new JSONArray();
        // These predictions lack the terms, types and matched_substrings that Google's
        // autocomplete includes.
        for (JSONObject e : found.subList(0, Math.min(5, found.size()))) {
            predictions.put(new JSONObject().put("place_id", e.getString("PlaceID")).put("description", textoCompleto(e))
                    .put("structured_formatting", new JSONObject()
                            .put("main_text", e.getString("Rua") + ", " + e.getString("Numero"))
                            .put("secondary_text", e.getString("Bairro") + ", " + e.getString("Cidade") + " - " + e.getString("Estado"))));
        }
        // Status stays "OK" when nothing matched, whereas Google's autocomplete answers
        // "ZERO_RESULTS".
        return new JSONObject().put("Places", new JSONObject().put("MapsApiID", 1)
                .put("Objeto", new JSONObject().put("predictions", predictions).put("status", "OK")));
    }

    // ---------------------------------------------------------------- stored places

    /** Stores a PlacesDevBase record, or finds the same one stored before; returns its ID. */
    long inserirPlace(JSONObject place) throws Exception {
        for (JSONObject stored : placesDevBase) {
            if (stored.getString("Endereco").equals(place.getString("Endereco")) && stored.optString("PlaceID").equals(place.optString("PlaceID"))
                    && stored.getString("Lat").equals(place.getString("Lat")) && stored.getString("Lon").equals(place.getString("Lon"))) {
                return stored.getLong("PlacesDevBaseID");
            }
        }
        place.put("PlacesDevBaseID", placesDevBase.size() + 1).put("Quantidade", 0);
        placesDevBase.add(place);
        return placesDevBase.size();
    }

    /** The client's places of one kind, most recent first, each once, at most "quantidade". */
    private Object historico(Map<String, String> p, String tipo) throws Exception {
        JSONArray list = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (int i = historico.size() - 1; i >= 0 && list.length() < Integer.parseInt(p.get("quantidade")); i--) {
            JSONObject h = historico.get(i);
            if (h.getLong("ClienteID") == id(p, "clienteID") && h.getString("Tipo").equals(tipo) && ids.add(h.getLong("PlacesDevBaseID"))) {
                list.put(placesDevBase.get((int) h.getLong("PlacesDevBaseID") - 1));
            }
        }
        return new JSONObject().put("PlacesDevBase", list);
    }

    /** PlacesDevBase/Insere: the IDs of the places sent, in their order. */
    private Object placesDevBaseInsere(Map<String, String> p) throws Exception {
        JSONArray sent = new JSONArray(p.get("lstPlacesDevBase"));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            ids.put(inserirPlace(sent.getJSONObject(i)));
        }
        return new JSONObject().put("lstPlacesDevBaseID", ids);
    }

    private Object placesDevBaseIncrementa(Map<String, String> p) throws Exception {
        JSONObject place = placesDevBase.get((int) id(p, "placesDevBaseID") - 1);
        place.put("Quantidade", place.getInt("Quantidade") + 1);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- requests and providers

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    static long id(Map<String, String> p, String key) {
        return Long.parseLong(p.getOrDefault(key, "0"));
    }

    JSONObject prestador(long prestadorID) throws Exception {
        for (int i = 0; i < prestadores.length(); i++) {
            if (prestadores.getJSONObject(i).getLong("PrestadorID") == prestadorID) {
                return prestadores.getJSONObject(i);
            }
        }
        throw new Erro(404, "Prestador não encontrado", null);
    }

    JSONObject solicitacao(long solicitacaoID) {
        JSONObject solicitacaoCliente = solicitacoes.get(solicitacaoID);
        if (solicitacaoCliente == null) {
            throw new Erro(404, "Solicitação não encontrada", null);
        }
        return solicitacaoCliente;
    }

    static Set<Long> doCliente(Map<Long, Set<Long>> sets, long clienteID) {
        return sets.computeIfAbsent(clienteID, k -> new HashSet<>());
    }

    /**
     * Solicitacao/CriarSolicitacao: stores the request from what was sent, searching for a
     * provider (status 1), waiting for its Pix charge (12) when paid by Pix (TipoPagamentoID 4), or
     * scheduled when dated. A card that asks for a gateway check or a device fingerprint not yet
     * given is refused, the payload saying which.
     */
    public synchronized JSONObject criarSolicitacao(Map<String, String> p) throws Exception {
        long clienteID = id(p, "ClienteID");
        for (int i = 0; "2".equals(p.get("TipoPagamentoID")) && i < formasPagamento.length(); i++) {
            JSONObject cartao = formasPagamento.getJSONObject(i);
            if (cartao.optLong("CartaoID") != id(p, "CartaoID")) {
                continue;
            }
            if (cartao.optBoolean("ExigeVerificacao") && !cartoesVerificados.contains(id(p, "CartaoID"))) {
                cartaoPendente.put(clienteID, id(p, "CartaoID"));
                throw new Erro(400, "Confirme os dados do cartão.", new JSONObject().put("ExigeTokenCartao", true).put("CartaoID", id(p, "CartaoID")));
            }
            if (cartao.optBoolean("ExigeFingerprint") && !p.containsKey("GetnetDeviceFingerprint")) {
                throw new Erro(400, "Identifique o aparelho.", new JSONObject().put("ExigeDeviceFingerprint", true));
            }
        }
        long solicitacaoID = ++ultimoID;
        JSONObject item = new JSONObject(p.getOrDefault("objCalculoServicoItem", "{}"));
        double valor = Double.parseDouble(p.getOrDefault("Valor", "0"));
        JSONObject solicitacao = new JSONObject()
                .put("SolicitacaoID", solicitacaoID)
                .put("ClienteID", clienteID)
                .put("StatusSolicitacaoID", 1)
                .put("DataHoraCriacao", agora())
                .put("OrigemEndereco", p.get("OrigemEndereco"))
                .put("OrigemLat", p.get("OrigemLat"))
                .put("OrigemLon", p.get("OrigemLon"))
                .put("OrigemCidadeOriginal", p.get("CidadeDesc"))
                .put("OrigemEstadoOriginal", p.get("EstadoSigla"))
                .put("ServicoItemID", item.optLong("ServicoItemID"))
                .put("ServicoNome", item.optString("ServicoNome"))
                .put("TipoPagamentoID", id(p, "TipoPagamentoID"))
                .put("CartaoID", id(p, "CartaoID"))
                .put("PromocaoID", id(p, "PromocaoID"))
                .putOpt("NomeContato", p.get("NomeContato"))
                .putOpt("Observacao", p.get("Observacao"))
                .putOpt("DataHoraAgendamento", p.get("DataHoraAgendamento"));
        JSONArray lstDestino = new JSONArray(p.getOrDefault("lstDestino", "[]"));
        for (int i = 0; i < lstDestino.length(); i++) {
            lstDestino.getJSONObject(i).put("DestinoID", ++ultimoDestinoID).put("Seq", i + 1);
            historico(clienteID, "D", lstDestino.getJSONObject(i).optLong("PlacesDevBaseID"));
        }
        historico(clienteID, "O", id(p, "OrigemPlacesDevBaseID"));
        ultimaFormaPagamento.put(clienteID, new JSONObject().put("TipoPagamentoID", id(p, "TipoPagamentoID")).put("CartaoID", id(p, "CartaoID")));

        double valorSugerido = Double.parseDouble(p.getOrDefault("ValorSugerido", "0"));
        JSONObject solicitacaoCliente = new JSONObject().put("objSolicitacao", solicitacao).put("lstDestino", lstDestino)
                .put("Agendamento", p.containsKey("DataHoraAgendamento")).put("lstChat", new JSONArray())
                .put("ValorTotal", valorSugerido > 0 ? valorSugerido : valor - Double.parseDouble(p.getOrDefault("ValorDesconto", "0")));
        if ("4".equals(p.get("TipoPagamentoID"))) {
            // Pix: the trip waits for the charge to be paid (status 12)
            solicitacao.put("StatusSolicitacaoID", 12);
            solicitacaoCliente.put("objPix", new JSONObject().put("Codigo", "PIX-DEVMOBILITY-" + solicitacaoID + "-" + p.get("Valor"))
                    .put("Valor", solicitacaoCliente.getDouble("ValorTotal")).put("Pago", false));
        }
        solicitacoes.put(solicitacaoID, solicitacaoCliente);
        return solicitacaoCliente;
    }

    private void historico(long clienteID, String tipo, long placesDevBaseID) throws Exception {
        if (placesDevBaseID > 0) {
            historico.add(new JSONObject().put("ClienteID", clienteID).put("Tipo", tipo).put("PlacesDevBaseID", placesDevBaseID));
        }
    }

    /** Cartao/RenovarTokenGateway: the gateway's token checks the card the client was asked about. */
    private Object renovarTokenGateway(Map<String, String> p) throws Exception {
        if (p.get("gatewayToken").isEmpty() || cartaoPendente.isEmpty()) {
            throw new Erro(400, "Token inválido.", null);
        }
        cartoesVerificados.addAll(cartaoPendente.values());
        cartaoPendente.clear();
        return new JSONObject();
    }

    /** Stub-only: the provider moves; each position is newer (Tempo) than the last. */
    public synchronized void moverPrestador(long prestadorID, double lat, double lon) throws Exception {
        JSONObject prestador = prestador(prestadorID);
        prestador.put("Lat", lat).put("Lon", lon).put("Tempo", prestador.optLong("Tempo") + 1);
    }

    /** GeoLocalizacao/LocalizacaoPrestador: the provider's position and the request they serve. */
    private Object localizacaoPrestador(Map<String, String> p) throws Exception {
        JSONObject prestador = prestador(id(p, "prestadorID"));
        long solicitacaoID = 0;
        for (JSONObject solicitacaoCliente : solicitacoes.values()) {
            JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
            int status = solicitacao.getInt("StatusSolicitacaoID");
            if (solicitacao.optLong("PrestadorID") == prestador.getLong("PrestadorID") && (status == 2 || status == 3)) {
                solicitacaoID = solicitacao.getLong("SolicitacaoID");
            }
        }
        return new JSONObject().put("GeoLocalizacao", new JSONObject().put("SolicitacaoID", solicitacaoID)
                .put("Tempo", prestador.optLong("Tempo")).put("Lat", prestador.getDouble("Lat")).put("Lon", prestador.getDouble("Lon")));
    }

    /** Stub-only: the provider's side, played by a test or a try. */
    public synchronized void prestadorAcao(long solicitacaoID, long prestadorID, String acao) throws Exception {
        JSONObject solicitacaoCliente = solicitacao(solicitacaoID);
        JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
        switch (acao) {
            case "aceitar":
                solicitacao.put("PrestadorID", prestadorID).put("StatusSolicitacaoID", 2);
                solicitacaoCliente.put("PermiteReceberGorjeta", prestador(prestadorID).getBoolean("AceitaGorjeta"));
                break;
            case "chegar":
                solicitacao.put("PrestadorChegouOrigem", true);
                break;
            case "iniciar":
                solicitacao.put("StatusSolicitacaoID", 3);
                break;
            case "pausar":
                solicitacaoCliente.put("Pausado", true).put("ToleranciaEspera", 5).put("SegundosPausadoEsperaAtual", 0);
                break;
            case "retomar":
                solicitacaoCliente.put("Pausado", false);
                break;
            case "cancelar":
                solicitacao.put("StatusSolicitacaoID", 5);
                break;
            case "chegarDestino":
                JSONArray lstDestino = solicitacaoCliente.getJSONArray("lstDestino");
                for (int i = 0; i < lstDestino.length(); i++) {
                    if (!lstDestino.getJSONObject(i).optBoolean("Chegou")) {
                        lstDestino.getJSONObject(i).put("Chegou", true);
                        break;
                    }
                }
                break;
            case "esgotar":
                solicitacao.put("StatusSolicitacaoID", 7);
                break;
            case "finalizar":
                solicitacao.put("StatusSolicitacaoID", 4);
                break;
            default:
                throw new IllegalArgumentException(acao);
        }
    }

    /** Stub-only: the Pix charge is paid, and the search for a provider starts. */
    public synchronized void pagarPix(long solicitacaoID) throws Exception {
        JSONObject solicitacaoCliente = solicitacao(solicitacaoID);
        solicitacaoCliente.getJSONObject("objPix").put("Pago", true);
        solicitacaoCliente.getJSONObject("objSolicitacao").put("StatusSolicitacaoID", 1);
    }

    /** A chat message; DePara "CP" from the client, "PC" from the provider (stub-only for the latter). */
    public synchronized JSONObject chat(long solicitacaoID, String dePara, String mensagem) throws Exception {
        JSONObject chat = new JSONObject().put("DePara", dePara).put("Mensagem", mensagem).put("DataHora", agora());
        solicitacao(solicitacaoID).getJSONArray("lstChat").put(chat);
        return new JSONObject().put("Chat", chat);
    }

    /** Solicitacao/Cancelar: the client closes the request (status 6). */
    private Object cancelar(Map<String, String> p) throws Exception {
        solicitacao(id(p, "solicitacaoID")).getJSONObject("objSolicitacao").put("StatusSolicitacaoID", 6);
        return new JSONObject();
    }

    /** Cliente/Solicitacao: one of the client's requests, in a list of one. */
    private Object clienteSolicitacao(Map<String, String> p) throws Exception {
        JSONObject solicitacaoCliente = solicitacao(id(p, "solicitacaoID"));
        if (solicitacaoCliente.getJSONObject("objSolicitacao").getLong("ClienteID") != id(p, "clienteID")) {
            throw new Erro(404, "Solicitação não encontrada", null);
        }
        return new JSONObject().put("SolicitacaoCliente", new JSONArray().put(solicitacaoCliente));
    }

    /** Prestador/PrestadorViagemDetalhe: the provider with the vehicle; favourite for the client, when sent. */
    private Object prestadorVeiculo(Map<String, String> p) throws Exception {
        JSONObject prestador = new JSONObject(prestador(id(p, "prestadorID")).toString());
        prestador.put("PrestadorFavorito", doCliente(favoritos, id(p, "clienteID")).contains(prestador.getLong("PrestadorID")));
        return new JSONObject().put("PrestadorVeiculo", prestador);
    }

    /** Avaliacao?blackList=&favorito=: stores the rating in the request and the client's marks. */
    private Object avaliacao(Map<String, String> p) throws Exception {
        JSONObject solicitacaoCliente = solicitacao(id(p, "SolicitacaoID"));
        long clienteID = id(p, "ClienteID"), prestadorID = id(p, "PrestadorID");
        JSONObject avaliacao = new JSONObject()
                .put("AvaliacaoID", id(p, "SolicitacaoID"))
                .put("Nota", Integer.parseInt(p.get("Nota")))
                .put("Comentario", p.get("Comentario"));
        solicitacaoCliente.put("objAvaliacao", avaliacao);
        if (Boolean.parseBoolean(p.get("blackList"))) {
            doCliente(blacklist, clienteID).add(prestadorID);
        }
        if (Boolean.parseBoolean(p.get("favorito"))) {
            doCliente(favoritos, clienteID).add(prestadorID);
        }
        return new JSONObject().put("Avaliacao", avaliacao);
    }

    /** Gorjeta: a tip for a finished request, unpaid. */
    private Object gorjeta(Map<String, String> p) throws Exception {
        solicitacao(id(p, "SolicitacaoID"));
        JSONObject gorjeta = new JSONObject()
                .put("GorjetaID", gorjetas.size() + 1)
                .put("SolicitacaoID", id(p, "SolicitacaoID"))
                .put("Valor", Double.parseDouble(p.get("Valor")))
                .put("Pago", false);
        gorjetas.add(gorjeta);
        return new JSONObject().put("Gorjeta", gorjeta);
    }

    /**
     * Solicitacao/AlterarTrajeto: deletes lstDelete's destinations, updates those of lstDestino by
     * ID (a reached one stays reached) and adds the others; the route-changed counter grows.
     */
    private Object alterarTrajeto(Map<String, String> p) throws Exception {
        JSONObject solicitacaoCliente = solicitacao(id(p, "solicitacaoID"));
        List<JSONObject> destinos = new ArrayList<>();
        JSONArray atual = solicitacaoCliente.getJSONArray("lstDestino");
        for (int i = 0; i < atual.length(); i++) {
            destinos.add(atual.getJSONObject(i));
        }
        JSONArray delete = new JSONArray(p.get("lstDelete"));
        for (int i = 0; i < delete.length(); i++) {
            long destinoID = delete.getLong(i);
            destinos.removeIf(d -> d.optLong("DestinoID") == destinoID);
        }
        JSONArray novos = new JSONArray(p.get("lstDestino"));
        for (int i = 0; i < novos.length(); i++) {
            JSONObject novo = novos.getJSONObject(i);
            JSONObject anterior = null;
            for (JSONObject d : destinos) {
                anterior = d.optLong("DestinoID") == novo.getLong("DestinoID") ? d : anterior;
            }
            if (anterior != null) {
                novo.put("Chegou", anterior.optBoolean("Chegou"));
                destinos.set(destinos.indexOf(anterior), novo);
            } else {
                destinos.add(novo.put("DestinoID", ++ultimoDestinoID));
            }
        }
        destinos.sort(Comparator.comparingInt(d -> d.optInt("Seq")));
        solicitacaoCliente.put("lstDestino", new JSONArray(destinos));
        JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
        solicitacao.put("TrajetoAlterado", solicitacao.optInt("TrajetoAlterado") + 1);
        return new JSONObject();
    }

    /**
     * Cliente/Solicitacoes: the client's trips to follow ("A"), scheduled ones for tipoSolicitacao
     * 2, immediate ones for 1; only solicitacaoID when it is sent.
     */
    private Object clienteSolicitacoes(Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject solicitacaoCliente : solicitacoes.values()) {
            JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
            if (solicitacao.getLong("ClienteID") == id(p, "clienteID")
                    && solicitacaoCliente.getBoolean("Agendamento") == "2".equals(p.get("tipoSolicitacao"))
                    && (id(p, "solicitacaoID") == 0 || id(p, "solicitacaoID") == solicitacao.getLong("SolicitacaoID"))) {
                list.put(solicitacaoCliente);
            }
        }
        return new JSONObject().put("SolicitacaoCliente", list);
    }

    /**
     * Cliente/FormasPagamento: the methods open to every client and the client's own; Pix only
     * when asked for. The wallet's SaldoParcial is its balance when that covers only part of the value.
     */
    private Object formasPagamento(Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < formasPagamento.length(); i++) {
            JSONObject forma = new JSONObject(formasPagamento.getJSONObject(i).toString());
            if ((!forma.has("ClienteID") || forma.getLong("ClienteID") == id(p, "clienteID"))
                    && (!forma.optBoolean("Pix") || Boolean.parseBoolean(p.get("pix")))) {
                if (forma.has("Saldo") && forma.getDouble("Saldo") < Double.parseDouble(p.getOrDefault("valor", "0"))) {
                    forma.put("SaldoParcial", forma.getDouble("Saldo"));
                }
                list.put(forma);
            }
        }
        return new JSONObject().put("FormaPagamento", list);
    }

    /** The coupons of a city, for a payment type and service item when they restrict them (0 = any). */
    List<JSONObject> promocoes(Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < promocoes.length(); i++) {
            JSONObject promocao = promocoes.getJSONObject(i);
            if (promocao.getString("Cidade").equals(p.get("cidade")) && promocao.getString("Estado").equals(p.get("estado"))
                    && (!p.containsKey("tipoPagamentoID") || promocao.getLong("TipoPagamentoID") == 0 || promocao.getLong("TipoPagamentoID") == id(p, "tipoPagamentoID"))
                    && (!p.containsKey("servicoItemID") || promocao.getLong("ServicoItemID") == 0 || promocao.getLong("ServicoItemID") == id(p, "servicoItemID"))) {
                list.add(promocao);
            }
        }
        return list;
    }

    private Object promocoesValidas(Map<String, String> p) throws Exception {
        return new JSONObject().put("Promocao", new JSONArray(promocoes(p)));
    }

    /** Cliente/ObjAvaliacoesPendentes: the client's finished requests not rated yet. */
    private Object avaliacoesPendentes(Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject solicitacaoCliente : solicitacoes.values()) {
            JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
            if (solicitacao.getLong("ClienteID") == id(p, "clienteID") && solicitacao.getInt("StatusSolicitacaoID") == 4
                    && !solicitacaoCliente.has("objAvaliacao")) {
                list.put(new JSONObject().put("SolicitacaoID", solicitacao.getLong("SolicitacaoID")));
            }
        }
        return new JSONObject().put("SolicitacaoIDs", list);
    }

    /**
     * Cliente/SolicitacaoMapa: the request the map screen follows, the one asked for by
     * solicitacaoID, else the client's latest immediate one still searching, under way or waiting
     * for Pix; none is an empty list.
     */
    private Object solicitacaoMapa(Map<String, String> p) throws Exception {
        JSONObject found = null;
        for (JSONObject solicitacaoCliente : solicitacoes.values()) {
            JSONObject solicitacao = solicitacaoCliente.getJSONObject("objSolicitacao");
            int status = solicitacao.getInt("StatusSolicitacaoID");
            if (solicitacao.getLong("ClienteID") == id(p, "clienteID") && (id(p, "solicitacaoID") > 0
                    ? solicitacao.getLong("SolicitacaoID") == id(p, "solicitacaoID")
                    : !solicitacaoCliente.getBoolean("Agendamento") && (status <= 3 || status == 12))) {
                found = solicitacaoCliente;
            }
        }
        return new JSONObject().put("SolicitacaoCliente", found == null ? new JSONArray() : new JSONArray().put(found));
    }

    /** Prestador/PrestadoresProximos: providers within RAIO_PROXIMOS_KM, but those the client blacklisted. */
    private Object prestadoresProximos(Map<String, String> p) throws Exception {
        double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < prestadores.length(); i++) {
            JSONObject prestador = prestadores.getJSONObject(i);
            if (distanciaKm(lat, lon, prestador.getDouble("Lat"), prestador.getDouble("Lon")) <= RAIO_PROXIMOS_KM
                    && !doCliente(blacklist, id(p, "clienteID")).contains(prestador.getLong("PrestadorID"))) {
                list.put(prestador);
            }
        }
        return new JSONObject().put("PrestadorProximo", list);
    }

    // ---------------------------------------------------------------- routes and prices

    /**
     * ConfigMapsApi/Directions: great-circle legs from Origem through Destinos, ten points a leg,
     * at SEGUNDOS_POR_KM; no destination, no route.
     */
    private Object directions(Map<String, String> p) throws Exception {
        JSONObject origem = new JSONObject(p.get("Origem"));
        JSONArray destinos = new JSONArray(p.get("Destinos"));
        if (destinos.length() == 0) {
            return new JSONObject();
        }
        List<LatLng> pontos = new ArrayList<>();
        LatLng anterior = new LatLng(origem.getDouble("latitude"), origem.getDouble("longitude"));
        pontos.add(anterior);
        for (int i = 0; i < destinos.length(); i++) {
            LatLng destino = new LatLng(destinos.getJSONObject(i).getDouble("latitude"), destinos.getJSONObject(i).getDouble("longitude"));
            for (int k = 1; k <= 10; k++) {
                // Each leg is a straight great-circle line cut into ten slices after its start
                // point, so two destinations give 1 + 10 + 10 = 21 points; Google's Directions
                // follow the roads instead.
                pontos.add(SphericalUtil.interpolate(anterior, destino, k / 10.0));
            }
            anterior = destino;
        }
        int metros = (int) SphericalUtil.computeLength(pontos);
        // Time comes from distance at a fixed 120 s/km, so 2,500 m gives 2.5 × 120 = 300 s;
        // Google's Directions estimate duration from roads and traffic.
        int segundos = (int) (metros / 1000.0 * SEGUNDOS_POR_KM);
        return new JSONObject().put("Directions", new JSONObject()
                .put("MapsApiID", 1).put("Simulacao", false).put("DurationValue", segundos).put("DistanceValue", metros)
                .put("PolylineEncoded", PolyUtil.encode(pontos)).put("DirectionsDevBaseID", ++ultimoDirectionsID)
                .put("JsonObject", new JSONObject().put("distance", metros).put("duration", segundos).toString()));
    }

    /**
     * ServicoItem/CalcularValores: each service item of the origin's city (only servicoItemID when
     * sent) priced from its tariff: base + km + minutes, at least the minimum, times its dynamic
     * factor, under a new SimulacaoID.
     */
    private Object calcularValores(Map<String, String> p) throws Exception {
        double km = Double.parseDouble(p.get("distancia")), minutos = Double.parseDouble(p.get("tempo"));
        boolean somenteFavoritos = Boolean.parseBoolean(p.get("somenteFavoritos")) && !doCliente(favoritos, id(p, "clienteID")).isEmpty();
        JSONArray itens = new JSONArray();
        for (int i = 0; i < servicos.length(); i++) {
            JSONObject servico = servicos.getJSONObject(i);
            if (!servico.getString("Cidade").equals(p.get("origemCidade"))
                    || (p.containsKey("servicoItemID") && servico.getLong("ServicoItemID") != id(p, "servicoItemID"))) {
                continue;
            }
            double fator = servico.getDouble("FatorDinamico");
            double valor = Math.max(servico.getDouble("ValorMinimo"),
                    servico.getDouble("TarifaBase") + km * servico.getDouble("ValorKm") + minutos * servico.getDouble("ValorMinuto")) * fator;
            itens.put(new JSONObject(servico.toString())
                    .put("ValorTotal", Math.round(valor * 100) / 100.0)
                    .put("ValorTarifaMinimaDinamica", servico.getDouble("ValorMinimo") * fator)
                    .put("FatorTabelaDinamica", fator)
                    .put("PrestadorFavorito", somenteFavoritos)
                    .put("TipoClienteID", servico.optLong("TipoClienteID", 1)));
        }
        return new JSONObject().put("CalculoServicoItem", new JSONObject().put("SimulacaoID", ++ultimaSimulacaoID).put("lstCalculoServicoItem", itens));
    }

    /**
     * Cliente/UltimaFormaPagamento: the client's method of the given type, else of their last
     * request, else the first of their methods.
     */
    private Object ultimaFormaPagamento(Map<String, String> p) throws Exception {
        JSONArray formas = ((JSONObject) formasPagamento(p)).getJSONArray("FormaPagamento");
        JSONObject ultima = ultimaFormaPagamento.get(id(p, "clienteID"));
        JSONObject escolhida = formas.getJSONObject(0);
        for (int i = 0; i < formas.length(); i++) {
            JSONObject forma = formas.getJSONObject(i);
            if (p.containsKey("tipoPagamentoID") ? forma.getLong("TipoPagamentoID") == id(p, "tipoPagamentoID")
                    : ultima != null && forma.getLong("TipoPagamentoID") == ultima.getLong("TipoPagamentoID")
                    && forma.optLong("CartaoID") == ultima.optLong("CartaoID")) {
                escolhida = forma;
            }
        }
        return new JSONObject().put("FormaPagamento", escolhida);
    }
}
