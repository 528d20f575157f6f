/*
 * Shows one survey question with its answer choices on a kiosk screen, and routes the user away
 * when there is nothing to show. onCreate reads the shared preference file, applies orientation
 * and language, takes the patient row id from the launching intent, and fills a list adapter from
 * the first entry of the survey list held by EncuestaApp. The question, the views, the adapter and
 * the counters are public static fields, so other code in the program can reach them. In medipunto
 * mode a Handler posts a 90-second return to patient login, and every user interaction restarts
 * that wait. Trace strings are collected in LogContainer and, after a caught NullPointerException,
 * are sent off on a background task.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.validation.AnswerRowAdapter;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PreguntaEncuesta;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogContainer;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.threadFactory.SingleThreadFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class InquiryActivity extends KioskModeBaseActivity {


    SharedPreferences sharedPref;

    /**
     * Read from the "esMedipunto" preference; it gates the inactivity timer and, together with
     * autoLogOut, the redirect to patient login.
     */
    private boolean mediPunto;

    private boolean autoLogOut;

    private String idioma;

    private String orientacion;

    /**
     * handler and logoutRunnable are only created when mediPunto is true; stopHandler and
     * startHandler dereference them, so every call must stay behind that same check.
     */
    Handler handler;
    Runnable logoutRunnable;

    public static ArrayList<PreguntaEncuesta> questionList;

    public static PreguntaEncuesta question;
    public static TextView questionTextView;
    public static TextView questionNumberTextView;
    public static String localIdFilaPaciente;
    public static AnswerRowAdapter adapterAnswer;
    public static ListView listViewAnswers;
    public static String questionNumberText;
    /**
     * Index into questionList of the question on screen; each onCreate resets it to 0.
     */
    public static int questionCount = 0;

    private String log;

    public static int positionAnswer = 0;
    /**
     * Holds the longest answer length while answers are loaded, and is then turned into a width
     * value in onCreate; being static, its value carries over from one activity instance to the
     * next.
     */
    public static int maxSize = 0;

    /**
     * Set once the timeout runnable has fired, so onUserInteraction does not post it again;
     * setLogout lets other code set it too.
     */
    private boolean logout = false;

    SettingApp settings;

    /**
     * The same preference file name is used by InquiryThankActivity, so both screens read the same
     * settings.
     */
    public static final String MY_PREFERENCES = "preferencesMedipunto" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new SettingApp();

        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

        // Each of these four settings falls back to false or an empty string when it is absent.
        mediPunto = sharedPref.getBoolean("esMedipunto",false);

        autoLogOut = sharedPref.getBoolean("autoLogOut",false);

        idioma = sharedPref.getString("idioma","");

        orientacion = sharedPref.getString("orientacion","");

        //Orientacion
        if(orientacion.equals("Horizontal")){
            // Only the exact, case-sensitive "Horizontal" gives landscape; any other value,
            // including the empty default, gives portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        // Format string that is later filled with the 1-based question number and the total; it is
        // read here, before the language change below.
        questionNumberText = getString(R.string.textNumeroPregunta);

        //Idioma
        if(!idioma.equals("")) {
            // A non-empty idioma only decides whether to switch; the locale itself comes from
            // settings.getAppLanguage(), which is read after the app context is handed to
            // AppGlobal.
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            AppGlobal.setAppContext(getApplicationContext());
            conf.locale = new Locale(settings.getAppLanguage());
            // This runs before setContentView, so the layout below inflates with the updated
            // configuration.
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.inquiry_layout);

        // Keeps the display on while this activity is showing, so the kiosk screen does not sleep
        // during the survey.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle parameters = getIntent().getExtras();
        // Expects the launching intent to carry extras with "IdFilaPaciente"; the id is later sent
        // with every trace that InsertarTrazaSalesForce delivers.
        localIdFilaPaciente = parameters.getString("IdFilaPaciente");

        if(mediPunto) {
            handler = new Handler();
            // When it fires, it opens patient login, marks logout so that no new timer is posted,
            // and finishes this screen.
            logoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                    startActivity(mainIntent);
                    logout = true;
                    finish();
                }
            };
            startHandler();
        }

        adapterAnswer = new AnswerRowAdapter(this, R.layout.answer_row_layout);
        ArrayList<String> answers  = new ArrayList<String>();
        listViewAnswers = (ListView) findViewById(R.id.listAnswers);
        questionTextView = (TextView) findViewById(R.id.labelQuestion);
        questionNumberTextView = (TextView) findViewById(R.id.labelQuestionNumber);

        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtendra el EncuestaArray"));
        // This may be null or an empty list; in both cases the survey is skipped below.
        questionList = EncuestaApp.getEncuestaArrayList();
        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtuvo el EncuestaArray"));

        questionCount = 0;

        try {

            if (questionList != null) {

                if (questionList.size() > 0) {

                    LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtendra pregunta de encuesta"));
                    // Only the first question, at index 0, is loaded here.
                    question = questionList.get(questionCount);
                    LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtuvo pregunta de encuesta"));

                    questionTextView.setText(question.Pregunta);
                    // With three questions this fills the format with 1 and 3.
                    questionNumberTextView.setText(String.format(InquiryActivity.questionNumberText, (questionCount + 1), questionList.size()));

                    if (question.PreguntaConEscala) {

                        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtendra el RespuestasArray dentro del if question.PreguntaConEscala"));
                        ArrayList<String> respuestas = question.getRespuestasArrayList();
                        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtuvo el RespuestasArray dentro del if question.PreguntaConEscala"));

                        // Scale answers are numbered downward from the count: with five answers
                        // the first listed gets 5 and the last gets 1.
                        int counter = respuestas.size();

                        Answer answer;
                        for (String textoRespuesta : respuestas) {
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se creara una nueva respuesta dentro del if"));
                            answer = new Answer();
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se creo una nueva respuesta dentro del if"));
                            answer.setNumber(counter--);
                            answer.setText(textoRespuesta);
                            // maxSize tracks the longest answer text in both branches.
                            if(textoRespuesta.length() > maxSize) {
                                maxSize = textoRespuesta.length();
                            }
                            adapterAnswer.add(answer);
                        }
                    }
                    else {
                        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtendra el RespuestasArray fuera del if"));
                        ArrayList<String> respuestas = question.getRespuestasArrayList();
                        LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se obtuvo el RespuestasArray fuera del if"));

                        Answer answer;
                        for (String textoRespuesta : respuestas) {
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se creara una nueva respuesta fuera del if"));
                            answer = new Answer();
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se creo una nueva respuesta fuera del if"));
                            // Answers without a scale all get number 0, so Answer.compareTo treats
                            // them as equal.
                            answer.setNumber(0);
                            answer.setText(textoRespuesta);
                            if(textoRespuesta.length() > maxSize) {
                                maxSize = textoRespuesta.length();
                            }
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se agregara una respuesta al adapter de respuesta"));
                            adapterAnswer.add(answer);
                            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Se agrego una respuesta al adapter de respuesta"));
                        }
                    }

                    // Converts the longest length into a width: a 10-character answer gives (11 *
                    // 40) + 30 = 470.
                    maxSize = ((maxSize + 1) * 40) + 30;

                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The width is capped when it comes within 20 of the screen width: on a
                    // 480-wide display 470 >= 460, so maxSize becomes 480 * 0.75 = 360.
                    if(maxSize >= (size.x - 20)) {
                        maxSize = (int) (size.x * 0.75);
                    }

                    // The adapter is attached only after every answer has been added.
                    listViewAnswers.setAdapter(adapterAnswer);
                    LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Set adapter de respuestas"));
                } else {

                    // With no questions the survey is skipped. autoLogOut or mediPunto leads to
                    // the patient login, and otherwise to Home.
                    if (autoLogOut || mediPunto) {
                        Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }

                }
            } else {

                // Same routing as the empty-list case, here for a null list.
                if (autoLogOut || mediPunto) {
                    Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                    startActivity(mainIntent);
                    finish();
                } else {
                    Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
        catch (NullPointerException e) {
            // Any NullPointerException raised in the block above lands here; the traces collected
            // so far are pushed in the background before the screen is left.
            LogContainer.getlogBugTraceOnInquiryActivity().add(crearTraza("BUG: Catch NullPointer"));
            new pushLogAsyncTask().execute();

            // Only autoLogOut is checked here, so mediPunto alone leads to Home; the return keeps
            // the Home branch below from also running.
            if (autoLogOut) {
                Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                startActivity(mainIntent);
                finish();
                return;
            }

            Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending timeout so that it cannot open login after this activity is gone.
        if (mediPunto) {
            stopHandler();
        }
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Removing and then reposting restarts the 90-second window on each touch or key; once the
        // runnable has fired, logout blocks a new post.
        if(mediPunto) {
            stopHandler();//stop first and then start
            if(!logout)startHandler();
        }
    }

    public void stopHandler() {
        handler.removeCallbacks(logoutRunnable);
    }

    public void startHandler() {
        // The delay is in milliseconds, so 90 * 1000 is 90 seconds.
        handler.postDelayed(logoutRunnable, 90 * 1000);//90 seconds
    }

    /**
     * Answer row with a display number and text; compareTo orders by number ascending, so scale
     * answers numbered 5 down to 1 sort as 1 up to 5.
     */
    public static class Answer implements Comparable<Answer>{
        private int number;
        private String text;

        public int getNumber() {
            return number;
        }
        public void setNumber(int number) {
            this.number = number;
        }
        public String getText() {
            return text;
        }
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public int compareTo(Answer that) {
            return this.number == that.number ? 0 : this.number < that.number ? -1 : 1;
        }
    }

    /**
     * Plain holder for question text, a scale flag and answers; because it is non-static, creating
     * one needs an InquiryActivity instance.
     */
    public class Question {
        private String question;
        private boolean hasScale;
        private ArrayList<Answer> Answers;

        public boolean isHasScale() {
            return hasScale;
        }
        public void setHasScale(boolean hasScale) {
            this.hasScale = hasScale;
        }
        public String getQuestion() {
            return question;
        }
        public void setQuestion(String question) {
            this.question = question;
        }
        public ArrayList<Answer> getAnswers() {
            return Answers;
        }
        public void setAnswers(ArrayList<Answer> answers) {
            Answers = answers;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inquiry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // With kiosk mode inactive, Back sends the whole task to the background and keeps this
        // activity alive; with kiosk mode active, the default Back handling runs.
        if(!OnScreenOffReceiver.isKioskModeActive(getApplicationContext())){
            moveTaskToBack(true);
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Builds a log line with the time, the user name and the message; the user name falls back to
     * "Desconocido" when the login info or its name is missing or empty.
     */
    public static String crearTraza(String mensaje) {
        String userName;
        if (LoginInfoApp.getLoginInfo() != null && LoginInfoApp.getLoginInfo().nombreUsuario != null && !LoginInfoApp.getLoginInfo().nombreUsuario.isEmpty()) {
            userName = LoginInfoApp.getLoginInfo().nombreUsuario;
        } else {
            userName = "Desconocido";
        }

        String timeGmt = null;

        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        // The current time is formatted in GMT and then reparsed by a formatter in the device
        // zone, so the resulting Date prints the GMT clock fields with the device's zone label.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

        try {
            timeGmt = simpleDateFormat.parse(sdf.format(new Date())).toString();

        } catch (ParseException e) {
            // On a parse failure timeGmt stays null, and the line then reads "Hora: null".
            e.printStackTrace();
        }

        return String.format("Hora: %s, Nombre de usuario: %s, Mensaje: %s", timeGmt, userName, mensaje);
    }

    /**
     * Hands the message and the current patient row id to the shared single-thread executor; the
     * Future is discarded, so the caller neither waits nor sees failures.
     */
    private void insertarTrazaSalesForce(String mensaje){
        ExecutorService executorService;
        executorService = SingleThreadFactory.getInstance();
        Callable<ResultData> generatorCallable = new InsertarTrazaSalesForce(mensaje,localIdFilaPaciente);
        executorService.submit(generatorCallable);
    }

    /**
     * Runs on the executor thread: it checks connectivity, then sends the message with the patient
     * row id through VCHISuite.LogCore.
     */
    public static class InsertarTrazaSalesForce implements Callable {
        private String mensaje;
        private String localIdFilaPaciente;

        /**
         * Runs one ping and blocks until it exits; exit status 0 counts as reachable, and any
         * exception leaves the result false.
         */
        public Boolean isAvailable() {
            Boolean reachable = false;
            try {
                Process p1 = java.lang.Runtime.getRuntime().exec("ping -c 1    www.google.com");
                int returnVal = p1.waitFor();
                reachable = (returnVal == 0);
                if (reachable) {
                    System.out.println("Internet access");
                } else {
                    System.out.println("No Internet access");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return reachable;
        }

        public InsertarTrazaSalesForce(String mensaje, String localIdFilaPaciente) {
            this.mensaje = mensaje;
            this.localIdFilaPaciente = localIdFilaPaciente;
        }

        /**
         * Always returns null; errors from the check or the send are only logged.
         */
        @Override
        public ResultData call() {
            try {
                if(isAvailable()) {
                    VCHISuite.LogCore.logVideoConferencia(localIdFilaPaciente,mensaje);
                }
            } catch (Exception e) {
                LogManager.Logger.logError("RecuperarClaveFragment", e);
            }
            return null;
        }
    }

    public void setLogout(boolean setLogout){
        logout = setLogout;
    }

    /**
     * Non-static so that doInBackground can call the enclosing instance's insertarTrazaSalesForce.
     */
    public class pushLogAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(String... voids) {

            // Sending is skipped when nothing has been collected; createLogBugTrace builds the
            // single message that is sent.
            if (LogContainer.getlogBugTraceOnInquiryActivity().size() > 0) {
                insertarTrazaSalesForce(LogContainer.createLogBugTrace());
            }

            return null;
        }
    }
}
