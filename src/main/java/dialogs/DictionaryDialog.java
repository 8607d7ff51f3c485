/*
 * A dialog that fetches the meaning of a typed word over HTTP and shows it in place. lookUp
 * validates the input, checks connectivity, shows a pending message and queues a GET. The response
 * and error listeners then overwrite that message, telling a 404 apart from every other failure.
 * The dialog opens prefilled with the word it was created with, and only the lookup button sends a
 * request.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvotia.englishspeaking.App;
import com.norvotia.englishspeaking.R;

import app.database.EnglishSpeakingUtils;

/**
 * Looks up an English word: GET wordLookupUrl?word=<word> through App's request queue. The
 * service answers the meaning as plain text, or 404 for a word it does not know.
 */
public class DictionaryDialog extends Dialog implements View.OnClickListener {

    private final EditText wordView;
    private final TextView meaningView;

    public DictionaryDialog(Context context, String word) {
        super(context, R.style.StyledDialog);
        setContentView(R.layout.dialog_dictionary);

        wordView = (EditText) findViewById(R.id.txtDictWord);
        meaningView = (TextView) findViewById(R.id.txtDictMeaning);
        findViewById(R.id.btnDictLookup).setOnClickListener(this);
        findViewById(R.id.btnDictClose).setOnClickListener(this);

        wordView.setText(word);
    }

    private void lookUp() {
        // Trimmed so surrounding spaces neither reach the request nor count as input; blank input
        // ends here with a prompt.
        final String word = wordView.getText().toString().trim();
        if (word.length() == 0) {
            EnglishSpeakingUtils.showMessageDialog(getContext(), "Please type a word.");
            return;
        }
        if (!EnglishSpeakingUtils.isNetworkConnected(getContext())) {
            EnglishSpeakingUtils.showMessageDialog(getContext(), "Network unavailable!");
            return;
        }
        meaningView.setText("Looking up...");
        // Uri.encode escapes the word for the query, so "ice cream" is sent as ice%20cream.
        String url = EnglishSpeakingUtils.wordLookupUrl + "?word=" + Uri.encode(word);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is shown exactly as returned, after the trimmed word and a
                        // colon.
                        meaningView.setText(word + ": " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null for timeouts and connection failures, which fall
                        // through to the generic message.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            meaningView.setText("No meaning found for \"" + word + "\".");
                        } else {
                            meaningView.setText("Please check your internet and try again.");
                        }
                    }
                });
        App.getInstance().addToRequestQueue(request, "DictionaryDialog");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDictLookup:
                lookUp();
                break;
            case R.id.btnDictClose:
                dismiss();
                break;
        }
    }
}
