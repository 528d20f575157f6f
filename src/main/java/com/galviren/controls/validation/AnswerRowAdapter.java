/*
 * Backs a survey answer list with its own list of answers and inflates one row per answer. Tapping
 * a row sends that answer's score and text to the server in the background and moves a shared
 * question counter forward. The counter and the other shared state are static fields on
 * InquiryActivity. The tap then refills the shared adapter with the next question's answers, or
 * opens the thanks screen once no questions remain. Row width comes from the static maxSize, which
 * is capped to 75% of the screen width when it comes within 20 px of the full width.
 */
package com.galviren.controls.validation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.InquiryThankActivity;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.PreguntaEncuesta;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.service.source.SalesForceService;

import java.util.ArrayList;
import java.util.List;

public class AnswerRowAdapter extends ArrayAdapter<InquiryActivity.Answer> {

    /**
     * Mirrors the superclass list, but getCount and getItem read only this one, so clean() empties
     * what the list shows while the superclass list keeps the earlier items.
     */
    private List<InquiryActivity.Answer> answers = new ArrayList<InquiryActivity.Answer>();
    private LinearLayout wrapper;
    private TextView number;
    private TextView text;
    Context aContext ;
    /**
     * Holds the position of the latest getView call; each click listener copies it into
     * answerPosition when the listener is built.
     */
    private int pos;
    public ProgressDialog progressDialog;
    Handler handler;
    Runnable r;
    AnswerRowAdapter adapterAnswer;

