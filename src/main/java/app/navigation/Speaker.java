/*
 * Speaks text through Android TextToSpeech and queues text that arrives before the engine is
 * ready. The constructor starts the engine, and its onInit callback picks a Spanish locale, sets
 * ready, sends the "act.tts.iniciado" local broadcast and speaks the queue. speak plays each text
 * on the notification stream, flushing whatever is playing. On a failed call, the engine is shut
 * down and recreated once, with the text queued for the next onInit.
 */
package app.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener {
	private String tag="com.fensavel.gael_clientes.TTS";
    private TextToSpeech tts;
    private Context context;
    private String pendingText = "";
    private boolean ready = false;
    /**
     * Counts consecutive failed speak calls. Only a successful call resets it; onInit does not.
     */
    private int retryCount = 0;
    private boolean busy = false;
    public Speaker(Context context) {
        tts = new TextToSpeech(context, this);
        this.context=context;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
                if(tts == null)return;
            	Locale defaultLocale=null;
                try{
                    // The locales are tried in order: es-US, es-AR, es-MX, then plain Spanish. If
                    // none is available and "spa" lacks data, "act.tts.datos.faltantes" is
                    // broadcast and onInit returns without setting ready, so speak keeps queuing
                    // text.
                    if (isLocaleAvailable(new Locale("ES","US"))) defaultLocale=new Locale("ES","US");
                    else if (isLocaleAvailable(new Locale("ES","AR"))) defaultLocale=new Locale("ES","AR");
                       else if (isLocaleAvailable(new Locale("ES","MX"))) defaultLocale=new Locale("ES","MX");
                       else if (isLocaleAvailable(new Locale("ES"))) defaultLocale=new Locale("ES");
                    else {
                        defaultLocale=new Locale("spa");
                        //Spanish voice data is missing
                        if (tts.isLanguageAvailable(defaultLocale) == TextToSpeech.LANG_MISSING_DATA) {
                            Intent intent = new Intent("act.tts.datos.faltantes");
                            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                            return;
                        }
                        }
                }catch (Exception E){}
                // Language, country and variant matches are all accepted; otherwise the default
                // locale is used.
                if (defaultLocale!=null && isLocaleAvailable(defaultLocale))
                    			try{tts.setLanguage(defaultLocale);}catch (Exception r){
                    				try{
                                    tts.setLanguage(Locale.getDefault());
                    				}catch (Exception e){}
                    			}
                else
                	tts.setLanguage(Locale.getDefault());

                ready = true;
                Intent intent = new Intent("act.tts.iniciado");
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            // Queued texts were joined with "\n", so they go out as one utterance, and a failure
            // goes through speak's retry logic.
            if (pendingText.length() > 0) {
                String t = pendingText;
                pendingText = "";
                speak(t);
            }
        }
        else {
            ready = false;
        }
    }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean speakUtterance(String text, HashMap<String, String> params){
  		// Every utterance uses this object's hash code as its id. The stream is parsed back from
  		// the string that speak put in params.
  		String utteranceId = "" + this.hashCode();
  		Bundle bundle = new Bundle();
  		bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(params.get(TextToSpeech.Engine.KEY_PARAM_STREAM)));
		return tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle,utteranceId)==TextToSpeech.SUCCESS;
  }
  	private boolean speakLegacy(String text, HashMap<String, String> params){
  		return tts.speak(text,TextToSpeech.QUEUE_FLUSH,params)==TextToSpeech.SUCCESS;
  }
	private boolean isLocaleAvailable(Locale aLocale){
		try{
			int result = tts.isLanguageAvailable(aLocale);
			return ((result==TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)||(result==TextToSpeech.LANG_COUNTRY_AVAILABLE)||
			(result==TextToSpeech.LANG_AVAILABLE));
		}catch (Exception a){
				return false;
		}
	}
	public void shutdown(){
		tts.stop();
		tts.shutdown();
	}
    /**
     * Before ready, the text is appended to pendingText and true is returned. On a first failure
     * with retryCount 0, the text is queued, the engine is recreated, and true is returned with
     * retryCount 1. If the queued text then fails after onInit, false is returned without another
     * recreation.
     */
    public boolean speak(String text) {
         boolean res = true;
         if (ready) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            boolean spoken=false;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
				spoken=speakUtterance(text, params);
				else 
				spoken=speakLegacy(text, params);
            // spoken is true when speak returned SUCCESS. On the first failure the text is
            // queued and the engine is recreated. Later failures return false until a success
            // resets retryCount.
            if (!spoken) {
              if (retryCount == 0) {
                    pendingText = pendingText + text + "\n";
                    // Recreate engine
                    shutdown();
                    ready = false;
                    tts = new TextToSpeech(this.context, this);
                }
                res = (retryCount <= 0);
                retryCount++;
            } else {
               retryCount = 0;
            }
            }
          else {
            pendingText = pendingText + text + "\n";
        }
        return res;
    }

}
