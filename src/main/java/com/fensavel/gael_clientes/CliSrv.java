/*
 * Keeps a line-based TCP session with the dispatch server alive in the background, and holds the
 * order, address, rating, chat and verification state that the app's screens read. Screens call
 * the static request methods, which put comma-separated commands into a fixed 50-slot retry queue.
 * A writer thread started by ConnectionThread sends the head of that queue through OutgoingText,
 * and the reader loop passes each received line to onServerMessage, which applies replies through
 * processServerReply or acknowledges server pushes. ConnectionMonitor polls every 300 ms to
 * suspend idle sessions, drop stale ones and restart silent ones, and scheduleReconnect reopens
 * the socket after every close. Status integers use 255 for a request still waiting for its reply,
 * and onCreate must run first because it sets up the preferences, the queue and appContext.
 */
package com.fensavel.gael_clientes;

import app.navigation.AddressItem;
import app.navigation.ClientBundle;
import app.navigation.Speaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driven only by intents whose action strings handleCommand maps to command numbers; onBind
 * returns null, so nothing binds to it, and the static fields below are how screens and the
 * service share state.
 */
public class CliSrv extends Service {
    /**
     * Read from the rsee2 key of the login data by parseLoginData; a missing key keeps it true, as
     * do rsca and rsee for NSCA and NSEE.
     */
    public static boolean NSEE2 = true;
    /**
     * Pipe-separated server list from the osm key of the login data; saveDefaults persists it and
     * getOsmServers splits and trims it.
     */
    private static String OSM = "";
    /**
     * An empty value means the map defaults have not been loaded in this process yet, which is the
     * condition loadDefaults uses before reading preferences.
     */
    private static String str_Def_Lat = "";
    private static String str_Def_Lng = "";
    public static String notaesq = "";
    public static String str_esq1 = "";
    public static String str_esq2 = "";
    public static String str_esq1h = "";
    public static String str_esq2h = "";
    public static String str_defloc = "";
    /**
     * Map zoom from login data or preferences; 15 is used whenever neither supplies one.
     */
    public static int Def_Zoom = 15;
    /**
     * Set true by startConnection and false when the service is stopped or destroyed.
     */
    public static boolean resInicio = true;
    public static boolean pedidosActualizados = true;
    /**
     * Verification result set by the RR,V reply branch: 1 after a code request, 3 when the server
     * answers BAD, 4 on ERR, 0 after BADID or any other verify answer.
     */
    public static int verifEstado;
    /**
     * Time of the last write by the writer thread, or of the last keep-alive tick; the writer
     * compares it with KALIVE to count idle periods.
     */
    private static long ultTiempo;
    public static LoginConfig loginConfig;
    /**
     * Only the first entry is read, by buildRouteJson, which calls size() on it whenever
     * rutaDistancia is not -1.
     */
    public static List<ClientBundle> trips;
    /**
     * An empty value means no session; sendLogin does nothing until verification or the stored ID
     * under key ID supplies one.
     */
    private static String sessionId = "";
    public static String aboutText = "Sistema Gael - Aplicaci\u00f3n para clientes m\u00f3viles.\n\nDise\u00f1ado para Remises Delta por Juan P\u00e9rez (Soluciones Ejemplo SRL).\nTodos los derechos reservados.\n\n\u00bfQuer\u00e9s conocer nuestras soluciones para taxis y remises? \u00a1Contactate con nosotros!\n\ninfo@soluciones.example\ncontacto@soluciones.example\n\nNOTA: Las marcas comerciales mencionadas y sus respectivos logotipos son utilizados exclusivamente con car\u00e1cter orientativo, cuya propiedad intelectual corresponde a sus respectivos propietarios.";
    public static volatile boolean ContactoServidor; //Conexión activa con el servidor
    public static boolean Pres;
    public static boolean chatHabilitado;
    public static boolean NSCA = true;
    public static boolean NSEE = true;
    /**
     * Time of the last user-driven request. ConnectionMonitor suspends the session when it is 1800
     * seconds old, so every request method refreshes it before enqueuing.
     */
    public static long TiempoPing = nowMillis();
    public static String mensajeEstado = "";
    public static boolean loginOk = false;
    public static boolean reintentoLogin = false;
    public static String OrigenCalle = "";
    public static String OrigenAltura = "";
    public static String OrigenEsquina = "";
    public static String Direccion = "";
    public static String PedidoPrevio = "";
    public static String DemoraEstimada = "";
    public static String AvisoRapido = "";
    public static String OrigenLat = "";
    public static String OrigenLng = "";
    public static String DireccionComent = "";
    public static String MensajeAtencion = "";
    public static String MotivoBloqueo = "";
    public static String sClientVerID = "";
    public static String sClientVerMsg = "";
    /**
     * Address validation result: 255 while waiting, 1 OK, 2 error text in ErrorDireccion, 3
     * suggestions in direccionesSugeridas, 4 BAD with ErrorAuth, 5 LOCKED with MotivoBloqueo.
     */
    public static int requestStatus = 0;
    /**
     * Suggestion request state: 255 while waiting, 1 when sugerencias was filled, 2 when the
     * server did not answer OK.
     */
    public static int ultSuggst = 0;
    /**
     * Order-send result: 255 while waiting, 1 accepted, 2 refused, 3 refused with an explanation
     * in ErrStr.
     */
    public static int resCar = 0;
    /**
     * Rating list state: 0 after asking, 1 when the server answers 1, 2 once Ratings is loaded;
     * requestRatings does not ask again at 2.
     */
    public static int Didld = 0;
    public static String ErrorAuth = "";
    public static String ErrorDireccion = "";
    public static String ErrStr = "";
    public static String mapX = "";
    public static String mapY = "";
    /**
     * Cancellation state: 255 while waiting, 1 accepted, 2 refused or expired in the queue, 3
     * refused with the text in errorCancelacion.
     */
    public static int estadoCancelacion = 0;
    public static String errorCancelacion = "";
    public static String ultNumero = "";
    public static boolean permitirAvisos = true;
    public static boolean enSegundoPlano = false;
    public static long ultAviso = 0L;
    public static String strPosicion = "";
    public static String strOrigen = "";
    public static String strDestino = "";
    public static String strNota = "";
    public static String strAviso = "";
    public static String DebugSrv = "";
    /**
     * Zero turns off the connection-closing rule in checkQueueTimeouts; with N above zero the
     * writer closes the socket each time the head entry's timeout count reaches a multiple of N.
     */
    public static int maxReenvios = 0;
    public static String strEstado = "";
    public static boolean avisoMovilAsignado = false;
    public static boolean avisoMovilEnDomicilio = false;
    public static boolean opcionMapa = false;
    public static boolean opcionChat = false;
    public static boolean opcionHistorial = false;
    private static long tiempoInicio = 0L;
    private static long tiempoFin = 0L;
    public static boolean enEspera = false;
    public static int contador = 0;
    public static int contadorAux = 0;
    /**
     * Login progress shared by the socket threads and the monitor: 0 means login must be sent
     * again, 3 means a login command is queued; every reset in this class leaves the value 2
     * untouched.
     */
    public static volatile int Didver = 0;
    public static boolean pendienteVerif = false;
    public static boolean registrationDone = false; //Verificación terminada (Act_verif2); Act_princ lo avisa una vez
    public static String updateUrl = "";
    public static boolean NotificarTarjeta = true;
    public static String ActualTarjeta = "";
    public static boolean streetSelected = false;
    public static String streetCode = "";
    public static String cornerCode = "";
    /**
     * In-memory copy of the persisted isStarted preference; setStarted writes both so a new
     * process can tell that a session was running.
     */
    private static boolean isStarted = false;
    public static boolean servicioCreado = false;
    /**
     * Only one ConnectionThread is referenced at a time; code that replaces it aborts the old
     * thread first, and the thread itself clears this field in its finally block.
     */
    private static ConnectionThread connection = null;
    /**
     * Set by onCreate, onServerMessage and several static helpers; static methods that read
     * preferences through it assume one of those already ran.
     */
    static Context appContext = null;
    /**
     * Index of the next host getServerHost returns; reset to 0 on resume and on destroy so the
     * rotation starts again at the first host.
     */
    public static int iServer = 0;
    private static long KALIVE = 15L; //Segundos entre consultas de mantenimiento
    private static volatile long tiempoReconexion = 0L;
    private static long maxEspera = 255L;
    private static long ultEnvio = 0L;
    private static Notification notificacionServicio = null;
    /**
     * Text waiting for the socket, as newline-terminated lines, with null meaning nothing is
     * pending. Producers append atomically and the writer removes only the prefix it wrote, so
     * lines added during a write are kept.
     */
    private static final AtomicReference<String> OutgoingText = new AtomicReference<>();
    public static float rutaValor = -1.0F;
    public static String rutaTexto = "";
    public static long rutaDistancia = -1L;
    public static long rutaTiempo = -1L;
    public static String activeChat = "";
    /**
     * Sequence number spliced in as the second CSV field of every queued command; the server's
     * reply carries it back, which is how onServerMessage finds the entry to remove.
     */
    private static int contadorMensajes = 0;
    /**
     * Number of KALIVE periods, 15 seconds each, with nothing written; at 5, about 75 seconds
     * idle, the writer sends a keep-alive. queueOutgoing resets it.
     */
    private static long invisibleQueries = 0L;
    /**
     * Retry queue of outgoing commands. Live entries have cnt above 0 and are packed from index 0,
     * the first slot with cnt 0 marks the end, and only index 0 is ever sent.
     */
    static QueueEntry[] colaMensajes = new QueueEntry[50];
    /**
     * Set when a queued command runs out of attempts; request methods clear it before enqueuing so
     * screens see the outcome of the latest request only.
     */
    public static boolean envioFallido = false;
    static boolean colaBloqueada = false;
    public static String idPedidoActual = "";
    public static boolean fotoRecibida = false;
    public static boolean fotoPendiente = false;
    public static String fotoMovil = "";
    public static Bitmap photoBitmap = null;
    /**
     * Replaced as a whole by the RP,R reply rather than edited in place; findOrCreateOrder is the
     * only code here that adds to the current list.
     */
    static volatile List<OrderItem> Pedidos = new ArrayList<>();
    static ArrayList<Object> sugerencias = new ArrayList<>();
    static volatile List<RatingItem> Ratings = new ArrayList<>();
    public static long ultCalif = 0L;
    public static String Informacion = "";
    public static boolean CalificarCHO = false;
    public static RatingItem calificacionActual = new RatingItem();
    public static String Opciones = "";
    public static String tipo_local = "";
    public static String etiquetaLocalidad = "";
    public static int localidadSeleccionada = -1;
    public static JSONArray localityData = null;
    public static boolean loca = false;
    public static boolean ticketActivo = true;
    public static String strTicket = "Con ticket";
    public static boolean baulActivo = true;
    public static String strBaul = "Con ba\u00fal grande y desocupado";
    public static boolean sillaActivo = true;
    public static String strSilla = "Con silla de ruedas";
    public static boolean autoGrandeActivo = true;
    public static String strAutoGrande = "M\u00f3vil grande o amplio";
    public static boolean cambioActivo = true;
    public static String strCambio = "Con cambio de $";
    public static boolean generoActivo = false;
    public static boolean mascotaActivo = true;
    public static String strMascota = "PG,Perro grande|PP,Perro chiquito|G,Gato";
    public static String STR_OPTIONAL_DIRECTION = "Direcci\u00f3n de tu ubicaci\u00f3n (Para enviar al chofer):";
    public static String STR_LEYENDA_DIRECCION = "Asegurate de ver el c\u00edrculo que indica tu posici\u00f3n. Si no lo ves, puls\u00e1 el icono que est\u00e1 arriba a a derecha.";
    public static String mediosPago = "";
    public static boolean simpleAddressMode = false;
    public static boolean secondCornerEnabled = false;
    public static String sStreetRequestMsg = "Por favor indicanos a continuaci\u00f3n la direcci\u00f3n en la que necesit\u00e1s un veh\u00edculo:";
    /**
     * Set by the server's QZ,A command or by the monitor after 1800 idle seconds;
     * resumeIfSuspended clears it when a new command is queued.
     */
    static boolean suspendido = false; //Conexión suspendida por inactividad
    /**
     * Moment the session was suspended; isConnectionStale treats a suspended session as stale 30
     * seconds later.
     */
    static long UltimaEspera = 0L;
    /**
     * Set when the monitor drops a live connection because it went stale; the next monitor pass
     * that finds the session no longer stale clears it and reconnects.
     */
    static boolean doFatalError = false;
    /**
     * In-memory copy of the address history stored under hist_elem and the numbered dir, cod, alt,
     * esq and extra keys.
     */
    static volatile List<DirItem> historial = new ArrayList<>();
    static volatile List<DirItem> direccionesSugeridas = new ArrayList<>();
    public static long tiempoVerif = 0L;
    /**
     * Quote request state: -1 while waiting, 0 when RutaD1 holds the answer, 1 when it failed with
     * ErrD1 or an unknown answer; intentosPC1 counts the QUEUE polls.
     */
    public static int hPC1 = -1;
    public static String RutaD1 = "";
    public static String rz1 = "";
    public static int intentosPC1 = -1;
    public static String ErrD1 = "";
    public static String DestinoInfo = "";
    public static String DestinoDetalle = "";
    public static String DestinoCalle = "";
    public static String DestinoDireccion = "";
    public static boolean DestinoValido = false;
    public static String DestinoAltura = "";
    public static String DestinoEsquina = "";
    public static String DestinoNota = "";
    public static String DestinoExtra = "";
    /**
     * Same scheme as hPC1 for the PA request: -1 waiting, 0 OK, 1 failed with the decoded detail
     * in dPA.
     */
    public static int hPA = -1;
    public static String dPA = "";
    static long ultEnvioCalif = 0L;
    public static int estadoMovilActual = 0;
    public static long ultConsultaMovil = 0L;
    public static int pendingQuery = 0; //Primera consulta del móvil pendiente (la escribe Act_pedidos2)
    public static int estadoDM = 0;
    public static long ultRefresco = 0L;
    private ConnectivityManager cm;
    private NotificationManager notMan;
    public SharedPreferences prefs;
    /**
     * Filled from the mint and maxt keys of the rating list reply by parseRatings.
     */
    int MIN_TReq;
    int MAX_TReq;
    /**
     * Created on a background thread by SpeechStartTask, hence volatile; null means speech is off
     * and speakText returns at once.
     */
    public volatile Speaker tts = null;
    private ConnectionMonitor monitor = null;
    /**
     * Last server push and, with ultRespuesta, the ack sent for it: if the same line arrives again
     * the stored ack is resent without acting on the message twice.
     */
    private String ultMsgServidor = "";
    private String ultID = "";
    private String ultRespuesta = "";
    NotificationChannel channel = null;
    /**
     * One-shot sound override: set just before a notification is built and cleared by
     * buildNotificationBuilder right after, so it applies to one notification only.
     */
    public String ringtone = "";
    SmsRetrieverClient smsClient = null;
    long ultReconexion = 0L;
    /**
     * Registered by startConnection for connectivity changes and unregistered in stopConnection;
     * when a network is available it tries to reopen the socket and re-arms the disconnection
     * notice flag.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without server contact, login must be sent again on the next connection, unless
            // Didver is 2.
            if (!ContactoServidor && Didver != 2) {
                Didver = 0;
            }
            boolean connected = CliSrv.this.isNetworkConnected(context);
            CliSrv.this.logEvent("La conexi\u00f3n a Internet ha cambiado. Conectado=" + connected);
            if (connected) {
                CliSrv.this.reconnectIfNeeded();
                NotificarTarjeta = true;
            }
        }
    };
    /**
     * Time of the last complete line received, or of connecting; the monitor restarts a connection
     * that gets no data for 190 seconds, and the writer zeroes it when it gives up.
     */
    volatile long lastDataTime = 0L;
    /**
     * Ends the reader loop; set by the writer after too many resends or by the reader after 180
     * seconds of silence, and cleared when a new read loop starts.
     */
    volatile boolean cerrarConexion = false;

    /**
     * Throttle for vehicle-position queries: true once 5 whole seconds have passed since
     * ultConsultaMovil, so 4999 ms still counts as 4 seconds.
     */
    public static boolean puedeConsultarMovil() {
        return millisToSeconds(nowMillis() - ultConsultaMovil) >= 5L;
    }

    private void onTrackingStart() {
    }

    /**
     * Used by onCreate to resume a session that was running when the process ended: the persisted
     * flag decides, because static fields start out cleared in a new process.
     */
    private void restartIfStarted() {
        if (isStartedFlag()) {
            resetConnState();
            onTrackingStop();
            startConnection();
        }
    }

    private void onTrackingStop() {
    }

    /**
     * Lets any component show a notification without a service reference: the NOTIFY_GEN intent
     * becomes command 13, which also speaks textoTts when speech is on, and starts the service if
     * it is not running.
     */
    public static void requestNotification(Context context, String titulo, String mensaje, String textoTts) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.NOTIFY_GEN");
        Bundle bundle = new Bundle();
        bundle.putString("t", titulo);
        bundle.putString("m", mensaje);
        bundle.putString("tts", textoTts);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Persists the current ID even when empty, which is how BADID and failed verifications erase
     * the stored session.
     */
    private void saveSessionId() {
        setPref("ID", sessionId);
    }