    public AnswerRowAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        aContext  = context;


    }
    @Override
    public void add(InquiryActivity.Answer object)
    {
        // The answer goes into both lists, so the superclass's own bookkeeping stays in step with
        // the list that is displayed.
        answers.add(object);
        super.add(object);
    }

    @Override
    public int getCount()
    {
        return this.answers.size();
    }

    @Override
    public InquiryActivity.Answer getItem(int index)
    {
        return this.answers.get(index);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // convertView is overwritten right away, so every call inflates a fresh row instead of
        // reusing one.
        View row = convertView;
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         row = inflater.inflate(R.layout.answer_row_layout, parent, false);
         wrapper = (LinearLayout)row.findViewById(R.id.labelAnswer);
        pos =  position;
        wrapper.setOnClickListener(new View.OnClickListener()
        {
            // Captured when the listener is created, so later getView calls that change pos do not
            // change which answer this row submits.
            final int answerPosition =  pos;
            @Override
            public void onClick(View v)
            {
                // Reset so the longest answer text of the next question is measured from zero.
                InquiryActivity.maxSize = 0;
                InquiryActivity.positionAnswer = answerPosition;


                // Incremented before the task starts, because InsertOperation reads questionCount
                // - 1 to find the question that was just answered.
                InquiryActivity.questionCount++;

                // The score is answers.size() - answerPosition; with 5 answers, the top row
                // (position 0) sends 5 and the bottom row sends 1. The texts go as params[1].
                new InsertOperation().execute(answers.size() - answerPosition + "", answers.get(answerPosition)
                        .getText());

                // questionCount is now the 0-based index of the next question, so this branch runs
                // while one remains; e.g. with 5 questions it runs after answers 1 to 4.
                if (InquiryActivity.questionCount  + 1 <= InquiryActivity.questionList.size()) {
                    // Clears the shared adapter on InquiryActivity, which is not necessarily this
                    // instance.
                    InquiryActivity.adapterAnswer.clean();
                    PreguntaEncuesta question = InquiryActivity.questionList.get(InquiryActivity.questionCount );
                    InquiryActivity.questionTextView.setText(question.Pregunta);
                    InquiryActivity.questionNumberTextView.setText(String.format(InquiryActivity.questionNumberText, InquiryActivity.questionCount + 1, InquiryActivity.questionList.size()));

                    // Scaled answers are numbered from the count down to 1, matching the score
                    // formula above; e.g. 4 answers are labelled 4, 3, 2, 1.
                    if (question.PreguntaConEscala) {

                        ArrayList<String> respuestas = question.getRespuestasArrayList();
                        int counter = respuestas.size();
                        for (String textoRespuesta : respuestas) {
                            InquiryActivity.Answer answer = new InquiryActivity.Answer();
                            answer.setNumber(counter--);
                            answer.setText(textoRespuesta);
                            if (textoRespuesta.length() > InquiryActivity.maxSize){
                                InquiryActivity.maxSize = textoRespuesta.length();
                            }
                            InquiryActivity.adapterAnswer.add(answer);

                        }
                    } else {

                        ArrayList<String> respuestas = question.getRespuestasArrayList();


                        for (String textoRespuesta : respuestas) {
                            InquiryActivity.Answer answer = new InquiryActivity.Answer();
                            // Unscaled answers get number 0, which getView shows as an empty
                            // label.
                            answer.setNumber(0);
                            answer.setText(textoRespuesta);
                            if (textoRespuesta.length() > InquiryActivity.maxSize){
                                InquiryActivity.maxSize = textoRespuesta.length();
                            }
                            InquiryActivity.adapterAnswer.add(answer);

                        }
                    }
                    // Estimates the width in pixels from the longest text: (longest + 1) * 40 +
                    // 30, or * 20 when questionCount is 2. A longest text of 10 chars gives 470,
                    // or 250 on that question.
                    if (  InquiryActivity.questionCount == 2) {
                        InquiryActivity.maxSize = (InquiryActivity.maxSize + 1) * 20 + 30;
                    } else {
                        InquiryActivity.maxSize = (InquiryActivity.maxSize + 1) * 40 + 30;
                    }
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    android.view.Display display = windowManager.getDefaultDisplay();
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    // Caps the width; on a 1080 px wide screen, any width of 1060 or more becomes
                    // 810.
                    if (InquiryActivity.maxSize >= size.x - 20){
                        InquiryActivity.maxSize = (int) (size.x * 0.75);
                    }
                    ViewGroup.LayoutParams params =  wrapper.getLayoutParams();
                    params.width = InquiryActivity.maxSize;
                    // Setting the adapter again makes the list redraw with the newly added
                    // answers.
                    InquiryActivity.listViewAnswers.setAdapter(InquiryActivity.adapterAnswer);
                }
                // Reached after the last question's answer, when questionCount equals the question
                // count.
                if (InquiryActivity.questionCount + 1 > InquiryActivity.questionList.size()){
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    android.view.Display display = windowManager.getDefaultDisplay();
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    if (InquiryActivity.maxSize >= size.x - 20){
                        InquiryActivity.maxSize = (int) (size.x * 0.75);
                    }
                    ViewGroup.LayoutParams params =  wrapper.getLayoutParams();
                    params.width = InquiryActivity.maxSize;
                    // The logout flag is set only when the adapter was built with an
                    // InquiryActivity context.
                    if (aContext instanceof InquiryActivity){
                        ((InquiryActivity) aContext).setLogout(true);
                    }
                    Intent thanksScreen = new Intent(getContext(), InquiryThankActivity.class);
                    getContext().startActivity(thanksScreen);
                }

            }
        });

        // Every row gets the current static maxSize as its wrapper width, capped in the same way
        // as in the click handler.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = windowManager.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        if (   InquiryActivity.maxSize >= size.x - 20){
            InquiryActivity.maxSize = (int) (size.x * 0.75);
        }
        ViewGroup.LayoutParams params =  wrapper.getLayoutParams();
        params.width = InquiryActivity.maxSize;

        InquiryActivity.Answer answerItem = getItem(position);
        number = (TextView)row.findViewById(R.id.labelanswerNumber);
        text = (TextView)row.findViewById(R.id.labelanswerText);
        // A number of 0 marks an unscaled answer and shows no number.
        if (answerItem.getNumber() ==  0){
            number.setText("");
        }else {
            number.setText(answerItem.getNumber() + "");
        }
        text.setText(answerItem.getText() );

        return row;
    }

    /**
     * Replaces only the local list, so the superclass list keeps the old answers.
     */
    public  void clean(){

        answers = new ArrayList<InquiryActivity.Answer>();
    }
    public void stopHandler()

    {
        handler.removeCallbacks(r);
    }

    public void startHandler()
    {
        handler.postDelayed(r, 5000);
    }

    /**
     * Each interaction restarts the 5 second timer, once one (handler and r) was set up.
     */
    public void onUserInteraction()
    {
        if (handler == null) return;
    stopHandler();
    startHandler();
    }


    /**
     * Shows a progress dialog on aContext before the call, posts one poll reply off the main
     * thread, and dismisses the dialog afterwards; the dialog is kept in the outer progressDialog
     * field.
     */
    private class InsertOperation extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... params) {

            // params[0] must parse as an int (the score) and params[1] is the answer text. The
            // patient and appointment ids come from EncuestaApp.
            ResultData result = SalesForceService.Quote.insertPollReply(EncuestaApp.getEncuestaData().idPaciente, InquiryActivity.questionList.get(InquiryActivity.questionCount - 1).IDPregunta,
                    EncuestaApp.getEncuestaData().idCita, params[1], Integer.parseInt(params[0]), null);
            // A failed insert is only logged; the task returns null either way and the survey
            // moves on.
            if (!result.isOk())
            {
                 LogManager.Logger.sendLogEvent("Tracking IT", "Encuestas", result.message);
                LogManager.Logger.logError("ErrorEncuestas", new Exception(result.message));
            }
            return null;
        }


        @Override
        protected void onPostExecute(String  result)

        {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(aContext);
            progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


}
