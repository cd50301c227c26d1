/*
 * Holds the library's settings as public static fields that any code may read or reassign at run
 * time; nothing here loads or checks them. Each value is read where it is used, so an assignment
 * affects reads made after it, not values already copied elsewhere.
 */
package br.com.wellaren.lib_devmobility;

/**
 * Library settings. Each Defaults value is the fallback of the preference with the same name; the
 * host app may assign them before the first screen opens.
 */
public class AppConfig {

    public static class Defaults {

        /** Base URL of the DevMobility web services, ending in "/". Points at the server stand-in on this machine by default. */
        public static String SERVER_URL_WEBSERVICES = "http://localhost:8090/";

        /** Key of the shared-trip links, which the admin site decrypts. */
        public static String CHAVE_COMPARTILHAMENTO = "";

        /** Refresh intervals, in seconds. */
        public static int TS_GPS = 10;
        public static float TS_PLACES = 0.5f;

        public static boolean GEOCODE_MAPA_NATIVO = false;
        /** "F", "M" or "MP" */
        public static String MODO_PREVISAO_VIAGEM = "M";
        public static boolean CONSULTA_DIRECTIONS_VIAGEM_MEIO = true;
        public static boolean CONSULTA_DIRECTIONS_VIAGEM_FINAL = true;
        public static boolean GRAVAR_CLIENTE_ONLINE = true;
        public static boolean EXIBE_CHAT = true;
        public static boolean TIPO_SERVICO_HORIZONTAL = true;
        public static boolean PERMITE_INFORMAR_DESTINO_DEPOIS = true;
        public static int ENDERECO_HISTORICO_QTDE_MAPA = 3;
        public static int ENDERECO_HISTORICO_QTDE_LISTA = 10;

        /**
         * Reads the field on each call, so BaseActivity's request URLs follow a later
         * reassignment. Those URLs are built by appending a path such as "Solicitacao/Cancelar"
         * straight onto this value.
         */
        public static String getServerUrlWebservices() {
            return SERVER_URL_WEBSERVICES;
        }
    }
}