    /**
     * Sends USE_TTS, command 9; the text is dropped there if speech has not been started.
     */
    public static void requestSpeak(Context context, String texto) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.USE_TTS");
        intent.putExtra("TEXTO", texto);
        context.startService(intent);
    }

    /**
     * Sends RECONNECT, command 3, which clears the suspended state before trying to open a socket.
     */
    public static void requestReconnect(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.RECONNECT");
        context.startService(intent);
    }

    /**
     * Sends START, command 1, which opens the session if it is not already running.
     */
    public static void requestStart(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.START");
        context.startService(intent);
    }

    /**
     * Lazily fills all 50 slots with empty entries; checking slot 0 is enough because all slots
     * are filled together, and every queue method assumes this has run.
     */
    static void initQueue() {
        if (colaMensajes == null) {
            colaMensajes = new QueueEntry[50];
        }
        if (colaMensajes[0] == null) {
            for (int i = 0; i < 50; i++) {
                colaMensajes[i] = new QueueEntry();
            }
        }
    }

    /**
     * Also restores ultNumero from preferences as a side effect. Returns 0 both when no
     * verification was stored and when one was stored less than a second ago.
     */
    public static long secondsSinceVerification(Context context) {
        SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        long ultVerif = sps.getLong("ultVerif", 0L);
        ultNumero = sps.getString("ultNumero", "");
        if (ultVerif == 0L) {
            return 0L;
        }
        return millisToSeconds(nowMillis() - ultVerif);
    }

    /**
     * Sends START_SMS, command 11, which starts the SMS retriever on the service side.
     */
    public static void requestStartSms(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.START_SMS");
        context.startService(intent);
    }

    /**
     * Copies all five fields, including the remaining attempts and send time, so a moved entry
     * keeps its retry countdown.
     */
    static void copyQueueEntry(int desde, int hasta) {
        colaMensajes[hasta].setRaw(colaMensajes[desde].getRaw());
        colaMensajes[hasta].setText(colaMensajes[desde].getText());
        colaMensajes[hasta].cnt = colaMensajes[desde].cnt;
        colaMensajes[hasta].sends = colaMensajes[desde].sends;
        colaMensajes[hasta].setSentAt(colaMensajes[desde].getSentAt());
    }

    /**
     * On API level O and later a background start needs startForegroundService; if that throws, it
     * falls back to startService. The STARTSVC action makes onStartCommand post the ongoing
     * notification and call startForeground.
     */
    public static void requestForeground(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.STARTSVC");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        context.startService(intent);
    }

    /**
     * Accepts an optional minus sign, digits and an optional dot fraction: "-12" and "3.5" pass,
     * while "1,5", ".5" and the empty string do not. Used to guard number parsing of server
     * fields.
     */
    public static boolean isNumeric(String texto) {
        return texto.matches("-?\\d+(\\.\\d+)?");
    }

    // Devuelve false cuando se debe cerrar la conexión por reenvíos.
    static synchronized boolean checkQueueTimeouts() {
        // Called by the writer thread every 300 ms. An entry with sentAt 0 is sent now; after 10
        // seconds without a reply cnt drops by one and sentAt is cleared so the next pass resends
        // it. With the default 6 attempts an unanswered command is sent six times over about a
        // minute before onMessageExpired runs and the queue shifts up.
        boolean res = true;
        if (colaMensajes[0].cnt <= 0) {
            return true;
        }
        if (colaMensajes[0].getSentAt() == 0L) {
            sendFirstQueued();
        }
        // Math.abs also treats a clock that moved back by 10 seconds or more as a timeout.
        if (Math.abs(millisToSeconds(nowMillis() - colaMensajes[0].getSentAt())) >= 10L) {
            colaMensajes[0].cnt--;
            colaMensajes[0].setSentAt(0L);
            if (colaMensajes[0].cnt == 0) {
                onMessageExpired(colaMensajes[0].getRaw());
                shiftQueueUp(0);
            }
            colaMensajes[0].sends++;
            // sends counts timeouts; with maxReenvios 3, the third and sixth timeouts make the
            // caller close the connection, while the entry itself stays queued for the next
            // socket.
            if (maxReenvios > 0 && colaMensajes[0].sends % maxReenvios == 0) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Sends START_TTS, command 7, which creates the speech engine unless one already exists.
     */
    public static void requestStartTts(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.START_TTS");
        context.startService(intent);
    }

    private synchronized void onKeepAlive() {
    }

    /**
     * Reads the persisted flag, so it survives a process restart; it needs prefs, which onCreate
     * sets before calling it.
     */
    private boolean isStartedFlag() {
        return getPref("isStarted", "FALSE").equals("TRUE");
    }

    /**
     * Sends STOP_TTS, command 8, which shuts speech down and remembers it as disabled.
     */
    public static void requestStopTts(Context context) {
        Intent intent = new Intent(context, CliSrv.class);
        intent.setAction("com.fensavel.gael_clientes.taxipuerto.STOP_TTS");
        context.startService(intent);
    }

    // Elimina los chats que ya no pertenecen a los pedidos vigentes.
    public static void pruneChatList(String vigentes) {
        // chatlist is a comma-separated list of chat IDs. IDs not found in vigentes lose their
        // stored messages and unread counter, the rest keep their order; for example chatlist 7,9
        // with vigentes 9 becomes 9 and chatstore_7 is removed.
        Context context = appContext;
        int i = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        String lista = sharedPreferences.getString("chatlist", "");
        // Nothing stored, nothing to prune.
        if (lista.length() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        try {
            while (true) {
                String chat = getCsvField(lista, i);
                // getCsvField returns an empty string past the last field, which ends the scan.
                if (chat.length() == 0) {
                    break;
                }
                if (csvContains(chat, vigentes)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(chat);
                } else {
                    sharedPreferences.edit().remove("chatstore_" + chat).apply();
                    clearPendingVr(chat);
                }
                i++;
            }
        } catch (Exception e) {
        }
        SharedPreferences.Editor editor;
        // An emptied list removes the key, so later reads get the empty default.
        if (builder.length() == 0) {
            editor = sharedPreferences.edit().remove("chatlist");
        } else {
            // An unchanged list needs no write.
            if (builder.toString().equals(lista)) {
                return;
            }
            editor = sharedPreferences.edit().putString("chatlist", builder.toString());
        }
        editor.apply();
    }

    /**
     * Adds a command at the first free slot with reintentos attempts, 0 meaning 6. An identical
     * command still pending is not added twice and a full queue drops the new one. The text sent
     * has contadorMensajes spliced in after the first three characters, so commands must start
     * with a two-letter code and a comma: QP,R becomes QP,12,R when the counter reaches 12.
     */
    public static synchronized void enqueueMessage(String mensaje, int reintentos) {
        if (mensaje == null) {
            return;
        }
        initQueue();
        // Any new request wakes a suspended session so the command can be sent.
        resumeIfSuspended();
        for (int i = 0; i < 50; i++) {
            if (colaMensajes[i].getRaw().equals(mensaje) && colaMensajes[i].cnt > 0) {
                return;
            }
        }
        int libre = 0;
        // Finding the first cnt 0 slot relies on live entries being packed at the front.
        while (colaMensajes[libre].cnt != 0) {
            if (++libre >= 50) {
                return;
            }
        }
        int cantidad = reintentos == 0 ? 6 : reintentos;
        colaMensajes[libre].setRaw(mensaje);
        contadorMensajes++;
        String numerado = mensaje.substring(0, 3) + String.valueOf(contadorMensajes) + "," + mensaje.substring(3);
        colaMensajes[libre].setText(numerado);
        colaMensajes[libre].cnt = cantidad;
        colaMensajes[libre].sends = 0;
        colaMensajes[libre].setSentAt(0L);
    }

    public static void clearAddress() {
        OrigenCalle = "";
        OrigenAltura = "";
        OrigenEsquina = "";
        Direccion = "";
        PedidoPrevio = "";
        DemoraEstimada = "";
        AvisoRapido = "";
        OrigenLat = "";
        OrigenLng = "";
        DireccionComent = "";
        MotivoBloqueo = "";
        ErrorAuth = "";
        ErrorDireccion = "";
    }

    /**
     * Puts a command at the head so it is the next one sent, moving every other entry down one
     * slot and overwriting slot 49. It does not check for duplicates, which is why sendLogin
     * checks isQueued first; sentAt 0 makes checkQueueTimeouts send it on the writer's next pass.
     */
    public static synchronized void enqueueFirst(String mensaje, int reintentos) {
        resumeIfSuspended();
        initQueue();
        if (reintentos == 0) {
            reintentos = 6;
        }
        for (int i = 49; i > 0; i--) {
            copyQueueEntry(i - 1, i);
        }
        contadorMensajes++;
        colaMensajes[0].setRaw(mensaje);
        String numerado = mensaje.substring(0, 3) + String.valueOf(contadorMensajes) + "," + mensaje.substring(3);
        colaMensajes[0].setText(numerado);
        colaMensajes[0].cnt = reintentos;
        colaMensajes[0].sends = 0;
        colaMensajes[0].setSentAt(0L);
    }

    /**
     * Zeroing ultVerif lets canVerify allow a new request at once; commit writes it synchronously.
     */
    public static void clearVerifyTime() {
        appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).edit().putLong("ultVerif", 0L).commit();
    }

    /**
     * Called when a queued command used up all attempts. Only an expired cancellation, QP,C, gets
     * user feedback: a notification through the service, a spoken message if speech is on, and
     * estadoCancelacion 2.
     */
    static void onMessageExpired(String mensaje) {
        envioFallido = true;
        if (getCsvField(mensaje, 0).equals("QP") && getCsvField(mensaje, 1).equals("C")) {
            requestNotification(appContext, "No se pudo cancelar su pedido",
                    "Por favor, comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n",
                    new StringBuilder().append("No se ha podido enviar la cancelaci\u00f3n de su pedido. ")
                    .append("Por favor, comun\u00edquese con la empresa para avisar sobre la cancelaci\u00f3n")
                    .toString());
            estadoCancelacion = 2;
        }
    }

    public static List<ChatMessage> loadChatMessages(String chat) {
        List<ChatMessage> list = new ArrayList<>();
        String[] entradas = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).getString("chatstore_" + chat, "").split("\\|");
        for (String entrada : entradas) {
            String[] partes = entrada.split("@");
            if (partes.length >= 3) {
                ChatMessage mensaje = new ChatMessage(new String(ActivityStateHelper.decodeBytes(partes[0])), partes[1].equals("1"), partes[2]);
                mensaje.setTime(Long.parseLong(partes[3]));
                if (partes.length > 4) {
                    mensaje.setStatus(Long.parseLong(partes[4]));
                }
                list.add(mensaje);
            }
        }
        return list;
    }

    /**
     * Resets the quote state to pending and asks for a PC1 quote from the given origin to the
     * Destino fields currently set; the answer arrives in the RZ,PC1 branch of processServerReply.
     */
    public static void requestQuote(long latitud, long longitud) {
        CliSrv.hPC1 = -1;
        intentosPC1 = -1;
        DestinoInfo = "";
        DestinoDetalle = "";
        DestinoExtra = "";
        enqueueMessage("QZ,PC1,N," + latitud + "," + longitud + "," + DestinoCalle + "," + DestinoAltura + "," + DestinoEsquina + ",\"" + DestinoDireccion + "\",\"" + DestinoNota + "\"", 0);
    }

    /**
     * Reads the stored map defaults only once per process: after the first call, or after login
     * data fills str_Def_Lat, the static values win. Missing keys give coordinates of "0", zoom 15
     * and no server list.
     */
    static void loadDefaults(Context context) {
        appContext = context;
        if (str_Def_Lat.length() == 0) {
            SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
            str_Def_Lat = sps.getString("str_Def_Lat", "0");
            str_Def_Lng = sps.getString("str_Def_Lng", "0");
            OSM = sps.getString("OSM", "");
            Def_Zoom = sps.getInt("Def_Zoom", 15);
        }
    }

    private void logEvent(String msg) {
    }

    /**
     * estadoCancelacion stays 255 until the RP,C reply arrives or the command expires in the
     * queue.
     */
    public static void cancelOrder(String idPedido) {
        envioFallido = false;
        estadoCancelacion = 255;
        TiempoPing = nowMillis();
        enqueueMessage("QP,C," + idPedido, 0);
    }

    private void logError(String msg) {
        Log.e("CliSrv", msg);
    }

    /**
     * Rebuilds historial from keys numbered 0 to hist_elem - 1; keys beyond the count are never
     * read, so shrinking the list only needs a smaller count.
     */
    static void loadHistory(Context context) {
        SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        int elementos = sps.getInt("hist_elem", 0);
        historial.clear();
        if (elementos == 0) {
            return;
        }
        for (int i = 0; i < elementos; i++) {
            DirItem item = new DirItem();
            item.Direccion = sps.getString("dir" + i, "");
            item.DireccionCod = sps.getString("cod" + i, "");
            item.CompCod = sps.getString("alt" + i, "");
            item.DireccionEsq1 = sps.getString("esq" + i, "");
            item.DireccionEsq2 = sps.getString("extra" + i, "");
            historial.add(item);
        }
    }

    /**
     * Unread counter per chat, kept in preferences so it survives restarts; this removes it when
     * the chat is on screen or pruned.
     */
    public static void clearPendingVr(String chat) {
        appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).edit().remove("chatstore_pend_vr_" + chat).apply();
    }

    /**
     * Reads the unread count for a chat; 0 when none was stored.
     */
    public static long getPendingVr(String chat) {
        return appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).getLong("chatstore_pend_vr_" + chat, 0L);
    }

    /**
     * Screens listening locally refresh their login indicator when they receive this.
     */
    private void broadcastLoginStatus() {
        broadcastIntent(new Intent("act.update.login.status"));
    }

    /**
     * Called when a driver message arrives for a chat that is not on screen.
     */
    public static void incrementPendingVr(String chat) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        long pendientes = sharedPreferences.getLong("chatstore_pend_vr_" + chat, 0L) + 1L;
        sharedPreferences.edit().putLong("chatstore_pend_vr_" + chat, pendientes).apply();
    }

    /**
     * Marks that login must be sent again on the next connection, unless Didver is 2, and tells
     * screens to refresh.
     */
    private void resetConnState() {
        if (Didver != 2) {
            Didver = 0;
        }
        broadcastLoginStatus();
    }

    /**
     * hPA returns to -1 until the RZ,PA reply sets it to 0 or 1.
     */
    public static void requestPA() {
        hPA = -1;
        dPA = "";
        enqueueMessage("QZ,PA", 0);
    }

    public static void resetPC1State() {
        hPC1 = -1;
        intentosPC1 = -1;
        DestinoInfo = "";
        DestinoDetalle = "";
        DestinoCalle = "";
        DestinoDireccion = "";
        DestinoValido = false;
        DestinoAltura = "";
        DestinoEsquina = "";
        DestinoNota = "";
        DestinoExtra = "";
    }

    /**
     * True only if a rating was sent at some point, so _fecha_calif is set, and at least 86400
     * seconds, one day, have passed since markRatingRequested stored _fecha_pedido_calif. A
     * missing _fecha_pedido_calif reads as 0, so the elapsed time is the whole clock value and the
     * check passes.
     */
    public static boolean shouldAskRating(Context context) {
        SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        if (sps.getLong("_fecha_calif", 0L) == 0L) {
            return false;
        }
        long fechaPedido = sps.getLong("_fecha_pedido_calif", 0L);
        return millisToSeconds(nowMillis() - fechaPedido) >= 86400L;
    }

    /**
     * Float.parseFloat throws if the login data stored a non-numeric def_lat.
     */
    public static float getDefaultLat(Context context) {
        appContext = context;
        loadDefaults(context);
        return Float.parseFloat(str_Def_Lat);
    }

    /**
     * Linear search by order ID; an unknown ID gets a new OrderItem appended, so position replies
     * for orders not listed yet still have somewhere to go.
     */
    public static OrderItem findOrCreateOrder(String id) {
        for (int i = 0; i < Pedidos.size(); i++) {
            if (Pedidos.get(i).IdPedido.equals(id)) {
                return Pedidos.get(i);
            }
        }
        OrderItem nuevo = new OrderItem();
        nuevo.IdPedido = id;
        Pedidos.add(nuevo);
        return Pedidos.get(Pedidos.size() - 1);
    }

    public static float getDefaultLng(Context context) {
        appContext = context;
        loadDefaults(context);
        return Float.parseFloat(str_Def_Lng);
    }

    /**
     * Does nothing without a session ID or while a QL command is already queued. The login goes to
     * the head of the queue with 999 attempts so it precedes other commands, and Didver 3 stops
     * the writer loop from queuing it again.
     */
    private void sendLogin() {
        if (getSessionId().length() != 0) {
            if (isQueued("QL")) {
                return;
            }
            loginOk = false;
            enqueueFirst("QL," + getSessionId() + "," + getVersionInfo(), 999);
            Didver = 3;
            broadcastLoginStatus();
        }
    }

    /**
     * The guard matters because the receiver is registered only when a session starts, and
     * unregistering it twice would throw; the flag is cleared before the thread is aborted so
     * reconnect paths already see the session as stopped.
     */
    private synchronized void stopConnection() {
        if (!isStarted) {
            return;
        }
        setStarted(false);
        isStarted = false;
        unregisterReceiver(receiver);
        stopTicking();
        ConnectionThread actual = connection;
        if (actual != null) {
            actual.abortConnection();
            connection = null;
        }
    }

    /**
     * Entry point for the RECONNECT command and for scheduleReconnect; clearing suspendido and
     * refreshing TiempoPing keeps the monitor from suspending again at once.
     */
    private void resetAndReconnect() {
        suspendido = false;
        TiempoPing = nowMillis();
        ultReconexion = nowMillis();
        reconnectIfNeeded();
    }

    // Fecha empaquetada en formato DOS.
    private static long parseServerDate(long fecha) {
        // Bits 25 to 31 hold years since 1980, and adding 80 gives the years since 1900 that this
        // Date constructor takes; bits 21 to 24 hold the month from 1, hence the minus one; then
        // day, hour and minute fields; the low 5 bits hold seconds halved, so shifting left once
        // and masking with 0x3e doubles them, a low field of 15 giving 30 seconds. The result is
        // read in the local time zone.
        return new Date((int) ((fecha >> 25 & 0x7fL) + 80L), (int) ((fecha >> 21 & 0xfL) - 1L), (int) (fecha >> 16 & 0x1fL),
                (int) (0x1fL & fecha >> 11), (int) (fecha >> 5 & 0x3fL), (int) (fecha << 1 & 0x3eL)).getTime();
    }

    /**
     * Returns an encoded JSON description of the first trip plus the route figures, or an empty
     * string when no distance is known or there is no trip. It is sent as one CSV field of QD,D,
     * so a comma in the encoded text would shift the fields after it.
     */
    public static String buildRouteJson() {
        String res = "";
        if (rutaDistancia != -1L) {
            try {
                if (trips.size() > 0) {
                    JSONObject object = new JSONObject();
                    JSONObject ruta = new JSONObject();
                    JSONArray puntos = new JSONArray();
                    for (int i = 0; i < trips.get(0).puntos.size(); i++) {
                        JSONObject punto = new JSONObject();
                        punto.put("lat", String.valueOf(trips.get(0).puntos.get(i).latitude));
                        punto.put("lng", String.valueOf(trips.get(0).puntos.get(i).longitude));
                        puntos.put(punto);
                    }
                    ruta.put("a", puntos);
                    ruta.put("sllat", trips.get(0).origenPos.latitude);
                    ruta.put("sllng", trips.get(0).origenPos.longitude);
                    ruta.put("sadr", trips.get(0).origen);
                    ruta.put("eadr", trips.get(0).destino);
                    ruta.put("ellat", trips.get(0).destinoPos.latitude);
                    ruta.put("ellng", trips.get(0).destinoPos.longitude);
                    ruta.put("d", rutaDistancia);
                    ruta.put("t", rutaTiempo);
                    ruta.put("v", rutaValor);
                    ruta.put("oc", OrigenCalle);
                    ruta.put("oa", OrigenAltura);
                    ruta.put("oe", OrigenEsquina);
                    ruta.put("dc", DestinoCalle);
                    ruta.put("da", DestinoAltura);
                    ruta.put("de", DestinoEsquina);
                    object.put("p", ruta);
                    res = object.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res.length() > 0 ? ActivityStateHelper.encodePayload(res) : res;
    }

    /**
     * Asks for the detail of one ride's rating; the reply fills Informacion.
     */
    public static void requestRatingInfo(long idVr) {
        ultEnvioCalif = nowMillis();
        envioFallido = false;
        TiempoPing = nowMillis();
        enqueueMessage("QC,I," + idVr, 0);
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Skips when Ratings is already loaded, Didld 2, or when a rating command went out less than 2
     * seconds ago.
     */
    public static void requestRatings() {
        if (Didld == 2) {
            return;
        }
        if (millisToSeconds(nowMillis() - ultEnvioCalif) < 2L) {
            return;
        }
        ultEnvioCalif = nowMillis();
        envioFallido = false;
        TiempoPing = nowMillis();
        Didld = 0;
        enqueueMessage("QC,L", 0);
    }

    //Permite obtener los servidores OpenStreetMaps
    public static String[] getOsmServers(Context context) {
        // Splits the pipe-separated list and trims each entry; an empty list yields one empty
        // string, not an empty array.
        appContext = context;
        loadDefaults(context);
        String[] result = OSM.split("\\|");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    /**
     * At most one refresh every 10 seconds; the writer also calls this as its keep-alive while
     * orders exist.
     */
    public static void sendRefreshRequest() {
        if (!canRefresh()) {
            return;
        }
        ultRefresco = nowMillis();
        TiempoPing = nowMillis();
        envioFallido = false;
        enqueueMessage("QP,R", 0);
    }

    /**
     * The caller supplies the rating fields already comma-joined; the RC,C reply broadcasts
     * success or failure.
     */
    public static void sendRating(String datos) {
        ultEnvioCalif = nowMillis();
        envioFallido = false;
        TiempoPing = nowMillis();
        enqueueMessage("QC,C," + datos, 0);
    }

    /**
     * At most one query every 5 seconds and none while one is pending, estadoMovilActual 255; 999
     * attempts keep it queued across reconnects.
     */
    public static void sendPositionRequest() {
        if (!puedeConsultarMovil()) {
            return;
        }
        if (estadoMovilActual == 255) {
            return;
        }
        envioFallido = false;
        estadoMovilActual = 255;
        ultConsultaMovil = nowMillis();
        TiempoPing = nowMillis();
        enqueueMessage("QP,DP," + idPedidoActual, 999);
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Only the newest order request waits in the queue, since any pending QD,D is removed first.
     * The last field joins latitude, longitude and the encoded location comment with pipes so they
     * travel as one CSV field.
     */
    public static void sendOrderRequest(String datos, String comentario) {
        envioFallido = false;
        resCar = 255;
        TiempoPing = nowMillis();
        removeQueued("QD", "D");
        enqueueMessage("QD,D," + OrigenCalle + "," + OrigenAltura + "," + datos + ",\"" + comentario + "\"," + cornerCode + "," + buildRouteJson() + "," + OrigenLat + "|" + OrigenLng + "|"
                + ActivityStateHelper.encodeBytes(DireccionComent.getBytes()), 0);
    }

    /**
     * Splits on commas followed by an even number of double quotes, meaning commas outside quoted
     * text, and keeps trailing empty fields. A field starting with a quote loses its first and
     * last characters. For QD,S,"a,b",5 field 2 is a,b and field 3 is 5; an index past the end
     * gives an empty string.
     */
    public static String getCsvField(String csv, int pos) {
        if (csv == null) {
            return "";
        }
        if (csv.length() == 0) {
            return "";
        }
        String[] elementos = csv.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (elementos.length <= pos) {
            return "";
        }
        if (elementos[pos] != null && elementos[pos].length() != 0) {
            if (elementos[pos].charAt(0) == '"') {
                elementos[pos] = elementos[pos].substring(1, elementos[pos].length() - 1);
            }
            if (elementos[pos].length() > 0 && elementos[pos].charAt(elementos[pos].length() - 1) == '"') {
                elementos[pos] = elementos[pos].substring(0, elementos[pos].length());
            }
            return elementos[pos];
        }
        return "";
    }

    /**
     * A single attempt only; the reply sets fotoRecibida once the URL is stored.
     */
    public static void requestPhoto() {
        fotoRecibida = false;
        fotoPendiente = false;
        TiempoPing = nowMillis();
        enqueueMessage("QP,F," + idPedidoActual, 1);
    }

    /**
     * Replaces any pending suggestion request with the new text. With no street selected and no
     * locality the command is QD,S,"av",, and with street code 12 and locality 3 it is
     * QD,S,"av",12,3.
     */
    public static void requestSuggestions(String texto) {
        String entrecomillado = "\"" + texto + "\"";
        envioFallido = false;
        ultSuggst = 255;
        TiempoPing = nowMillis();
        removeQueued("QD", "S");
        String conCodigo = entrecomillado + ",";
        String conLocalidad = (streetSelected ? conCodigo + streetCode : conCodigo) + ",";
        enqueueMessage("QD,S," + (localidadSeleccionada != -1 ? conLocalidad + localidadSeleccionada : conLocalidad), 1);
    }

    /**
     * Allows a new SMS verification when none is stored or at least 300 seconds have passed.
     */
    public static boolean canVerify(Context context) {
        long segundos = secondsSinceVerification(context);
        return segundos == 0L || segundos >= 300L;
    }

    /**
     * Uses the number saved by requestVerification, with the same underscore prefix inside quotes.
     */
    public static void sendVerificationCode(String codigo) {
        envioFallido = false;
        TiempoPing = nowMillis();
        enqueueMessage("QR,V,\"_" + ultNumero + "\"," + codigo, 0);
    }

    /**
     * Removes only the first entry with that display text, then rewrites the count and every
     * remaining slot so the numbered keys stay contiguous.
     */
    static void removeFromHistory(Context context, String direccion) {
        SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        loadHistory(context);
        int size = historial.size();
        boolean encontrado = false;
        for (int i = 0; i < size; i++) {
            if (historial.get(i).Direccion.equals(direccion)) {
                historial.remove(i);
                encontrado = true;
                break;
            }
        }
        if (!encontrado) {
            return;
        }
        sps.edit().putInt("hist_elem", historial.size()).apply();
        for (int i = 0; i < historial.size(); i++) {
            sps.edit().putString("dir" + i, historial.get(i).Direccion).apply();
            sps.edit().putString("cod" + i, historial.get(i).DireccionCod).apply();
            sps.edit().putString("alt" + i, historial.get(i).CompCod).apply();
            sps.edit().putString("esq" + i, historial.get(i).DireccionEsq1).apply();
            sps.edit().putString("extra" + i, historial.get(i).DireccionEsq2).apply();
        }
    }

    /**
     * Map-based variant: the map position travels as an encoded mapX|mapY field, followed by the
     * second corner text.
     */
    public static void validateAddress(String direccion, String codCalle, String altura, String codEsquina, String esquina, String esquina2) {
        String extra = mapX + "|" + mapY;
        envioFallido = false;
        requestStatus = 255;
        ErrorAuth = "";
        ErrorDireccion = "";
        OrigenCalle = "";
        OrigenAltura = "";
        OrigenEsquina = "";
        Direccion = direccion;
        TiempoPing = nowMillis();
        removeQueued("QD", "V");
        enqueueMessage("QD,V,\"" + direccion + "\"," + codCalle + "," + altura + "," + codEsquina + ",\"" + esquina + "\"," + localidadSeleccionada + ","
                + ActivityStateHelper.encodeBytes(extra.getBytes()) + ",\"" + esquina2 + "\"", 0);
    }

    /**
     * Wakes a suspended session: the old thread is aborted, host rotation restarts at the first
     * server, and a RECONNECT intent opens a new socket, which needs appContext to be set.
     */
    static void resumeIfSuspended() {
        if (suspendido) {
            suspendido = false;
            TiempoPing = nowMillis();
            iServer = 0;
            ConnectionThread actual = connection;
            if (actual != null) {
                actual.abortConnection();
                connection = null;
            }
            requestReconnect(appContext);
        }
    }

    /**
     * Variant without a corner: both corner fields are sent empty and the free text goes encoded
     * at the end.
     */
    public static void validateAddress(String direccion, String codCalle, String altura, String texto) {
        envioFallido = false;
        requestStatus = 255;
        ErrorAuth = "";
        ErrorDireccion = "";
        OrigenCalle = "";
        OrigenAltura = "";
        OrigenEsquina = "";
        Direccion = direccion;
        TiempoPing = nowMillis();
        removeQueued("QD", "V");
        enqueueMessage("QD,V,\"" + direccion + "\"," + codCalle + "," + altura + ",,," + localidadSeleccionada + ",\"" + ActivityStateHelper.encodeBytes(texto.getBytes())
                + "\"", 0);
    }

    /**
     * Drops every entry whose command and subcommand match, an empty subcommand matching any. The
     * index does not advance after a removal because the next entry has just moved into it.
     */
    static void removeQueued(String comando, String subcomando) {
        if (colaMensajes == null) {
            return;
        }
        if (colaMensajes[0] == null) {
            return;
        }
        int i = 0;
        while (i < 50) {
            String raw = colaMensajes[i].getRaw();
            if (getCsvField(raw, 0).equals(comando) && (getCsvField(raw, 1).equals(subcomando) || subcomando.length() == 0)) {
                shiftQueueUp(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Variant with a corner code but no corner text.
     */
    public static void validateAddress(String direccion, String codCalle, String altura, String codEsquina, String texto) {
        envioFallido = false;
        requestStatus = 255;
        ErrorAuth = "";
        ErrorDireccion = "";
        OrigenCalle = "";
        OrigenAltura = "";
        OrigenEsquina = "";
        Direccion = direccion;
        TiempoPing = nowMillis();
        removeQueued("QD", "V");
        enqueueMessage("QD,V,\"" + direccion + "\"," + codCalle + "," + altura + "," + codEsquina + ",," + localidadSeleccionada + ",\""
                + ActivityStateHelper.encodeBytes(texto.getBytes()) + "\"", 0);
    }

    /**
     * A suspended session that went stale loses its thread first. A new thread is started only
     * while the session is started and none is referenced, so repeated calls from the receiver,
     * RECONNECT and scheduleReconnect do not open parallel sockets.
     */
    private synchronized void reconnectIfNeeded() {
        if (isConnectionStale()) {
            ConnectionThread actual = connection;
            if (actual != null) {
                actual.abortConnection();
            }
            connection = null;
        }
        if (isStarted && connection == null) {
            if (!ContactoServidor && Didver != 2) {
                Didver = 0;
            }
            logEvent("Reconectando...");
            (connection = new ConnectionThread(getServerHost(), 1902)).start();
        }
    }

    /**
     * Stores the time and number before sending, so canVerify blocks another request for 300
     * seconds, and starts the SMS retriever through the service; the trailing 1 or 0 marks a
     * resend.
     */
    public static void requestVerification(String numero, boolean reenviar) {
        SharedPreferences sps = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        sps.edit().putLong("ultVerif", nowMillis()).apply();
        sps.edit().putString("ultNumero", numero).commit();
        verifEstado = 1;
        requestStartSms(appContext);
        CliSrv.ultNumero = numero;
        envioFallido = false;
        tiempoVerif = TiempoPing = nowMillis();
        sClientVerID = "";
        String mensaje = "QR,R,\"_" + numero + "\",";
        String conHash = mensaje + "APP_HASH_PLACEHOLDER";
        String conSeparador = conHash + ",";
        enqueueMessage(conSeparador + (reenviar ? "1" : "0"), 0);
    }

    /**
     * Start time for the one-day wait in shouldAskRating.
     */
    public static void markRatingRequested() {
        appContext.getSharedPreferences("CliSrv", MODE_PRIVATE).edit().putLong("_fecha_pedido_calif", nowMillis()).apply();
    }

    /**
     * Appends the chat ID unless present; the do-while reads one field past the last, an empty
     * string, which ends the search.
     */
    public static void addChatRecipient(String chat) {
        Context context = appContext;
        int i = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        String lista = sharedPreferences.getString("chatlist", "");
        String actual;
        do {
            actual = getCsvField(lista, i);
            if (actual.equals(chat)) {
                return;
            }
            i++;
        } while (actual.length() > 0);
        String nueva = (lista.length() > 0 ? lista + "," : lista) + chat;
        sharedPreferences.edit().putString("chatlist", nueva).apply();
    }

    /**
     * Moves every later entry up one slot and clears slot 49, keeping live entries packed at the
     * front.
     */
    static synchronized void shiftQueueUp(int desde) {
        if (colaMensajes == null) {
            return;
        }
        for (int i = desde; i < 49; i++) {
            copyQueueEntry(i + 1, i);
        }
        colaMensajes[49].cnt = 0;
        colaMensajes[49].sends = 0;
        colaMensajes[49].setText("");
        colaMensajes[49].setRaw("");
        colaMensajes[49].setSentAt(0L);
    }

    /**
     * Each line goes out as A plus the encoded text and a newline; onServerMessage decodes
     * incoming lines starting with A the same way. Any write resets the idle counter.
     */
    public static void queueOutgoing(String mensaje) {
        if (mensaje == null) {
            return;
        }
        if (mensaje.length() == 0) {
            return;
        }
        String codificado = "A" + ActivityStateHelper.encode(mensaje);
        invisibleQueries = 0L;
        String linea = codificado + "\n";
        OutgoingText.getAndUpdate(t -> t != null ? t + linea : linea);
    }

    /**
     * sentAt is stamped before the text is handed over, which starts the 10-second reply timer in
     * checkQueueTimeouts.
     */
    static void sendFirstQueued() {
        Date date = new Date();
        colaMensajes[0].setSentAt(date.getTime());
        queueOutgoing(colaMensajes[0].getText());
    }

    /**
     * An empty stored ID keeps whatever session is already in memory.
     */
    private void loadSessionId() {
        String id = getPref("ID", "");
        if (id.length() > 0) {
            setSessionId(id);
        }
    }

    /**
     * Stores the message locally first, then queues it with 999 attempts; the ID
     * tipo$indice$vr$time comes back encoded in the RZ,MSGVR reply, which marks it delivered or
     * failed.
     */
    public static void sendChatMessage(String vr, int indice, String tipo, String extra, String texto) {
        String id = tipo + "$" + indice + "$" + vr + "$" + nowMillis();
        ChatMessage nuevo = new ChatMessage(texto, true, id);
        List<ChatMessage> list = loadChatMessages(vr);
        list.add(nuevo);
        list.get(indice).setStatus(1L);
        saveChatMessages(vr, list);
        addChatRecipient(vr);
        TiempoPing = nowMillis();
        enqueueMessage("QZ,MSGVR," + vr + "," + tipo + "," + ActivityStateHelper.encodeBytes(texto.getBytes()) + ","
                + ActivityStateHelper.encodeBytes(id.getBytes()), 999);
    }

    /**
     * Writes the layout loadChatMessages reads, replacing the whole stored history of the chat.
     */
    public static void saveChatMessages(String chat, List<ChatMessage> list) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("CliSrv", MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            ChatMessage mensaje = list.get(i);
            String texto = ActivityStateHelper.encodeBytes(mensaje.getText().getBytes()) + "@";
            String entrada = texto + (mensaje.isMine() ? "1@" : "0@") + mensaje.getId() + "@" + mensaje.getTime() + "@" + mensaje.getStatus();
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append(entrada);
        }
        sharedPreferences.edit().putString("chatstore_" + chat, builder.toString()).apply();
    }

    //Guarda los valores por defecto.
    static void saveDefaults(Context context) {
        // Nothing is written until login data or loadDefaults has filled the coordinates.
        if (str_Def_Lat.length() != 0) {
            try {
                context.getSharedPreferences("CliSrv", MODE_PRIVATE).edit().putString("str_Def_Lat", str_Def_Lat).putString("str_Def_Lng", str_Def_Lng)
                        .putInt("Def_Zoom", Def_Zoom).putString("OSM", OSM).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops at the first empty field, so an empty item never matches and entries after an empty
     * field are not seen.
     */
    static boolean csvContains(String item, String csv) {
        int i = 0;
        while (true) {
            String actual = getCsvField(csv, i);
            if (actual.length() == 0) {
                return false;
            }
            if (actual.equals(item)) {
                return true;
            }
            i++;
        }
    }

    static long nowMillis() {
        return new Date().getTime();
    }

    /**
     * Truncates: 1999 ms gives 1 second, so every seconds threshold in this class needs the full
     * number of whole seconds.
     */
    static long millisToSeconds(long millis) {
        return millis / 1000L;
    }

    //Obtiene el tipo de ícono a mostrar según la versión del SO
    private int getStatusIconRes() {
        // Picks the icon resource by API level LOLLIPOP.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? com.fensavel.gael_clientes.taxipuerto.R.drawable.not_movil
                : com.fensavel.gael_clientes.taxipuerto.R.drawable.not_movil_legado;
    }

    /**
     * An entry matching on code, height, corner and extra is replaced in place even if its display
     * text differs; otherwise the first slot with an empty code is reused, or the item is
     * appended. Every slot is then rewritten with one apply per key.
     */
    static void saveToHistory(Context context, String direccion, String codigo, String altura, String esquina, String extra) {
        SharedPreferences sps = context.getSharedPreferences("CliSrv", MODE_PRIVATE);
        loadHistory(context);
        int size = historial.size();
        boolean encontrado = false;
        int vacio = -1;
        for (int i = 0; i < size; i++) {
            if (historial.get(i).DireccionCod.equals(codigo) && historial.get(i).CompCod.equals(altura) && historial.get(i).DireccionEsq1.equals(esquina)
                    && historial.get(i).DireccionEsq2.equals(extra)) {
                DirItem item = new DirItem();
                item.Direccion = direccion;
                item.DireccionCod = codigo;
                item.CompCod = altura;
                item.DireccionEsq1 = esquina;
                item.DireccionEsq2 = extra;
                historial.set(i, item);
                encontrado = true;
            }
            if (historial.get(i).DireccionCod.equals("") && vacio == -1) {
                vacio = i;
            }
        }
        if (!encontrado) {
            DirItem item = new DirItem();
            item.Direccion = direccion;
            item.DireccionCod = codigo;
            item.CompCod = altura;
            item.DireccionEsq1 = esquina;
            item.DireccionEsq2 = extra;
            if (vacio != -1) {
                historial.set(vacio, item);
            } else {
                historial.add(item);
            }
        }
        sps.edit().putInt("hist_elem", historial.size()).apply();
        for (int i = 0; i < historial.size(); i++) {
            sps.edit().putString("dir" + i, historial.get(i).Direccion).apply();
            sps.edit().putString("cod" + i, historial.get(i).DireccionCod).apply();
            sps.edit().putString("alt" + i, historial.get(i).CompCod).apply();
            sps.edit().putString("esq" + i, historial.get(i).DireccionEsq1).apply();
            sps.edit().putString("extra" + i, historial.get(i).DireccionEsq2).apply();
        }
    }

    /**
     * Writes the persisted flag and the in-memory one together.
     */
    private void setStarted(boolean status) {
        setPref("isStarted", status ? "TRUE" : "FALSE");
        isStarted = status;
    }

    /**
     * At most one refresh every 10 whole seconds.
     */
    public static boolean canRefresh() {
        return millisToSeconds(nowMillis() - ultRefresco) >= 10L;
    }

    /**
     * Always reloads the session ID, but registers the receiver and opens a socket only when the
     * session was stopped; later calls return at once. It returns true in every case.
     */
    private synchronized boolean startConnection() {
        resInicio = true;
        loadSessionId();
        if (isStarted) {
            return true;
        }
        setStarted(true);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        (connection = new ConnectionThread(getServerHost(), 1902)).start();
        return true;
    }

    /**
     * Starts listening for a verification SMS through the Play services SMS Retriever; success or
     * failure is only logged here.
     */
    public void registerSmsRetriever() {
        Task<Void> task = (smsClient = SmsRetriever.getClient(appContext)).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("CliSrv", "Successfully started retriever");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CliSrv", "Failed to start retriever");
            }
        });
    }

    /**
     * Never stale while the session is active. A suspended session is stale at once without a
     * network, otherwise 30 seconds after UltimaEspera; the socket loops use this to stop sending
     * and reading.
     */
    boolean isConnectionStale() {
        if (!suspendido) {
            return false;
        }
        if (!isNetworkConnected(appContext)) {
            return true;
        }
        return millisToSeconds(nowMillis() - UltimaEspera) >= 30L;
    }

    /**
     * Maps the intent action to a command number and runs the commands that need no notification;
     * onStartCommand handles 14 and 15 afterwards. A null intent, how Android restarts a sticky
     * service, counts as START, while an unrecognised action counts as STOP; 6 and 10 have no
     * branch here.
     */
    public int handleCommand(Intent intent) {
        int comando;
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("com.fensavel.gael_clientes.taxipuerto.STOP")) {
                comando = 0;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.START")) {
                comando = 1;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.KEEP_ALIVE")) {
                comando = 2;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.RECONNECT")) {
                comando = 3;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.SAVE_STATUS")) {
                comando = 4;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.RESTORE_STATUS")) {
                comando = 5;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.NOTIFICATION")) {
                comando = 6;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.START_TTS")) {
                comando = 7;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.STOP_TTS")) {
                comando = 8;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.USE_TTS")) {
                comando = 9;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.CLEAR_ADDRESS")) {
                comando = 10;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.START_SMS")) {
                comando = 11;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.STOP_SMS")) {
                comando = 12;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.NOTIFY_GEN")) {
                comando = 13;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.STOPSVC")) {
                comando = 14;
            } else if (action.equals("com.fensavel.gael_clientes.taxipuerto.STARTSVC")) {
                comando = 15;
            } else {
                comando = 0;
            }
        } else {
            logEvent("El servicio no se inicio con intent!!!");
            comando = 1;
        }
        // Stop order: speech off, session saved, socket closed, notifications cleared, monitor
        // ended, then the service stops itself.
        if (comando == 0) {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
            resInicio = false;
            saveSessionId();
            stopConnection();
            notMan.cancelAll();
            ConnectionMonitor actual = monitor;
            if (actual != null) {
                actual.stopMonitor();
                monitor = null;
            }
            stopForeground(true);
            stopSelf();
        } else if (comando == 1) {
            logEvent("El servicio se inicio con intent=" + intent);
            if (!startConnection()) {
                return 1;
            }
        } else if (comando == 2) {
            onKeepAlive();
        } else if (comando == 3) {
            resetAndReconnect();
        } else if (comando == 4) {
            saveSessionId();
        } else if (comando == 5) {
            loadSessionId();
        } else if (comando == 7) {
            startTts(appContext);
        } else if (comando == 8) {
            stopTts();
        } else if (comando == 9) {
            speakText(intent.getStringExtra("TEXTO"));
        } else if (comando == 11) {
            registerSmsRetriever();
        } else if (comando == 12) {
            releaseSmsClient();
        } else if (comando == 13) {
            // Mostrar notificación desde un cliente
            Bundle res = intent.getExtras();
            // Tapping opens Act_princ; FLAG_IMMUTABLE exists from API level M, hence the check.
            Intent notificationIntent = new Intent(this, Act_princ.class);
            PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getActivity(this, 0, notificationIntent, 0);
            showNotification(res.getString("t"), res.getString("m"), 0, 1, contentIntent);
            // Speaks only if speech was started; the notification is shown either way.
            if (tts != null) {
                speakText(res.getString("tts"));
            }
        }
        return comando;
    }

    /**
     * Uses the active network; true only when one exists and is connected.
     */
    boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a version tag: version code 42 on SDK level 33 gives A42+0*V33, and a failed package
     * lookup gives version 0.
     */
    public String getVersionInfo() {
        int version = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                version = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logError(Log.getStackTraceString(e));
        }
        String res = "A" + version;
        res = res + "+0";
        return res + "*V" + Build.VERSION.SDK_INT;
    }

    /**
     * The preference makes onCreate restart speech in a new process, and the broadcast lets
     * screens show that speech is starting while the engine is created in the background.
     */
    void startTts(Context ctx) {
        //Evitar multiples iniciaciones del objeto.
        if (tts != null) {
            return;
        }
        broadcastIntent(new Intent("act.tts.iniciando"));
        setPref("Enable_TTS", "TRUE");
        new SpeechStartTask().execute(ctx);
    }

    /**
     * Stores the disabled state so onCreate does not start speech again.
     */
    void stopTts() {
        if (tts == null) {
            return;
        }
        setPref("Enable_TTS", "FALSE");
        tts.shutdown();
        tts = null;
    }

    /**
     * Created once per service instance; the high-importance channel carries order notices, the
     * low one the ongoing order list, and the older gael_clientes_mv channel is deleted.
     */
    void createChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            (channel = new NotificationChannel("gael_clientes_mv60", "Avisos de tus pedidos (Alta importancia)", NotificationManager.IMPORTANCE_HIGH))
                    .setDescription("Este grupo de notificaciones avisa cuando un m\u00f3vil es asignado a un pedido y cuando dicho m\u00f3vil est\u00e1 llegando al domicilio. Es recomendable consultar la secci\u00f3n de ajustes de la aplicaci\u00f3n para modificar los tonos asociados a estas notificaciones.");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            (channel = new NotificationChannel("gael_clientes_conn", "Pedidos vigentes", NotificationManager.IMPORTANCE_LOW))
                    .setDescription("Esta notificaci\u00f3n permite que se muestre el listado de tus pedidos vigentes");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.deleteNotificationChannel("gael_clientes_mv");
            }
        }
    }

    public void stopTicking() {
    }

    // Usado para almacenar datos del servicio en forma codificada.
    public String getPref(String clave, String predet) {
        // Both the key and the value are encoded through ActivityStateHelper, and the default goes
        // through the same encode and decode pair as a stored value.
        return ActivityStateHelper.decode(prefs.getString(ActivityStateHelper.encode(clave), ActivityStateHelper.encode(predet)));
    }

    /**
     * apply writes asynchronously, so a value read right after comes from the in-memory copy.
     */
    public void setPref(String clave, String valor) {
        prefs.edit().putString(ActivityStateHelper.encode(clave), ActivityStateHelper.encode(valor)).apply();
    }

    //Obtiene el argumento de una cadena
    String getQueryParam(String queryString, String param) {
        // Prefixing a dummy URL lets Uri parse the query string; a missing parameter becomes an
        // empty string.
        String value = Uri.parse("http://localhost?" + queryString).getQueryParameter(param);
        return value == null ? "" : value;
    }

    /**
     * Muestra una notificación (NO toast)
     *
     * @param pTitle   Título del mensaje a mostrar.
     * @param pMessage Descripción del mensaje a mostrar.
     * @param pFlag    Combinación de: 1 (insistente y auto cancelar), 2 (fija), 4 (auto cancelar), 8 (sin sonido).
     * @param pID      identificador del mensaje.
     * @param pIntent  Intent resultante al pulsar la notificación.
     */
    public NotificationManager showNotification(String pTitle, String pMessage, int pFlag, int pID, PendingIntent pIntent) {
        // Flag 2 assigns the flags outright, so bits set by flag 1 before it are replaced; flags 1
        // and 4 add to the existing flags.
        NotificationManager res = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = buildNotificationBuilder(pTitle, pMessage, pIntent, (pFlag & 8) > 0);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = mBuilder.build();
        if ((pFlag & 1) > 0) {
            notification.flags = notification.flags | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        }
        if ((pFlag & 2) > 0) {
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        if ((pFlag & 4) > 0) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        res.notify(pID, notification);
        return res;
    }

    /**
     * Plays the sound itself according to the ringer mode: the override in ringtone or the default
     * notification sound in normal mode, a fixed vibration pattern in vibrate mode, nothing in
     * silent mode. ringtone is cleared afterwards in every case.
     */
    public NotificationCompat.Builder buildNotificationBuilder(String pTitle, String pMessage, PendingIntent pIntent, boolean pDisableSound) {
        createChannels();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "gael_clientes_mv60")
                .setSmallIcon(getStatusIconRes()).setContentTitle(pTitle).setContentText(pMessage).setContentIntent(pIntent);
        if (!pDisableSound) {
            if (ringtone.length() > 0) {
                soundUri = Uri.parse(ringtone);
            }
            int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        new SoundPlayer().playUri(appContext, soundUri);
                    }
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(new long[]{100L, 200L, 200L, 300L, 500L, 400L, 1000L, 500L, 800L, 300L,
                                1000L, 500L}, -1);
                    }
                }
            } else {
                Log.i("MyApp", "Silent mode");
            }
        }
        ringtone = "";
        return mBuilder;
    }

    /**
     * Played when a driver message arrives for a chat not on screen and speech is off.
     */
    void playChatSound() {
        try {
            new SoundPlayer().playRawResource(appContext, com.fensavel.gael_clientes.taxipuerto.R.raw.chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the first field of each queued text, case-insensitively, and stops at the first
     * free slot.
     */
    public boolean isQueued(String comando) {
        String buscado = comando.toUpperCase(Locale.US);
        for (int i = 0; i < 50; i++) {
            if (colaMensajes[i].cnt == 0) {
                return false;
            }
            if (getCsvItem(colaMensajes[i].getText(), 0).toUpperCase(Locale.US).equals(buscado)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Played when a driver message arrives for the chat currently on screen.
     */
    void playBubbleSound() {
        try {
            new SoundPlayer().playRawResource(appContext, com.fensavel.gael_clientes.taxipuerto.R.raw.burbuja);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one line from the server. Replies, starting with R, are applied by
     * processServerReply and their queued commands removed; QK is answered with RK; other pushes
     * are applied and answered through sendAck, and a push identical to the previous one only gets
     * the stored ack again.
     */
    public void onServerMessage(String recibido) {
        String message = recibido;
        appContext = this;
        int i = 0;
        // Lines starting with A are encoded the way queueOutgoing encodes outgoing ones.
        if (recibido.length() > 0 && recibido.charAt(0) == 'A') {
            message = ActivityStateHelper.decode(recibido.substring(1));
        }
        if (message.length() == 0) {
            return;
        }
        Locale locale = Locale.US;
        // Field 1 of a reply is the sequence number that enqueueMessage spliced into the command.
        if (message.toUpperCase(locale).charAt(0) == 'R') {
            String id = getCsvItem(message, 1).toUpperCase(locale);
            if (id.length() > 0) {
                //Procesar respuestas.
                processServerReply(appContext, message);
                //Quitar de la cola los mensajes respondidos.
                while (i < 50) {
                    if (colaMensajes[i].cnt == 0) {
                        return;
                    }
                    if (getCsvItem(colaMensajes[i].getText(), 1).toUpperCase(Locale.US).equals(id)) {
                        shiftQueueUp(i);
                        // The index does not advance because the next entry has just moved into
                        // this slot.
                        continue;
                    }
                    i++;
                }
            }
            return;
        }
        // Server keep-alive probe, answered directly without going through the queue.
        if (getCsvItem(message, 0).toUpperCase(locale).equals("QK")) {
            queueOutgoing("RK");
            return;
        }
        // Compared with the previous push before ultMsgServidor is updated, so a repeated line is
        // acknowledged but not applied twice.
        if (message.equals(ultMsgServidor)) {
            queueOutgoing(ultRespuesta);
            return;
        }
        ultID = getCsvItem(message, 1);
        ultMsgServidor = message;
        String m = message.replace("\n", "");
        // Verification confirmed by a server push: the session ID in field 4 is stored and
        // verification screens are told.
        if (getCsvItem(m, 0).toUpperCase(locale).equals("QR") && getCsvItem(m, 2).toUpperCase(locale).equals("V")
                && getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
            sessionId = getCsvItem(m, 4);
            saveSessionId();
            sendAck("RR," + ultID + ",V,OK");
            broadcastIntent(new Intent("act.verif2.ok"));
            return;
        }
        if (getCsvItem(m, 0).toUpperCase(locale).equals("QN")) {
            // Order-assigned notice; it is shown and spoken only when the user allowed it, but
            // always acknowledged.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("N")) {
                if (avisoMovilAsignado) {
                    Intent notificationIntent = new Intent(this, Act_pedidos.class);
                    PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, notificationIntent, 0);
                    String msg = "El m\u00f3vil " + getCsvItem(m, 4) + " fue asignado a " + getCsvItem(m, 3);
                    if (tts == null) {
                        // A chosen tone is used only when speech is off, since the message is
                        // spoken otherwise.
                        ringtone = prefs.getString("Tono_Asignado", "");
                    }
                    showNotification("M\u00f3vil asignado", msg, 0, 1, contentIntent);
                    if (tts != null) {
                        speakText(msg);
                    }
                    broadcastIntent(new Intent("act.mensaje"));
                }
                sendAck("RN," + ultID + ",N,OK");
                return;
            }
            // Vehicle-arriving notice, handled like the assignment notice with its own tone and
            // preference.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("D")) {
                if (avisoMovilEnDomicilio) {
                    Intent notificationIntent = new Intent(this, Act_pedidos.class);
                    PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, notificationIntent, 0);
                    String msg = "El m\u00f3vil " + getCsvItem(m, 4) + " est\u00e1 llegando a " + getCsvItem(m, 3);
                    if (tts == null) {
                        ringtone = prefs.getString("Tono_Domicilio", "");
                    }
                    showNotification("El m\u00f3vil ya est\u00e1 llegando", msg, 0, 1, contentIntent);
                    if (tts != null) {
                        speakText("Atenci\u00f3n: " + msg);
                    }
                    broadcastIntent(new Intent("act.mensaje"));
                }
                sendAck("RN," + ultID + ",D,OK");
                return;
            }
            // Unknown QN subtypes get a ? ack, then fall through to the QZ check, which does not
            // match.
            sendAck("RN," + ultID + ",?");
        }
        if (getCsvItem(m, 0).toUpperCase(locale).equals("QZ")) {
            // Server asks for suspension: after the ack, suspendido is set and UltimaEspera
            // stamped, so isConnectionStale closes the socket 30 seconds later unless a new
            // request resumes the session.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("A")) {
                sendAck("RZ," + ultID + ",A,OK");
                if (!suspendido) {
                    UltimaEspera = nowMillis();
                    suspendido = true;
                }
                return;
            }
            // The decoded text starts with a type character, T for text or G for a location,
            // followed by the content.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("MSGVR")) {
                String chat = getCsvItem(m, 3);
                String codificado = getCsvItem(m, 4);
                String idMensaje = getCsvItem(m, 5);
                String sMsg = new String(ActivityStateHelper.decodeBytes(codificado));
                char sTipo = sMsg.charAt(0);
                String sRes = sMsg.substring(1);
                List<ChatMessage> datos = loadChatMessages(chat);
                ChatMessage nuevo = new ChatMessage(sMsg, false, idMensaje);
                // A message whose decoded ID matches a stored one is not stored again but is still
                // acknowledged below, so the server stops resending it.
                if (!isDuplicateChat(idMensaje, datos)) {
                    nuevo.setTime(nowMillis());
                    // For a chat not on screen: sound or speech, then a notification with id 1004
                    // that uses flag 8 so it makes no sound of its own.
                    if (!activeChat.equals(chat)) {
                        if (tts == null) {
                            playChatSound();
                        } else {
                            if (sTipo == 'T') {
                                speakText("El conductor te ha escrito: " + sRes);
                            }
                            if (sTipo == 'G') {
                                speakText("El conductor te ha enviado una ubicaci\u00f3n");
                            }
                        }
                        Intent chatIntent = new Intent(this, Act_chat.class);
                        chatIntent.putExtra("vr", chat);
                        PendingIntent activity = PendingIntent.getActivity(this, 0, chatIntent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                        : PendingIntent.FLAG_UPDATE_CURRENT);
                        if (sTipo == 'T') {
                            showNotification("El conductor te ha escrito", sRes, 8, 1004, activity);
                        }
                        if (sTipo == 'G') {
                            showNotification("El conductor te ha enviado una ubicaci\u00f3n", "", 8, 1004, activity);
                        }
                    }
                    datos.add(nuevo);
                    saveChatMessages(chat, datos);
                    // Unread count goes up only for chats not on screen; the open chat has its
                    // count cleared.
                    if (!activeChat.equals(chat)) {
                        incrementPendingVr(chat);
                    } else {
                        clearPendingVr(chat);
                        playBubbleSound();
                    }
                    addChatRecipient(chat);
                    if (activeChat.equals(chat)) {
                        broadcastIntent(new Intent("act.mensajesQZ.recibido"));
                    }
                }
                // The ack echoes the message ID so the server can match it.
                sendAck("RZ," + ultID + ",MSGVR,OK," + idMensaje);
                return;
            }
            sendAck("RZ," + ultID + ",?");
        }
    }

    /**
     * The reply carries an encoded query string; only its D parameter is kept and stored for the
     * orders screen.
     */
    void savePhotoUrl() {
        fotoMovil = getQueryParam(ActivityStateHelper.decodePayload(fotoMovil), "D");
        prefs.edit().putString("_act_pedidos_foto", fotoMovil).apply();
    }

    /**
     * Resets every field before reading, so an empty text leaves defaults and a JSON error leaves
     * the fields read so far. Text fields are decoded through ActivityStateHelper only when not
     * empty.
     */
    void parseLoginExtras(String datos) {
        String texto = ActivityStateHelper.decodePayload(datos);
        if (loginConfig == null) {
            loginConfig = new LoginConfig();
        }
        LoginConfig config = loginConfig;
        config.Pres = false;
        config.RedirApli = false;
        config.LaApli = "";
        config.LaTarj = "";
        config.STexto = "";
        config.HintEsq2 = "";
        config.NotaEsq = "";
        config.EditEsq2 = 1;
        config.HintNMD = "";
        config.DirEst = false;
        try {
            if (texto.length() > 0) {
                JSONObject jObj = new JSONObject(texto);
                loginConfig.RedirApli = jObj.optInt("rm", 0) == 1;
                loginConfig.LaApli = jObj.optString("rms", "");
                loginConfig.DirEst = jObj.optInt("direst", 0) == 1;
                String tmp = jObj.optString("s_direst", "");
                loginConfig.LaTarj = tmp.length() > 0 ? new String(ActivityStateHelper.decodeBytes(tmp)) : tmp;
                tmp = jObj.optString("s_text", "");
                loginConfig.STexto = tmp.length() > 0 ? new String(ActivityStateHelper.decodeBytes(tmp)) : tmp;
                loginConfig.EditEsq2 = jObj.optInt("s_text_edit", 1);
                tmp = jObj.optString("s_txtDirText", "");
                loginConfig.NotaEsq = tmp.length() > 0 ? new String(ActivityStateHelper.decodeBytes(tmp)) : tmp;
                tmp = jObj.optString("s_text_hint", "");
                loginConfig.HintEsq2 = tmp.length() > 0 ? new String(ActivityStateHelper.decodeBytes(tmp)) : tmp;
                tmp = jObj.optString("s_text_nmd", "");
                loginConfig.HintNMD = tmp.length() > 0 ? new String(ActivityStateHelper.decodeBytes(tmp)) : tmp;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Obtener el servidor remoto
    public String getServerHost() {
        // The clisrv.host system property overrides the list. Otherwise hosts rotate: iServer 0
        // gives the first entry and becomes 1, 1 gives the second and becomes 2, and 2 finds no
        // entry, so the first host is returned and iServer ends at 1.
        if (System.getProperty("clisrv.host") != null) return System.getProperty("clisrv.host"); // servidor indicado por configuración
        int srv = iServer;
        String res = "srv1.example,srv2.example";
        String host = getCsvItem("srv1.example,srv2.example", srv);
        if (host.length() == 0) {
            iServer = 0;
            host = getCsvItem("srv1.example,srv2.example", 0);
            if (host.length() != 0) {
                res = host;
            }
        } else {
            res = host;
        }
        iServer++;
        return res;
    }

    /**
     * Text fields are URL-decoded as UTF-8 and fv is a packed date read by parseServerDate.
     * Without an r array the loop throws, and the catch leaves Ratings empty with only mint, maxt
     * and Opciones set.
     */
    void parseRatings(String datos) {
        Ratings.clear();
        Opciones = "";
        try {
            JSONObject jObj = new JSONObject(datos);
            MIN_TReq = jObj.optInt("mint");
            MAX_TReq = jObj.optInt("maxt");
            Opciones = URLDecoder.decode(jObj.optString("calif_notas"), "UTF-8");
            JSONArray jObjT = jObj.optJSONArray("r");
            for (int i = 0; i < jObjT.length(); i++) {
                RatingItem tmp = new RatingItem();
                JSONObject obj = jObjT.optJSONObject(i);
                tmp.idVR = obj.optLong("vr");
                tmp.StrDate = URLDecoder.decode(obj.optString("d"), "UTF-8");
                tmp.Punt = obj.optString("m");
                tmp.Mensaje = URLDecoder.decode(obj.optString("md"), "UTF-8");
                tmp.Channel = URLDecoder.decode(obj.optString("ch"), "UTF-8");
                tmp.fecha = parseServerDate(obj.optLong("fv"));
                tmp.calificado = obj.optLong("c") == 1L;
                Ratings.add(tmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same splitting and quote handling as getCsvField; onServerMessage and processServerReply use
     * this one.
     */
    public String getCsvItem(String csv, int pos) {
        if (csv == null) {
            return "";
        }
        if (csv.length() == 0) {
            return "";
        }
        String[] elementos = csv.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        if (elementos.length <= pos) {
            return "";
        }
        if (elementos[pos] != null && elementos[pos].length() != 0) {
            if (elementos[pos].charAt(0) == '"') {
                elementos[pos] = elementos[pos].substring(1, elementos[pos].length() - 1);
            }
            if (elementos[pos].length() > 0 && elementos[pos].charAt(elementos[pos].length() - 1) == '"') {
                elementos[pos] = elementos[pos].substring(0, elementos[pos].length());
            }
            return elementos[pos];
        }
        return "";
    }

    /**
     * Applies the configuration sent with a successful login and persists the map defaults. An
     * empty or unparsable payload is reported to the server through logException and replaced by a
     * minimal version 1 object, so every setting falls back to its default.
     */
    void parseLoginData(Context ctx, String recibido) {
        try {
            String datos = ActivityStateHelper.decodePayload(recibido);
            if (datos.length() == 0) {
                logException("S vacio! so=" + recibido + "\ns=" + datos + "\n\n", null);
                datos = "{\"v\":1}";
            }
            JSONObject jObj;
            try {
                jObj = new JSONObject(datos);
            } catch (Exception ex) {
                logException("Extra_Login_Data so=" + recibido + "\ns=" + datos + "\nUsando cadena vacia!", ex);
                jObj = new JSONObject("{\"v\":1}");
            }
            // Only version 1 payloads are applied; any other version leaves all settings as they
            // were.
            if (jObj.optInt("v", 0) == 1) {
                if (jObj.optInt("loc", 0) == 1) {
                    tipo_local = jObj.optString("lstr", "Localidad");
                    etiquetaLocalidad = jObj.optString("lselstr", "Localidad") + ": ";
                    localityData = jObj.optJSONArray("locdata");
                }
                OSM = jObj.optString("osm");
                str_Def_Lat = jObj.optString("def_lat");
                str_Def_Lng = jObj.optString("def_lng");
                Def_Zoom = jObj.optInt("def_zoom", 15);
                Pres = jObj.optInt("pres", 0) == 1;
                chatHabilitado = jObj.optInt("chat", 0) == 1;
                loca = jObj.optInt("loca", 0) == 1;
                ticketActivo = jObj.optInt("ticket", 1) == 1;
                strTicket = jObj.optString("str_ticket", "Con ticket");
                baulActivo = jObj.optInt("baulgde", 1) == 1;
                strBaul = jObj.optString("str_baulgde", "Con ba\u00fal grande y desocupado");
                sillaActivo = jObj.optInt("silla", 1) == 1;
                strSilla = jObj.optString("str_silla", "Con silla de ruedas");
                autoGrandeActivo = jObj.optInt("autogde", 1) == 1;
                strAutoGrande = jObj.optString("str_autogde", "M\u00f3vil grande o amplio");
                cambioActivo = jObj.optInt("cambio", 1) == 1;
                strCambio = jObj.optString("str_cambio", "Con cambio de");
                generoActivo = jObj.optInt("genero", 0) == 1;
                mascotaActivo = jObj.optInt("mascota", 1) == 1;
                notaesq = jObj.optString("str_notaesq",
                        "Nota: No necesit\u00e1s indicarnos la esquina, a menos que est\u00e9s en una esquina o no se pueda ubicar el domicilio por altura.");
                str_esq1 = jObj.optString("str_esq1", "Esquina:");
                str_esq2 = jObj.optString("str_esq2", "Segunda entrecalle:");
                str_esq1h = jObj.optString("str_esq1h", "");
                str_esq2h = jObj.optString("str_esq2h", "");
                str_defloc = jObj.optString("str_defloc", "");
                strMascota = jObj.optString("str_mascota", "PG,Perro grande|PP,Perro chiquito|G,Gato");
                STR_OPTIONAL_DIRECTION = jObj.optString("str_dir_ubicacion",
                        "Direcci\u00f3n de tu ubicaci\u00f3n (Para enviar al chofer):");
                String leyenda = jObj.optString("ley_mapa", "");
                STR_LEYENDA_DIRECCION = leyenda.length() > 0 ? new String(ActivityStateHelper.decodeBytes(leyenda)) : leyenda;
                String medios = jObj.optString("medios_pago", "");
                mediosPago = medios.length() > 0 ? new String(ActivityStateHelper.decodeBytes(medios)) : medios;
                simpleAddressMode = jObj.optInt("calle_s", 0) == 1;
                secondCornerEnabled = jObj.optInt("entrecalle2", 0) == 1;
                // The second-corner mode overrides the simple address mode and clears its prompt.
                if (secondCornerEnabled) {
                    simpleAddressMode = false;
                    sStreetRequestMsg = "";
                }
                NSCA = jObj.optInt("rsca", 1) == 1;
                NSEE = jObj.optInt("rsee", 1) == 1;
                NSEE2 = jObj.optInt("rsee2", 1) == 1;
                loca = jObj.optInt("loca", 0) == 1;
                if (simpleAddressMode) {
                    String tmp = jObj.optString("msg_calle_s", "");
                    if (tmp.length() > 0) {
                        sStreetRequestMsg = new String(ActivityStateHelper.decodeBytes(tmp));
                    }
                }
                // Persists the map defaults just set so loadDefaults finds them in a later
                // process.
                saveDefaults(ctx);
            }
        } catch (JSONException e) {
            logException("Extra_Login_Main", e);
            e.printStackTrace();
        }
    }

    //Procesa las respuestas del servidor remoto.
    void processServerReply(Context ctx, String m) {
        // Replies are laid out as code, sequence number, subcommand, status, then data; each
        // branch sets a status field that screens poll or broadcasts an intent.
        Locale locale = Locale.US;
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RD")) {
            if (getCsvItem(m, 2).toUpperCase(locale).equals("V")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    OrigenCalle = getCsvItem(m, 4);
                    OrigenAltura = getCsvItem(m, 5);
                    Direccion = getCsvItem(m, 6);
                    PedidoPrevio = getCsvItem(m, 7);
                    DemoraEstimada = getCsvItem(m, 8);
                    AvisoRapido = getCsvItem(m, 9);
                    OrigenEsquina = getCsvItem(m, 10);
                    OrigenLat = getCsvItem(m, 11);
                    OrigenLng = getCsvItem(m, 12);
                    cornerCode = OrigenEsquina;
                    streetCode = OrigenCalle;
                    MensajeAtencion = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 13)));
                    prefs.edit().putString("RDVExtra", getCsvItem(m, 14)).apply();
                    parseLoginExtras(getCsvItem(m, 14));
                    requestStatus = 1;
                } else if (getCsvItem(m, 3).toUpperCase(locale).equals("ERR1")) {
                    // Suggestion layout: field 4 is the count, field 5 the fields per entry,
                    // entries start at field 6. With count 2 and size 3 the entries are fields 6
                    // to 8 and 9 to 11.
                    direccionesSugeridas.clear();
                    int cantidad = isNumeric(getCsvItem(m, 4)) ? Integer.parseInt(getCsvItem(m, 4)) : 0;
                    int tamano;
                    if (isNumeric(getCsvItem(m, 5))) {
                        tamano = Integer.parseInt(getCsvItem(m, 5));
                    } else {
                        tamano = 0;
                    }
                    // Entries with fewer than three fields are ignored, leaving the list empty.
                    if (tamano >= 3) {
                        for (int i = 0; i < cantidad; i++) {
                            DirItem item = new DirItem();
                            int base = i * tamano;
                            item.Direccion = getCsvItem(m, base + 6);
                            item.DireccionCod = getCsvItem(m, base + 1 + 6);
                            item.CompCod = getCsvItem(m, base + 2 + 6);
                            if (tamano >= 4) {
                                item.DireccionEsq1 = getCsvItem(m, base + 3 + 6);
                            }
                            if (tamano >= 5) {
                                item.DireccionEsq2 = getCsvItem(m, base + 4 + 6);
                            }
                            direccionesSugeridas.add(item);
                        }
                    }
                    requestStatus = 3;
                } else {
                    String error;
                    if (getCsvItem(m, 3).toUpperCase(locale).equals("BAD")) {
                        requestStatus = 4;
                        ErrorAuth = getCsvItem(m, 4);
                        error = getCsvItem(m, 5);
                    } else {
                        if (getCsvItem(m, 3).toUpperCase(locale).equals("LOCKED")) {
                            requestStatus = 5;
                            MotivoBloqueo = getCsvItem(m, 4);
                            // Returns before ErrorDireccion is set, since a lock only carries
                            // MotivoBloqueo.
                            return;
                        }
                        requestStatus = 2;
                        error = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 4)));
                    }
                    ErrorDireccion = error;
                }
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("S")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    sugerencias.clear();
                    int cantidad = isNumeric(getCsvItem(m, 4)) ? Integer.parseInt(getCsvItem(m, 4)) : 0;
                    int tamano;
                    if (isNumeric(getCsvItem(m, 5))) {
                        tamano = Integer.parseInt(getCsvItem(m, 5));
                    } else {
                        tamano = 0;
                    }
                    if (tamano >= 3) {
                        for (int i = 0; i < cantidad; i++) {
                            AddressItem np = new AddressItem();
                            int base = i * tamano;
                            np.setTexto(getCsvItem(m, base + 6));
                            np.setCodigo(getCsvItem(m, base + 1 + 6));
                            np.setValida(getCsvItem(m, base + 2 + 6).equals("1"));
                            if (tamano >= 5) {
                                np.setDetalle(getCsvItem(m, base + 3 + 6));
                                np.setExtra(getCsvItem(m, base + 4 + 6));
                            }
                            sugerencias.add(np);
                        }
                        ultSuggst = 1;
                    }
                } else {
                    ultSuggst = 2;
                }
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("D")) {
                ErrStr = "";
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    resCar = 1;
                    // An accepted order shows the ongoing orders notification.
                    requestForeground(this);
                } else if (getCsvItem(m, 3).toUpperCase(locale).equals("ERR1")) {
                    ErrStr = getCsvItem(m, 4);
                    resCar = 3;
                } else {
                    resCar = 2;
                }
                return;
            }
        }
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RC")) {
            if (getCsvItem(m, 2).toUpperCase(locale).equals("L")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("1")) {
                    Didld = 1;
                }
                if (getCsvItem(m, 3).toUpperCase(locale).equals("2")) {
                    parseRatings(ActivityStateHelper.decodePayload(getCsvItem(m, 4)));
                    Didld = 2;
                    ultCalif = nowMillis();
                }
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("I")) {
                Informacion = ActivityStateHelper.decodePayload(getCsvItem(m, 3));
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("C")) {
                String tmp = getCsvItem(m, 3);
                CalificarCHO = false;
                if (tmp.equals("1")) {
                    broadcastIntent(new Intent("act.calif2.procesar.ok"));
                    SharedPreferences sps = ctx.getSharedPreferences("CliSrv", MODE_PRIVATE);
                    if (sps != null) {
                        sps.edit().putLong("_fecha_calif", nowMillis()).apply();
                    }
                }
                if (tmp.equals("2")) {
                    broadcastIntent(new Intent("act.calif2.procesar.fallo"));
                }
            }
        }
        // Login reply: OK applies the login data, BADID erases the stored session so verification
        // starts over, UPDATE stores the URL of a required update.
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RL")) {
            if (getCsvItem(m, 2).toUpperCase(locale).equals("OK")) {
                loginOk = true;
                parseLoginData(ctx, getCsvItem(m, 3));
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("BADID")) {
                loginOk = false;
                verifEstado = 0;
                sessionId = "";
                saveSessionId();
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("UPDATE")) {
                loginOk = false;
                updateUrl = getCsvItem(m, 3);
                return;
            }
        }
        // Order list layout: count in field 4, fields per entry in field 5, entries from field 6
        // with at least 8 fields each, the vehicle at field 9 when present.
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RP")) {
            if (getCsvItem(m, 2).toUpperCase(locale).equals("R")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    StringBuilder sDat = new StringBuilder();
                    List<OrderItem> nuevos = new ArrayList<>();
                    try {
                        // A parse error stops the loop but keeps the orders read so far, and they
                        // still replace Pedidos below.
                        int cantidad = Integer.parseInt(getCsvItem(m, 4));
                        int tamano = Integer.parseInt(getCsvItem(m, 5));
                        for (int i = 0; i < cantidad; i++) {
                            OrderItem oi = new OrderItem();
                            int base = i * tamano + 6;
                            oi.IdPedido = getCsvItem(m, base);
                            if (sDat.length() > 0) {
                                sDat.append(",");
                            }
                            sDat.append(oi.IdPedido);
                            oi.Estado = getCsvItem(m, base + 1);
                            oi.Direccion = getCsvItem(m, base + 2);
                            oi.lDateTime = Long.parseLong(getCsvItem(m, base + 3));
                            oi.LatOrigen = 0L;
                            oi.LngOrigen = 0L;
                            if (isNumeric(getCsvItem(m, base + 4))) {
                                oi.LatOrigen = Long.parseLong(getCsvItem(m, base + 4));
                            }
                            if (isNumeric(getCsvItem(m, base + 5))) {
                                oi.LngOrigen = Long.parseLong(getCsvItem(m, base + 5));
                            }
                            oi.Modelo = getCsvItem(m, base + 6);
                            oi.Chofer = getCsvItem(m, base + 7);
                            if (tamano >= 9) {
                                oi.Móvil = getCsvItem(m, base + 8);
                            }
                            nuevos.add(oi);
                        }
                    } catch (Exception ignored) {
                    }
                    // Orders present keep the service in the foreground; none removes the
                    // notification.
                    Pedidos = nuevos;
                    if (Pedidos.size() > 0) {
                        requestForeground(this);
                    } else {
                        stopForeground(true);
                    }
                    // Chats of orders no longer listed are deleted.
                    pruneChatList(sDat.toString());
                }
                pedidosActualizados = true;
                broadcastIntent(new Intent("act.pedidos.cambiado"));
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("D")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    resCar = 1;
                } else {
                    resCar = 2;
                    if (getCsvItem(m, 3).toUpperCase(locale).equals("ERR1")) {
                        resCar = 3;
                    }
                }
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("C")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    estadoCancelacion = 1;
                } else if (getCsvItem(m, 3).toUpperCase(locale).equals("STRERR")) {
                    errorCancelacion = getCsvItem(m, 4);
                    estadoCancelacion = 3;
                } else {
                    estadoCancelacion = 2;
                }
                return;
            }
            // Vehicle position reply: estadoDM 0 on success, 1 when refused, 2 when the fields do
            // not parse.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("DM")) {
                if (!getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    estadoDM = 1;
                } else {
                    try {
                        OrderItem pedido = findOrCreateOrder(getCsvItem(m, 5));
                        pedido.Modelo = getCsvItem(m, 6);
                        pedido.latVeh = Long.parseLong(getCsvItem(m, 7));
                        pedido.lngVeh = Long.parseLong(getCsvItem(m, 8));
                        estadoDM = 0;
                    } catch (Exception ignored) {
                        estadoDM = 2;
                    }
                }
                return;
            }
            // Current vehicle reply: estadoMovilActual 0 on success, 1 when refused, 2 when the
            // fields do not parse; sendPositionRequest waits while it is 255.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("DP")) {
                if (!getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    estadoMovilActual = 1;
                } else {
                    try {
                        String id = getCsvItem(m, 4);
                        OrderItem pedido = findOrCreateOrder(id);
                        pedido.IdPedido = id;
                        pedido.Direccion = getCsvItem(m, 5);
                        pedido.latVeh = 0L;
                        pedido.lngVeh = 0L;
                        if (isNumeric(getCsvItem(m, 6))) {
                            pedido.latVeh = Long.parseLong(getCsvItem(m, 6));
                        }
                        if (isNumeric(getCsvItem(m, 7))) {
                            pedido.lngVeh = Long.parseLong(getCsvItem(m, 7));
                        }
                        estadoMovilActual = 0;
                    } catch (Exception e) {
                        estadoMovilActual = 2;
                        logError("Error procesando datos del movil actual: " + e.toString());
                    }
                }
                return;
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("F")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    fotoMovil = getCsvItem(m, 5);
                    savePhotoUrl();
                    fotoPendiente = false;
                    fotoRecibida = true;
                }
                return;
            }
        }
        // Verification replies: R reports whether the code was sent, V whether it was accepted.
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RR")) {
            if (getCsvItem(m, 2).toUpperCase(locale).equals("R")) {
                String estado = sClientVerID = getCsvItem(m, 3).toUpperCase(locale);
                sClientVerMsg = "";
                // A failed request clears the stored time so a new one is allowed at once.
                if (!estado.equals("OK")) {
                    clearVerifyTime();
                    sClientVerMsg = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 4)));
                    broadcastIntent(new Intent("act.verif2.fallo.detalles"));
                }
            }
            if (getCsvItem(m, 2).toUpperCase(locale).equals("V")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    sessionId = getCsvItem(m, 4);
                    saveSessionId();
                    return;
                }
                if (getCsvItem(m, 3).toUpperCase(locale).equals("BAD")) {
                    sessionId = "";
                    saveSessionId();
                    verifEstado = 3;
                    return;
                }
                boolean esError = getCsvItem(m, 3).toUpperCase(locale).equals("ERR");
                sessionId = "";
                saveSessionId();
                if (esError) {
                    verifEstado = 4;
                    return;
                }
                verifEstado = 0;
            }
        }
        if (getCsvItem(m, 0).toUpperCase(locale).equals("RZ")) {
            // While the server answers QUEUE, a background thread waits one second and polls with
            // the token from field 4, counting attempts; OK stores the decoded answer, anything
            // else marks the quote as failed.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("PC1")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("QUEUE")) {
                    rz1 = getCsvItem(m, 4);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                                CliSrv.intentosPC1++;
                                CliSrv.enqueueMessage("QZ,PCA1,Q," + CliSrv.rz1, 0);
                            } catch (Exception e) {
                                CliSrv.hPC1 = 1;
                            }
                        }
                    }).start();
                    return;
                }
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    RutaD1 = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 4)));
                    hPC1 = 0;
                    return;
                }
                if (getCsvItem(m, 3).toUpperCase(locale).equals("ERR")) {
                    ErrD1 = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 4)));
                    hPC1 = 1;
                    return;
                }
                hPC1 = 1;
                return;
            }
            // Same state scheme as PC1, without polling.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("PA")) {
                if (getCsvItem(m, 3).toUpperCase(locale).equals("OK")) {
                    hPA = 0;
                    return;
                }
                dPA = ActivityStateHelper.decodePayload(getCsvItem(m, 4));
                hPA = 1;
                return;
            }
            // Delivery result for a message sent by sendChatMessage: the stored entry with the
            // decoded ID gets status 2, or 255 on ERR, only while its status is below 2, so a
            // repeated reply changes nothing.
            if (getCsvItem(m, 2).toUpperCase(locale).equals("MSGVR")) {
                String chat = getCsvItem(m, 4);
                String idMensaje = new String(ActivityStateHelper.decodeBytes(getCsvItem(m, 5)));
                List<ChatMessage> datos = loadChatMessages(chat);
                for (int i = 0; i < datos.size(); i++) {
                    if (datos.get(i).getId().equals(idMensaje) && datos.get(i).getStatus() < 2L) {
                        if (getCsvItem(m, 3).toUpperCase(Locale.US).equals("ERR")) {
                            datos.get(i).setStatus(255L);
                        } else {
                            datos.get(i).setStatus(2L);
                        }
                        saveChatMessages(chat, datos);
                        addChatRecipient(chat);
                        broadcastIntent(new Intent("act.mensajesQZ.update"));
                        try {
                            new SoundPlayer().playRawResource(ctx, com.fensavel.gael_clientes.taxipuerto.R.raw.chatsend);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    // Adapta el texto para que se pronuncie correctamente.
    public void speakText(String texto) {
        if (tts == null) {
            return;
        }
        if (texto == null) {
            return;
        }
        // Lower-cases the text and turns double quotes into spaces before the rewrites below, so
        // every pattern and word rule works on lower-case text.
        String s = texto.toLowerCase(Locale.getDefault()).replace("\"", " ");
        String resultado = "";
        int i = 0;
        while (true) {
            // Removes timestamps in parentheses, such as (12:30:45), before the time rule below
            // can read them as hours.
            Matcher matcher = Pattern.compile("\\(\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            s = s.replace(matcher.group(0), "");
        }
        while (true) {
            // Removes runs of 11 or more digits.
            Matcher matcher = Pattern.compile("\\d{11,}").matcher(s);
            if (!matcher.find()) {
                break;
            }
            s = s.replace(matcher.group(0), "");
        }
        // Slash shortcuts are rewritten here, before the date rule, so c/ and 1/2 are not read as
        // dates.
        s = s.replace("(", " ").replace(")", " ").replace("!", "").replace("c/", "con ").replace("p/", "para ")
                .replace("1/2", "media").replace("*", "");
        s = s.replace("bs. as", "buenos aires").replace("bs.as.", "buenos aires");
        s = s.replace("bs as", "buenos aires");
        while (true) {
            // Amounts are spelled out: $1.500,50 gives 1500 pesos con 50 centavos, and $20 gives
            // 20 pesos.
            Matcher matcher = Pattern.compile("\\$(\\s*)(\\d+(?:\\.\\d{3})*)((\\.|\\,)*)(\\d*)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            String pesos = matcher.group(2).replace(".", "") + " pesos ";
            if (matcher.group(5) != null && matcher.group(5).length() > 0) {
                pesos = pesos + "con " + matcher.group(5) + " centavos ";
            }
            s = s.replace(matcher.group(0), pesos);
        }
        while (true) {
            // Times before hs are spelled out: 10:30 hs gives 10 horas 30 minutos, 10:00 hs gives
            // 10 horas en punto, 10 hs gives 10 horas.
            Matcher matcher = Pattern.compile("(\\d{1,2})(((\\:)|(\\.))(\\d{1,2})){0,1}(\\s)(hs)").matcher(s);
            if (!matcher.find()) {
                break;
            }
            String hora = matcher.group(1) + " horas ";
            if (matcher.group(6) != null) {
                if (Integer.parseInt(matcher.group(6)) > 0) {
                    hora = hora + matcher.group(6) + " minutos ";
                } else {
                    hora = hora + "en punto ";
                }
            }
            s = s.replace(matcher.group(0), hora);
        }
        while (true) {
            // Day/month pairs become dates, 5/3 giving 5 de marzo; a pair outside day 31 or month
            // 12, such as 40/3, becomes 40 3. Each replacement removes the slash, so the loop
            // ends.
            Matcher matcher = Pattern.compile("(\\d{1,2})\\/(\\d{1,2})").matcher(s);
            if (!matcher.find()) {
                break;
            }
            try {
                if (Integer.parseInt(matcher.group(1)) <= 31 && Integer.parseInt(matcher.group(2)) <= 12) {
                    String fecha = matcher.group(1) + " de ";
                    if (Integer.parseInt(matcher.group(2)) == 1) {
                        fecha = fecha + "enero ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 2) {
                        fecha = fecha + "febrero ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 3) {
                        fecha = fecha + "marzo ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 4) {
                        fecha = fecha + "abril ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 5) {
                        fecha = fecha + "mayo ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 6) {
                        fecha = fecha + "junio ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 7) {
                        fecha = fecha + "julio ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 8) {
                        fecha = fecha + "agosto ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 9) {
                        fecha = fecha + "septiembre ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 10) {
                        fecha = fecha + "octubre ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 11) {
                        fecha = fecha + "noviembre ";
                    }
                    if (Integer.parseInt(matcher.group(2)) == 12) {
                        fecha = fecha + "diciembre ";
                    }
                    s = s.replace(matcher.group(0), fecha);
                    continue;
                }
                s = s.replace(matcher.group(0), matcher.group(1) + " " + matcher.group(2));
                continue;
            } catch (Exception e) {
            }
            break;
        }
        // Commas become spaces and double spaces single; quotes were already removed, so the split
        // happens at every space.
        String[] palabras = s.replace(",", " ").replace("  ", " ").split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        for (; i < palabras.length; i++) {
            // These rewrites apply inside any word, unlike the whole-word checks that follow.
            palabras[i] = palabras[i].replace("della", "dela");
            palabras[i] = palabras[i].replace("delle", "dele");
            palabras[i] = palabras[i].replace("elli", "eli");
            palabras[i] = palabras[i].replace("maria", "mar\u00eda");
            palabras[i] = palabras[i].replace("nautica", "n\u00e1utica");
            palabras[i] = palabras[i].replace("nautico", "n\u00e1utico");
            palabras[i] = palabras[i].replace("prog.", "programado");
            palabras[i] = palabras[i].replace("william", "g\u00fciliam");
            palabras[i] = palabras[i].replace("wi", "g\u00fci");
            palabras[i] = palabras[i].replace("\u00aa", "\u00ba");
            // Whole-word abbreviations and names are replaced by their spoken form.
            if (palabras[i].equals("00")) {
                palabras[i] = "doblecero";
            }
            if (palabras[i].equals("q")) {
                palabras[i] = "que";
            }
            if (palabras[i].equals("x")) {
                palabras[i] = "por";
            }
            if (palabras[i].equals("xq")) {
                palabras[i] = "porque";
            }
            if (palabras[i].equals("w")) {
                palabras[i] = "doble ve";
            }
            if (palabras[i].equals("www")) {
                palabras[i] = "triple doble ve";
            }
            if (palabras[i].equals("b\u00ba")) {
                palabras[i] = "barrio";
            }
            if (palabras[i].equals("n\u00ba")) {
                palabras[i] = "n\u00famero";
            }
            if (palabras[i].equals("av") || palabras[i].equals("av.")) {
                palabras[i] = "avenida";
            }
            if (palabras[i].equals("baln") || palabras[i].equals("baln.")) {
                palabras[i] = "balneario";
            }
            if (palabras[i].equals("bv") || palabras[i].equals("bv.") || palabras[i].equals("boul.")) {
                palabras[i] = "bulevar";
            }
            if (palabras[i].equals("bvar") || palabras[i].equals("bvar.")) {
                palabras[i] = "bulevar";
            }
            if (palabras[i].equals("cia") || palabras[i].equals("cia.")) {
                palabras[i] = "compa\u00f1ia";
            }
            if (palabras[i].equals("diag") || palabras[i].equals("diag.")) {
                palabras[i] = "diagonal";
            }
            if (palabras[i].equals("esc") || palabras[i].equals("esc.")) {
                palabras[i] = "escuela";
            }
            if (palabras[i].equals("esq") || palabras[i].equals("esq.")) {
                palabras[i] = "esquina";
            }
            if (palabras[i].equals("estac") || palabras[i].equals("estac.")) {
                palabras[i] = "estacionamiento";
            }
            if (palabras[i].equals("gral") || palabras[i].equals("gral.")) {
                palabras[i] = "general";
            }
            if (palabras[i].equals("hnos") || palabras[i].equals("hnos.")) {
                palabras[i] = "hermanos";
            }
            if (palabras[i].equals("nro") || palabras[i].equals("nro.")) {
                palabras[i] = "n\u00famero";
            }
            if (palabras[i].equals("panad") || palabras[i].equals("panad.")) {
                palabras[i] = "panader\u00eda";
            }
            if (palabras[i].equals("prov") || palabras[i].equals("prov.")) {
                palabras[i] = "provincia";
            }
            if (palabras[i].equals("pcia") || palabras[i].equals("pcia.")) {
                palabras[i] = "provincia";
            }
            if (palabras[i].equals("sgo") || palabras[i].equals("sgo.")) {
                palabras[i] = "santiago";
            }
            if (palabras[i].equals("sgto") || palabras[i].equals("sgto.")) {
                palabras[i] = "sargento";
            }
            if (palabras[i].equals("sold") || palabras[i].equals("sold.")) {
                palabras[i] = "soldado";
            }
            if (palabras[i].equals("sta") || palabras[i].equals("sta.")) {
                palabras[i] = "santa";
            }
            if (palabras[i].equals("sto") || palabras[i].equals("sto.")) {
                palabras[i] = "santo";
            }
            if (palabras[i].equals("tte") || palabras[i].equals("tte.")) {
                palabras[i] = "teniente";
            }
            if (palabras[i].equals("adrian")) {
                palabras[i] = "adri\u00e1n";
            }
            if (palabras[i].equals("aguero")) {
                palabras[i] = "ag\u00fcero";
            }
            if (palabras[i].equals("albarracin")) {
                palabras[i] = "albarrac\u00edn";
            }
            if (palabras[i].equals("alen")) {
                palabras[i] = "al\u00e9n";
            }
            if (palabras[i].equals("alice")) {
                palabras[i] = "al\u00edce";
            }
            if (palabras[i].equals("alio")) {
                palabras[i] = "ali\u00f3";
            }
            if (palabras[i].equals("alvaro")) {
                palabras[i] = "\u00e1lvaro";
            }
            if (palabras[i].equals("aristobulo")) {
                palabras[i] = "arist\u00f3bulo";
            }
            if (palabras[i].equals("aragon")) {
                palabras[i] = "arag\u00f3n";
            }
            if (palabras[i].equals("araoz")) {
                palabras[i] = "ar\u00e1oz";
            }
            if (palabras[i].equals("arrue")) {
                palabras[i] = "arru\u00e9";
            }
            if (palabras[i].equals("azcuenaga")) {
                palabras[i] = "azcu\u00e9naga";
            }
            if (palabras[i].equals("bahia")) {
                palabras[i] = "bah\u00eda";
            }
            if (palabras[i].equals("batan")) {
                palabras[i] = "bat\u00e1n";
            }
            if (palabras[i].equals("balcon")) {
                palabras[i] = "balc\u00f3n";
            }
            if (palabras[i].equals("baston")) {
                palabras[i] = "bast\u00f3n";
            }
            if (palabras[i].equals("belen")) {
                palabras[i] = "bel\u00e9n";
            }
            if (palabras[i].equals("belgica")) {
                palabras[i] = "b\u00e9lgica";
            }
            if (palabras[i].equals("bolivar")) {
                palabras[i] = "bol\u00edvar";
            }
            if (palabras[i].equals("boulevard")) {
                palabras[i] = "bulevar";
            }
            if (palabras[i].equals("champagnat")) {
                palabras[i] = "champaniat";
            }
            if (palabras[i].equals("chapeaurouge")) {
                palabras[i] = "chaperush";
            }
            if (palabras[i].equals("canada")) {
                palabras[i] = "canad\u00e1";
            }
            if (palabras[i].equals("casteli")) {
                palabras[i] = "cast\u00e9li";
            }
            if (palabras[i].equals("colon")) {
                palabras[i] = "col\u00f3n";
            }
            if (palabras[i].equals("constitucion")) {
                palabras[i] = "constituci\u00f3n";
            }
            if (palabras[i].equals("construccion")) {
                palabras[i] = "construcci\u00f3n";
            }
            if (palabras[i].equals("cordoba")) {
                palabras[i] = "c\u00f3rdoba";
            }
            if (palabras[i].equals("czetz")) {
                palabras[i] = "sets";
            }
            if (palabras[i].equals("daireaux")) {
                palabras[i] = "der\u00f3";
            }
            if (palabras[i].equals("decile")) {
                palabras[i] = "dec\u00edle";
            }
            if (palabras[i].equals("dutto")) {
                palabras[i] = "duto";
            }
            if (palabras[i].equals("echeverria") || palabras[i].equals("etcheverria")) {
                palabras[i] = "echeverr\u00eda";
            }
            if (palabras[i].equals("esquiu")) {
                palabras[i] = "esqui\u00fa";
            }
            if (palabras[i].equals("fernandez")) {
                palabras[i] = "fern\u00e1ndez";
            }
            if (palabras[i].equals("ferre")) {
                palabras[i] = "ferr\u00e9";
            }
            if (palabras[i].equals("fournier")) {
                palabras[i] = "furnier";
            }
            if (palabras[i].equals("gascon")) {
                palabras[i] = "gasc\u00f3n";
            }
            if (palabras[i].equals("genova")) {
                palabras[i] = "g\u00e9nova";
            }
            if (palabras[i].equals("geronimo") || palabras[i].equals("jeronimo")) {
                palabras[i] = "ger\u00f3nimo";
            }
            if (palabras[i].equals("gianelli") || palabras[i].equals("gianeli")) {
                palabras[i] = "gian\u00e9li";
            }
            if (palabras[i].equals("gomez")) {
                palabras[i] = "g\u00f3mez";
            }
            if (palabras[i].equals("gonzalez")) {
                palabras[i] = "gonz\u00e1lez";
            }
            if (palabras[i].equals("guarani")) {
                palabras[i] = "guaran\u00ed";
            }
            if (palabras[i].equals("guemes")) {
                palabras[i] = "g\u00fcemes";
            }
            if (palabras[i].equals("guiraldes")) {
                palabras[i] = "g\u00fciraldes";
            }
            if (palabras[i].equals("hipolito")) {
                palabras[i] = "hip\u00f3lito";
            }
            if (palabras[i].equals("hernandez")) {
                palabras[i] = "hern\u00e1ndez";
            }
            if (palabras[i].equals("joaquin")) {
                palabras[i] = "joaqu\u00edn";
            }
            if (palabras[i].equals("jose")) {
                palabras[i] = "jos\u00e9";
            }
            if (palabras[i].equals("juarez")) {
                palabras[i] = "ju\u00e1rez";
            }
            if (palabras[i].equals("julian")) {
                palabras[i] = "juli\u00e1n";
            }
            if (palabras[i].equals("leguizamon")) {
                palabras[i] = "leguizam\u00f3n";
            }
            if (palabras[i].equals("libano")) {
                palabras[i] = "l\u00edbano";
            }
            if (palabras[i].equals("liniers")) {
                palabras[i] = "lini\u00e9rs";
            }
            if (palabras[i].equals("lopez")) {
                palabras[i] = "l\u00f3pez";
            }
            if (palabras[i].equals("magnasco")) {
                palabras[i] = "maniasco";
            }
            if (palabras[i].equals("maritima")) {
                palabras[i] = "mar\u00edtima";
            }
            if (palabras[i].equals("maritimo")) {
                palabras[i] = "mar\u00edtimo";
            }
            if (palabras[i].equals("marmol")) {
                palabras[i] = "m\u00e1rmol";
            }
            if (palabras[i].equals("maipu")) {
                palabras[i] = "maip\u00fa";
            }
            if (palabras[i].equals("martin")) {
                palabras[i] = "mart\u00edn";
            }
            if (palabras[i].equals("martinez")) {
                palabras[i] = "mart\u00ednez";
            }
            if (palabras[i].equals("medico")) {
                palabras[i] = "m\u00e9dico";
            }
            if (palabras[i].equals("mexico")) {
                palabras[i] = "m\u00e9jico";
            }
            if (palabras[i].equals("millan")) {
                palabras[i] = "mill\u00e1n";
            }
            if (palabras[i].equals("napoles")) {
                palabras[i] = "n\u00e1poles";
            }
            if (palabras[i].equals("neuquen")) {
                palabras[i] = "neuqu\u00e9n";
            }
            if (palabras[i].equals("nicolas")) {
                palabras[i] = "nicol\u00e1s";
            }
            if (palabras[i].equals("noemi")) {
                palabras[i] = "noem\u00ed";
            }
            if (palabras[i].equals("olavarria")) {
                palabras[i] = "olavarr\u00eda";
            }
            if (palabras[i].equals("olazabal")) {
                palabras[i] = "olaz\u00e1bal";
            }
            if (palabras[i].equals("ombu")) {
                palabras[i] = "omb\u00fa";
            }
            if (palabras[i].equals("ortiz")) {
                palabras[i] = "ort\u00edz";
            }
            if (palabras[i].equals("o'higgins")) {
                palabras[i] = "ojiguins";
            }
            if (palabras[i].equals("pellegrini")) {
                palabras[i] = "pelegrini";
            }
            if (palabras[i].equals("pehuajo")) {
                palabras[i] = "pehuaj\u00f3";
            }
            if (palabras[i].equals("payro")) {
                palabras[i] = "payr\u00f3";
            }
            if (palabras[i].equals("peru")) {
                palabras[i] = "per\u00fa";
            }
            if (palabras[i].equals("pigue")) {
                palabras[i] = "pig\u00fc\u00e9";
            }
            if (palabras[i].equals("piran")) {
                palabras[i] = "pir\u00e1n";
            }
            if (palabras[i].equals("platanos")) {
                palabras[i] = "pl\u00e1tanos";
            }
            if (palabras[i].equals("puan")) {
                palabras[i] = "pu\u00e1n";
            }
            if (palabras[i].equals("pueyrredon")) {
                palabras[i] = "puerred\u00f3n";
            }
            if (palabras[i].equals("rawson")) {
                palabras[i] = "rauson";
            }
            if (palabras[i].equals("rejon")) {
                palabras[i] = "rej\u00f3n";
            }
            if (palabras[i].equals("republica")) {
                palabras[i] = "rep\u00fablica";
            }
            if (palabras[i].equals("rio")) {
                palabras[i] = "r\u00edo";
            }
            if (palabras[i].equals("rios")) {
                palabras[i] = "r\u00edos";
            }
            if (palabras[i].equals("rodriguez")) {
                palabras[i] = "rodr\u00edguez";
            }
            if (palabras[i].equals("roldan")) {
                palabras[i] = "rold\u00e1n";
            }
            if (palabras[i].equals("saenz")) {
                palabras[i] = "s\u00e1enz";
            }
            if (palabras[i].equals("sanchez")) {
                palabras[i] = "s\u00e1nchez";
            }
            if (palabras[i].equals("schweitzer")) {
                palabras[i] = "su\u00e1izer";
            }
            if (palabras[i].equals("sebastian")) {
                palabras[i] = "sebasti\u00e1n";
            }
            if (palabras[i].equals("sheraton")) {
                palabras[i] = "y\u00e9raton";
            }
            if (palabras[i].equals("solis")) {
                palabras[i] = "sol\u00eds";
            }
            if (palabras[i].equals("suarez")) {
                palabras[i] = "su\u00e1rez";
            }
            if (palabras[i].equals("tambien")) {
                palabras[i] = "tambi\u00e9n";
            }
            if (palabras[i].equals("tecnico")) {
                palabras[i] = "t\u00e9cnico";
            }
            if (palabras[i].equals("tucuman")) {
                palabras[i] = "tucum\u00e1n";
            }
            if (palabras[i].equals("tuyu")) {
                palabras[i] = "tuy\u00fa";
            }
            if (palabras[i].equals("veronica")) {
                palabras[i] = "ver\u00f3nica";
            }
            if (palabras[i].equals("vertiz")) {
                palabras[i] = "v\u00e9rtiz";
            }
            if (palabras[i].equals("vignolo")) {
                palabras[i] = "viniolo";
            }
            if (palabras[i].equals("zarate")) {
                palabras[i] = "z\u00e1rate";
            }
            if (palabras[i].equals("zubiria")) {
                palabras[i] = "zubir\u00eda";
            }
            if (palabras[i].equals("zuviria")) {
                palabras[i] = "zuvir\u00eda";
            }
            // Applied after the name rules, so it only affects words they left unchanged.
            palabras[i] = palabras[i].replace("eau", "\u00f3");
            // Numbers after the first word get a comma before them.
            if (isNumeric(palabras[i]) && resultado.length() > 0) {
                resultado = resultado + ", " + palabras[i] + " ";
            } else {
                resultado = resultado + palabras[i] + " ";
            }
        }
        // A false result from the speech engine is reported to screens through a local broadcast.
        if (!tts.speak(resultado)) {
            broadcastIntent(new Intent("act.tts.problema"));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters: prefs before getPref and parseLoginExtras, the queue before anything can
        // enqueue, and restartIfStarted after the saved settings are loaded. The monitor is
        // started once per service instance.
        super.onCreate();
        prefs = this.getSharedPreferences("CliSrv", MODE_PRIVATE);
        appContext = this;
        servicioCreado = true;
        suspendido = false;
        UltimaEspera = 0L;
        doFatalError = false;
        initQueue();
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        strPosicion = getPref("str_posicion", "");
        if (getPref("Enable_TTS", "FALSE").equals("TRUE") && tts == null) {
            startTts(appContext);
        }
        parseLoginExtras(prefs.getString("RDVExtra", ""));
        avisoMovilAsignado = prefs.getBoolean("Aviso_Movil_Asignado", true);
        avisoMovilEnDomicilio = prefs.getBoolean("Aviso_Movil_En_Domicilio", true);
        restartIfStarted();
        if (monitor == null) {
            (monitor = new ConnectionMonitor()).start();
        }
    }

    @Override
    public void onDestroy() {
        logEvent("Servicio destruido (Iniciado=" + isStarted + ")");
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        releaseSmsClient();
        stopConnection();
        resInicio = false;
        iServer = 0;
        servicioCreado = false;
        ConnectionMonitor actual = monitor;
        if (actual != null) {
            actual.stopMonitor();
            monitor = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int comando = handleCommand(intent);
        if (comando == 15) {
            createChannels();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "gael_clientes_conn");
            mBuilder.setAutoCancel(false).setOngoing(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Act_princ.class);
            stackBuilder.addNextIntent(new Intent(this, Act_princ.class));
            int sdk = Build.VERSION.SDK_INT;
            PendingIntent resultPendingIntent = sdk >= Build.VERSION_CODES.M
                    ? stackBuilder.getPendingIntent(1000, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : stackBuilder.getPendingIntent(1000, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent resultIntent2 = new Intent(this, Act_pedidos.class);
            resultIntent2.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
            PendingIntent resultPendingIntent2 = sdk >= Build.VERSION_CODES.M
                    ? PendingIntent.getActivity(this, 0, resultIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getActivity(this, 0, resultIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(com.fensavel.gael_clientes.taxipuerto.R.drawable.logo).setContentTitle("Ten\u00e9s pedidos vigentes").setContentIntent(resultPendingIntent)
                    .addAction(com.fensavel.gael_clientes.taxipuerto.R.drawable.not_movil, "Ver pedidos", resultPendingIntent2);
            Notification notification = mBuilder.build();
            notMan.notify(1000, notification);
            notificacionServicio = notification;
            try {
                startForeground(1000, notification);
            } catch (Exception e) {
            }
        }
        if (comando == 14) {
            stopForeground(true);
        }
        return START_STICKY;
    }

    /**
     * Only drops the reference; the retriever started earlier is not stopped here.
     */
    public void releaseSmsClient() {
        if (smsClient != null) {
            smsClient = null;
        }
    }

    /**
     * Sends a debug report to the server through the queue, with the exception text and stack
     * trace when one is given.
     */
    void logException(String ext, Exception ex) {
        enqueueMessage("QZ,DBG," + ActivityStateHelper.encodePayload(ex != null
                ? ext + "\n" + ex.toString() + "\n" + Log.getStackTraceString(ex) : ext), 0);
    }

    /**
     * Remembered so a repeated server push gets the same answer.
     */
    void sendAck(String respuesta) {
        ultRespuesta = respuesta;
        queueOutgoing(respuesta);
    }

    /**
     * Compares the first field of the decoded incoming ID with the first field of each stored
     * decoded ID; an empty ID never counts as a duplicate, and a decode failure counts as none.
     */
    boolean isDuplicateChat(String idMensaje, List<ChatMessage> datos) {
        String so = new String(ActivityStateHelper.decodeBytes(idMensaje));
        if (so.length() == 0) {
            return false;
        }
        String tmp = getCsvItem(so, 0);
        try {
            for (int i = 0; i < datos.size(); i++) {
                if (getCsvItem(new String(ActivityStateHelper.decodeBytes(datos.get(i).getId())), 0).equals(tmp)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * A suspended session is not reopened. The wait starts at 1000 ms; a connection that lasted
     * less than the previous wait doubles it up to 2000 ms, so 1000 becomes 2000 and stays there,
     * while a longer connection resets it to 1000. The new wait is stored in preferences for the
     * next close.
     */
    public void scheduleReconnect(long startTime) {
        if (suspendido) {
            return;
        }
        ultReconexion = nowMillis();
        long interval = 1000L;
        long anterior = 1000L;
        // Intentar obtener el intervalo de espera de la configuración.
        try {
            anterior = Long.parseLong(getPref("retryInterval", String.valueOf(1000L)));
        } catch (Exception e) {
        }
        // Si la conexión anterior se cortó pronto, esperar más antes de reconectar.
        if (System.currentTimeMillis() - startTime < anterior) {
            interval = Math.min(anterior * 2L, 2000L);
        }
        logEvent("Programando reconexi\u00f3n en " + interval + "ms.");
        setPref("retryInterval", String.valueOf(interval));
        final long wait = interval;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {
                } finally {
                    CliSrv.this.resetAndReconnect();
                }
            }
        }).start();
    }

    /**
     * Local broadcasts reach only receivers in this app's process.
     */
    void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Background loop, one per service instance, that runs every 300 ms until stopMonitor clears
     * Trabajo.
     */
    private class ConnectionMonitor extends Thread {
        /**
         * Cleared by stopMonitor; the loop notices it within one 300 ms sleep.
         */
        boolean Trabajo = false;
        long Tiempo = 0L; //Marca de tiempo del inicio de la desconexión

        //Externamente se llama a este método al cerrar el servicio.
        public void stopMonitor() {
            Trabajo = false;
        }

        @Override
        public void run() {
            Trabajo = true;
            while (Trabajo) {
                //Suspender la conexión tras un largo período sin actividad.
                if (!suspendido && millisToSeconds(nowMillis() - TiempoPing) >= 1800L) {
                    // 1800 seconds is 30 minutes without a request; TiempoPing is reset so the
                    // count starts again after resuming.
                    TiempoPing = nowMillis();
                    UltimaEspera = nowMillis();
                    suspendido = true;
                }
                // A stale session with a live socket is dropped and doFatalError set, so the
                // branch below reconnects once it is no longer stale.
                if (isConnectionStale()) {
                    if (ContactoServidor) {
                        ContactoServidor = false;
                        resetConnState();
                        doFatalError = true;
                        ConnectionThread actual = connection;
                        if (actual != null) {
                            actual.abortConnection();
                            connection = null;
                        }
                    }
                } else if (doFatalError) {
                    doFatalError = false;
                    UltimaEspera = 0L;
                    reconnectIfNeeded();
                }
                // Tiempo stamps the start of a disconnection; after 120 seconds without contact
                // NotificarTarjeta is cleared.
                if (!ContactoServidor) {
                    long inicio = Tiempo;
                    long ahora = nowMillis();
                    if (inicio == 0L) {
                        Tiempo = ahora;
                    } else if (millisToSeconds(ahora - Tiempo) >= 120L && NotificarTarjeta) {
                        NotificarTarjeta = false;
                    }
                } else {
                    // Once contact returns after a long disconnection, notification 1103 is
                    // cancelled and the flag re-armed.
                    if (!NotificarTarjeta) {
                        //Cancelar notificación.
                        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1103);
                        ActualTarjeta = "";
                    }
                    Tiempo = 0L;
                    NotificarTarjeta = true;
                    //Se ha superado el tiempo máximo sin datos del servidor.
                    if (millisToSeconds(nowMillis() - lastDataTime) >= 190L && ContactoServidor) {
                        // Contact is cleared first so the writer loop of the old thread ends; the
                        // finally block then opens a new connection straight away and restarts the
                        // 190-second count.
                        try {
                            ContactoServidor = false;
                            resetConnState();
                            if (connection != null) {
                                connection.abortConnection();
                                connection = null;
                            }
                        } catch (Exception e) {
                        } finally {
                            tiempoReconexion = 0L;
                            saveSessionId();
                            if (connection == null) {
                                connection = new ConnectionThread(getServerHost(), 1902);
                                connection.start();
                            }
                            lastDataTime = nowMillis();
                        }
                    }
                }
                // The 300 ms sleep sets the polling rate of every check above.
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    logError("*** Error de interrupci\u00f3n del monitor de la conexi\u00f3n*** " + e.toString());
                }
            }
        }
    }

    /**
     * One socket session: run connects, starts a writer thread and reads lines until the socket
     * closes, then schedules the next connection.
     */
    private class ConnectionThread extends Thread {
        private volatile boolean killed = false;
        private String addr;
        private final int port;
        /**
         * Created in the constructor, so a thread that returns early from run leaves it
         * unconnected.
         */
        private final Socket socket;

        public ConnectionThread(String addr, int port) {
            this.addr = addr;
            this.port = port;
            socket = new Socket();
        }

        /**
         * Marks the thread as killed, clears contact, closes both directions and the socket so a
         * blocked read returns, then waits up to one second for the thread to finish.
         */
        public void abortConnection() {
            logEvent("Abortando conexi\u00f3n.");
            ContactoServidor = false;
            killed = true;
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
            }
            try {
                socket.shutdownInput();
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            try {
                ContactoServidor = false;
                killed = true;
                join(1000L);
            } catch (Exception e) {
            }
        }

        /**
         * Used by the writer thread on an error to end the blocked read in run.
         */
        public void forceClose() {
            try {
                socket.close();
            } catch (Exception e) {
                logEvent("Error al forzar desconexion: " + e.toString());
            }
        }

        @Override
        public void run() {
            // Start time used by scheduleReconnect to measure how long this connection lasted.
            long timeStart = System.currentTimeMillis();
            //Evitar multiples reconexiones.
            if (isConnectionStale()) {
                return;
            }
            try {
                logEvent("Conectando a: " + addr + ":" + port);
                // Connecting waits up to 5 seconds; a read then waits at most 45 seconds before a
                // timeout, which the read loop treats as a retry.
                socket.connect(new InetSocketAddress(addr, port), 5000);
                socket.setSoTimeout(45000);
                lastDataTime = nowMillis();
                logEvent("Conexi\u00f3n establecida");
                ContactoServidor = true;
                if (Didver != 2) {
                    Didver = 0;
                }
                onTrackingStart();
                ultTiempo = nowMillis();
                broadcastLoginStatus();
                // Queues the login at the head so it is the first command written.
                sendLogin();
                // Writer thread: every 300 ms it resends the login when needed, runs the queue
                // timers, and writes pending text, for as long as contact lasts and the thread is
                // neither killed nor stale.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            if (!isConnectionStale()) {
                                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
                                        true);
                                while (!Thread.currentThread().isInterrupted() && ContactoServidor
                                        && !killed && !isConnectionStale()) {
                                    long tiempoAct = nowMillis();
                                    //Reanudar el inicio de sesión.
                                    if (Didver == 0) {
                                        sendLogin();
                                    }
                                    // Too many resends: the reader is told to stop and
                                    // lastDataTime is zeroed, ending this connection.
                                    if (!checkQueueTimeouts()) {
                                        cerrarConexion = true;
                                        lastDataTime = 0L;
                                        killed = true;
                                        return;
                                    }
                                    String pendiente = null;
                                    // After about 75 idle seconds a keep-alive goes out: an extra
                                    // newline if text is pending, a refresh request while orders
                                    // exist, or QK otherwise.
                                    if (invisibleQueries >= 5L || OutgoingText.get() != null) {
                                        if (invisibleQueries >= 5L) {
                                            if (OutgoingText.get() != null) {
                                                OutgoingText.getAndUpdate(t -> t + "\n");
                                            } else if (Pedidos != null && Pedidos.size() > 0) {
                                                sendRefreshRequest();
                                            } else {
                                                queueOutgoing("QK");
                                            }
                                        }
                                        pendiente = OutgoingText.get();
                                        if (pendiente != null) {
                                            writer.write(pendiente);
                                            writer.flush();
                                        }
                                        invisibleQueries = 0L;
                                    }
                                    if (pendiente != null) {
                                        // Only what was written goes; text appended meanwhile
                                        // stays for the next pass.
                                        OutgoingText.accumulateAndGet(pendiente, (t, enviado) -> t.length() > enviado.length() ? t.substring(enviado.length()) : null);
                                        // A write counts as activity, so the idle count restarts
                                        // from here.
                                        invisibleQueries = 0L;
                                        ultTiempo = tiempoAct;
                                    }
                                    Thread.sleep(300L);
                                    // One idle period is counted every KALIVE seconds only when
                                    // nothing is waiting to be written.
                                    if (millisToSeconds(tiempoAct - ultTiempo) >= KALIVE) {
                                        if (OutgoingText.get() == null) {
                                            invisibleQueries++;
                                        }
                                        ultTiempo = tiempoAct;
                                    }
                                }
                                return;
                            }
                        } catch (Exception ex) {
                            forceClose();
                        }
                    }
                }).start();
                // Reader: bytes are collected until a newline, carriage returns are dropped, and
                // each complete line goes to onServerMessage.
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[16384];
                StringBuilder ultMensaje = new StringBuilder();
                long ultRecepcion = System.currentTimeMillis();
                cerrarConexion = false;
                lastDataTime = ultRecepcion;
                while (!cerrarConexion) {
                    try {
                        if (isConnectionStale()) {
                            break;
                        }
                        int count;
                        // A partial line stays in ultMensaje across reads until its newline
                        // arrives.
                        while ((count = in.read(buffer, 0, 16380)) > 0) {
                            for (int i = 0; i < count; i++) {
                                if (buffer[i] != '\r') {
                                    if (buffer[i] == '\n') {
                                        // final de la linea.
                                        onServerMessage(ultMensaje.toString());
                                        ultRecepcion = System.currentTimeMillis();
                                        lastDataTime = ultRecepcion;
                                        ultMensaje = new StringBuilder();
                                    } else {
                                        ultMensaje.append((char) buffer[i]);
                                    }
                                }
                            }
                        }
                        // The read loop ended, so the socket closed; this only decides which
                        // reason is logged, and the connection is left either way.
                        if (System.currentTimeMillis() - ultRecepcion >= 180000L) {
                            cerrarConexion = true;
                            logEvent("Se alcanz\u00f3 el tiempo m\u00e1ximo de espera sin recibir ordenes o comunicaci\u00f3n v\u00e1lida desde el servidor.");
                        } else {
                            if (killed) {
                                break;
                            }
                            logEvent("El servidor cerr\u00f3 la conexi\u00f3n inesperadamente.");
                        }
                        break;
                    } catch (SocketTimeoutException ex) {
                        logEvent("EAGAIN en conexi\u00f3n, lectura vac\u00eda, prosiguiendo...");
                    } catch (SocketException sex) {
                        logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. Res="
                                + sex.toString());
                        break;
                    } catch (IOException ioex) {
                        logError("Error de I/O: " + ioex.toString());
                        break;
                    } catch (Exception e) {
                        Calendar c = Calendar.getInstance();
                        DebugSrv = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                .format(c.getTime()) + " --> " + e.toString();
                        break;
                    }
                }
            } catch (SocketException ex) {
                logError("Excepci\u00f3n: Hubo un problema al utilizar la conexi\u00f3n activa. "
                        + ex.toString());
            } catch (Exception e) {
                logError("Error general: " + e.toString());
                Calendar c = Calendar.getInstance();
                DebugSrv = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(c.getTime()) + " --> " + e.toString();
            } finally {
                // Whatever ended the session, contact is cleared, login is marked for resending,
                // the session ID saved and the socket closed.
                ContactoServidor = false;
                onTrackingStop();
                resetConnState();
                tiempoReconexion = 0L;
                saveSessionId();
                try {
                    if (socket.isConnected()) {
                        socket.close();
                    }
                } catch (IOException ioex) {
                    logError("Error de I/O: " + ioex.toString());
                }
                // Synchronised with reconnectIfNeeded and stopConnection, which also read and
                // replace connection.
                synchronized (CliSrv.this) {
                    connection = null;
                }
            }
            // Every ended connection schedules the next one; scheduleReconnect does nothing while
            // suspended.
            scheduleReconnect(timeStart);
        }
    }

    /**
     * Address history or suggestion entry: display text, street code, height, first corner and
     * extra value.
     */
    static class DirItem {
        String Direccion = "";
        String DireccionCod = "";
        String CompCod = "";
        String DireccionEsq1 = "";
        String DireccionEsq2 = "";
    }

    /**
     * Settings read by parseLoginExtras from the extra data of an address validation reply;
     * EditEsq2 is 1 when the value is missing.
     */
    static class LoginConfig {
        boolean Pres;
        boolean RedirApli;
        String LaApli;
        boolean DirEst;
        String LaTarj;
        String STexto;
        String HintEsq2;
        String NotaEsq;
        String HintNMD;
        int EditEsq2 = 1;
    }

    /**
     * Rating list entry filled by parseRatings; fecha is the packed server date converted to
     * milliseconds.
     */
    static class RatingItem {
        long idVR = 0L;
        String StrDate = "";
        String Punt = "";
        String Mensaje = "";
        String Channel = "";
        long fecha = 0L;
        boolean calificado = false;
        boolean marcado = false;
        boolean visto = false;
    }

    /**
     * Order entry; coordinates are whole numbers as sent by the server, and the vehicle fields are
     * filled by the DM and DP replies.
     */
    public static class OrderItem {
        long latVeh;
        long lngVeh;
        String IdPedido = "";
        String Estado = "";
        String Direccion = "";
        String Modelo = "";
        String Chofer = "";
        String Móvil = "";
        long LatOrigen = 0L;
        long LngOrigen = 0L;
        long lDateTime = 0L;
    }

    /**
     * Plays one sound at a time: a new call releases the previous player, and each player releases
     * itself when playback completes.
     */
    class SoundPlayer {
        private MediaPlayer player;

        void playRawResource(Context context, int resId) {
            release();
            MediaPlayer mp = MediaPlayer.create(context, resId);
            player = mp;
            if (mp != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        SoundPlayer.this.release();
                    }
                });
                player.start();
            }
        }

        void playUri(Context context, Uri uri) {
            release();
            MediaPlayer mp = MediaPlayer.create(context, uri);
            player = mp;
            if (mp != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        SoundPlayer.this.release();
                    }
                });
                player.start();
            }
        }

        /**
         * Stops playback if running, then resets and releases the player so a new one can be
         * created.
         */
        void release() {
            MediaPlayer actual = player;
            if (actual != null) {
                if (actual.isPlaying()) {
                    player.stop();
                }
                player.reset();
                player.release();
                player = null;
            }
        }
    }

    /**
     * Queue slot: raw is the command as enqueued and used for duplicate and removal checks, text
     * is the numbered form sent, cnt the remaining attempts with 0 meaning free, sends the
     * timeouts so far, sentAt the time of the last send with 0 meaning send now.
     */
    private static class QueueEntry {
        private int sends = 0;
        private String text = "";
        private String raw = "";
        private long sentAt = 0L;
        private int cnt = 0;

        QueueEntry() {
        }

        String getText() {
            return text;
        }

        String getRaw() {
            String actual = raw;
            return actual == null ? "" : actual;
        }

        long getSentAt() {
            return sentAt;
        }

        void setText(String nuevo) {
            text = nuevo;
        }

        /**
         * A null command also clears the sent text; getRaw reports null as an empty string.
         */
        void setRaw(String nuevo) {
            if (nuevo == null) {
                text = "";
            }
            raw = nuevo;
        }

        void setSentAt(long tiempo) {
            sentAt = tiempo;
        }
    }

    /**
     * Waits 300 ms and creates the speech engine off the main thread; an interruption is logged
     * and leaves tts null.
     */
    private class SpeechStartTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            try {
                Thread.sleep(300L);
                CliSrv.this.tts = new Speaker(params[0]);
            } catch (InterruptedException e) {
                CliSrv.this.logError(Log.getStackTraceString(e));
            }
            return null;
        }
    }
}
