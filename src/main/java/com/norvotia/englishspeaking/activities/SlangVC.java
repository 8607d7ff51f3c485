/*
 * Shows a searchable list of slang entries from the words database, each row giving the term and
 * an HTML body built by formatEntry. onCreate loads the entries once, shows all of them, then
 * attaches a text watcher so every edit of the search box calls updateList. updateList sets a new
 * SlangAdapter over either the full list or a filtered copy. Touching the list hides the keyboard,
 * and a banner is added only when getHideAds returns 0.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import model.SlangEntry;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SlangVC extends AppCompatActivity implements View.OnClickListener
{
	private ListView listView;
    private EditText searchBox;
	/**
	 * Full list, set once in onCreate; filtering builds new lists and leaves this one unchanged.
	 */
	private ArrayList<SlangEntry> entries;
    private AdView adView;

    /**
     * Case-insensitive substring match on the term only, keeping database order; for example "ON"
     * matches "Gone" but not an entry whose definition alone contains "on".
     */
    private ArrayList<SlangEntry> filterEntries(String term)
    {
    	// A term of only spaces returns the full list itself rather than a copy.
    	if(term.trim().isEmpty())
    		return entries;
    	
    	ArrayList<SlangEntry> sEntries=new ArrayList<SlangEntry>();    	
    	for(SlangEntry slang : entries)
    	{
    		if(slang.term.toLowerCase().contains(term.toLowerCase()))
    			sEntries.add(slang);
    	}
    	
    	return sEntries;
    }

    /**
     * Bolds each "Definition:", "Example:", "Etymology:" and "Synonyms:" label in its part and
     * joins the parts with blank lines. The synonyms part is added only when it is not blank, so
     * an entry without synonyms ends at its etymology.
     */
    private String formatEntry(SlangEntry entry)
    {
    	// definition
    	String message=entry.definition.replace("Definition:", "<b>Definition:</b>");
    	
    	// example    	
    	message=message+"<br><br>"+entry.example.replace("Example:", "<b>Example:</b>");
    	
    	// etymology
    	message=message+"<br><br>"+entry.etymology.replace("Etymology:", "<b>Etymology:</b>");
    	
    	// synonyms    	
    	if(entry.synonyms.trim().length()>0)
    		message=message+"<br><br>"+entry.synonyms.replace("Synonyms:", "<b>Synonyms:</b>");
    	
    	return message;
    }

	/**
	 * Reads from the list it was built with, so updateList swaps in a new adapter rather than
	 * editing a list in place.
	 */
	private class SlangAdapter extends ArrayAdapter<SlangEntry>
    {
        private ArrayList<SlangEntry> items;

        public SlangAdapter(Context context, int textViewResourceId, ArrayList<SlangEntry> items)
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
                View v=convertView;
                if(v==null)
                {
                    LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v=vi.inflate(R.layout.row_slang, null);
                }

                // A null entry skips binding, so a recycled row keeps the text it had before.
                SlangEntry entry=items.get(position);
                if(entry!=null)
                {
                    TextView txtTopText=(TextView)v.findViewById(R.id.toptext);
                    txtTopText.setText(entry.term);
                    
                    TextView txtBottomText=(TextView)v.findViewById(R.id.bottomtext);
                    txtBottomText.setText(Html.fromHtml(formatEntry(entry)));                    
                }

                return v;
        }
    }


    /**
     * Returns false so the list still receives the touch and can scroll.
     */
    private boolean onListTouch(View v, MotionEvent ev)
    {
    	EnglishSpeakingUtils.hideKeyboard(this);
    	return false;
    }
		
	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.relBack)
		{			
			finish();			
		}		
	}
	
	/**
	 * Adds a banner sized by getAdSize, hidden by its listener on failure and shown when an ad
	 * arrives; a missing ads class or any exception hides it if created and otherwise returns
	 * quietly.
	 */
	private void loadAd()
	{
		try
		{			
			LinearLayout adContainer=(LinearLayout)findViewById(R.id.adViewContainer);
	        adView=new AdView(this);
	        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");	        
	        adView.setAdListener(new AdListener(){
		        		
		        	@Override
		            public void onAdFailedToLoad(LoadAdError errorCode)
		        	{		        		
		        		adView.setVisibility(View.GONE);
		
		            }
		        	
		        	@Override
		            public void onAdLoaded()
		        	{
		        		adView.setVisibility(View.VISIBLE);
		            }		        	
		
		        });
	        adView.setVisibility(View.VISIBLE);
	        adContainer.addView(adView);
		
	        AdRequest adRequest=new AdRequest.Builder().build();
	        AdSize adSize = EnglishSpeakingUtils.getAdSize(this);    	
        	adView.setAdSize(adSize);
            adView.loadAd(adRequest);	
		}
		catch(NoClassDefFoundError ex)
		{
			if(adView==null)
				return;
			
			adView.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{			
			if(adView==null)
				return;
			
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * true narrows by term, false shows every entry; an exception leaves the previous adapter in
	 * place.
	 */
	private void updateList(boolean filtered, String term)
	{
		try
		{
			if(filtered==true)
			{
				ArrayList<SlangEntry> results=filterEntries(term);
				SlangAdapter adapter=new SlangAdapter(SlangVC.this, R.layout.row_slang, results);
		    	listView.setAdapter(adapter);				
			}
			else
			{
				SlangAdapter adapter=new SlangAdapter(SlangVC.this, R.layout.row_slang, entries);
		    	listView.setAdapter(adapter);
			}
		}
		catch(Exception ex)
		{
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avc_slang);
		
		// back
		findViewById(R.id.relBack).setOnClickListener(this);
		
		listView=(ListView)findViewById(R.id.lstList);
		searchBox=(EditText)findViewById(R.id.txtSearch);
				
		listView.setOnTouchListener((v, e) -> onListTouch(v, e));
		
		// load slang entries
		EnglishSpeakingUtils.initWordsDb(this);
		// Must be loaded before the first updateList and before the watcher is attached, since
		// both read entries.
		entries=EnglishSpeakingUtils.wordsDb.getSlangs();
        
        // update list
        updateList(false, "");
        
        // enable search
        searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// An empty box restores the full list; any other text, even spaces, goes through
				// filterEntries.
				if (s.length() != 0)
				{
					updateList(true, s.toString());
				}
				else
				{
					updateList(false, "");
				}
                
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				
			}
		});
	       
		
		// load banner
        if(EnglishSpeakingUtils.getHideAds(SlangVC.this)==0)
			loadAd();
	}
}
