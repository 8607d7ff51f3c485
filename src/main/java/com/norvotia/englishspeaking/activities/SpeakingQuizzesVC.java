/*
 * Shows sentence-quiz topics as a list that unlocks in order, driven by a progress number from
 * getSentenceBuilding. loadTopics reads the topic file from assets into TopicItem objects, giving
 * each a zero-based order and a status by comparing that order with progress. showTopics wraps
 * them in a TopicAdapter, and scrollToCurrent moves the list to the current topic. Only the
 * current topic's row opens SpeakingQuizDetailsVC, and onResume repeats the load, show and scroll
 * steps so progress made there shows on return.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SpeakingQuizzesVC extends AppCompatActivity implements View.OnClickListener
{
	private ListView topicList;
	private ArrayList<TopicItem> topics;
	private TopicAdapter adapter;
    private AdView adView;
	
	/**
	 * order is the topic's position among data lines in the file; status is the text shown under
	 * the title.
	 */
	private class TopicItem
	{
		public int order=0;
		public String title="";
		public String topicId="";
		public String status="";
	}
	
	/**
	 * Selects the first row whose order equals progress; if progress is past the last topic, no
	 * row matches and the list stays where it is. Because orders run 0, 1, 2 in list order,
	 * progress 3 selects index 3.
	 */
	private void scrollToCurrent()
	{
		try
		{
			int topicOrder=EnglishSpeakingUtils.getSentenceBuilding(this);
			
			int index=0;
			while(index<topics.size())
			{
				if(topics.get(index).order==topicOrder)
				{
					topicList.setSelection(index);
					return;
				}				
				
				// move to next
				index++;
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Each non-blank line that does not start with "//" is read as "title|topicId", and only these
	 * lines advance the order. With progress 2, orders 0 and 1 become "Completed", 2 "In progress"
	 * and 3 onward "Not done yet". topics is replaced before reading, so if the asset cannot be
	 * opened the list is empty.
	 */
	private void loadTopics()
	{
		try
		{
	        topics=new ArrayList<TopicItem>();
	        InputStream inputStream=this.getAssets().open("data/speaking.txt");
	        BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
	        String line=reader.readLine();
	        int lineIndex=-1;
	        while(line!=null)
	        {
	        	if(line.trim().startsWith("//")==false)
	        	{	
	        		if(line.trim().length()>0)
	        		{
	        			lineIndex++;
	        			
	        			// split takes a regex, so the bar is escaped. A line without a bar throws
	        			// at parts[1], and the catch ends the read, keeping the topics added so
	        			// far.
	        			String[] parts=line.split("\\|");
	        			TopicItem topic=new TopicItem();
	        			topic.title=parts[0].trim();
	        			topic.topicId=parts[1].trim();
	        			topic.order=lineIndex;
	        			
	        			topic.status="Not done yet";
	        			if(EnglishSpeakingUtils.getSentenceBuilding(this)==lineIndex)
	        				topic.status="In progress";
	        			else if(EnglishSpeakingUtils.getSentenceBuilding(this)>lineIndex)
	        				topic.status="Completed";
	        			
	        			topics.add(topic);
	        		}
	        	}
	        	
	        	// next line
	        	line=reader.readLine();
	        }
	        
	        reader.close();
	        inputStream.close();
		}
		catch(Exception ex)
		{		
			
		}
	}

	/**
	 * Banner is hidden when loading fails, shown when an ad arrives, and hidden after creation if
	 * the ads class is missing or any exception occurs.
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
	 * A new adapter each call picks up the list just rebuilt by loadTopics.
	 */
	private void showTopics()
	{
		adapter=new TopicAdapter(this, R.layout.row_sentence_topic, topics);
    	topicList.setAdapter(adapter);
	}
	
	private static class TopicHolder 
    {
        public TextView topText;
		public TextView bottomText;
        public RelativeLayout rowContent;
    }
    
    private class TopicAdapter extends ArrayAdapter<TopicItem>
    {
        private ArrayList<TopicItem> items;

        public TopicAdapter(Context context, int textViewResourceId, ArrayList<TopicItem> items)
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	TopicHolder holder=null;
            if (convertView==null) 
            {
                LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=vi.inflate(R.layout.row_sentence_topic, null);
                
                holder=new TopicHolder();
                holder.rowContent=(RelativeLayout)convertView.findViewById(R.id.relRowContent);
                holder.rowContent.setOnClickListener(itemClickListener);
                holder.topText=(TextView)convertView.findViewById(R.id.toptext);
                holder.bottomText=(TextView)convertView.findViewById(R.id.bottomtext);
                
                convertView.setTag(holder);
            }
            else
            {
            	holder=(TopicHolder)convertView.getTag();
            }
            
            // Progress is read again here for each row, so colours follow its current value
            // whenever the list is redrawn.
            TopicItem item=items.get(position);
            if(item!=null)
            {
            	holder.topText.setText(item.title);
            	holder.bottomText.setText(item.status);
            	holder.rowContent.setTag(item);
            	
            	// Every row first gets the locked look because rows are recycled. The checks below
            	// switch rows before progress to the enabled look and the row equal to progress to
            	// the current look.
            	holder.rowContent.setBackgroundResource(R.drawable.speakingtopic_disable);
            	holder.topText.setTextColor(Color.parseColor("#717172"));
            	holder.bottomText.setTextColor(Color.parseColor("#767677"));
            	if(item.order<EnglishSpeakingUtils.getSentenceBuilding(SpeakingQuizzesVC.this))
            	{
            		holder.rowContent.setBackgroundResource(R.drawable.speakingtopic_enable);
                	holder.topText.setTextColor(Color.parseColor("#434344"));
                	holder.bottomText.setTextColor(Color.parseColor("#434344"));
            	}
            	else if(item.order==EnglishSpeakingUtils.getSentenceBuilding(SpeakingQuizzesVC.this))
            	{
            		holder.rowContent.setBackgroundResource(R.drawable.speakingtopic_current);
                	holder.topText.setTextColor(Color.parseColor("#000000"));
                	holder.bottomText.setTextColor(Color.parseColor("#000000"));
            	}
            }

            return convertView;
        }
    }
    
    /**
     * Opens the quiz only for the current topic; taps on completed or later topics do nothing. The
     * details screen receives topic_id, title and topic_order as extras.
     */
    private View.OnClickListener itemClickListener=new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			TopicItem topic=(TopicItem)v.getTag();
			if(topic.order==EnglishSpeakingUtils.getSentenceBuilding(SpeakingQuizzesVC.this))
			{
				Intent intent=new Intent(SpeakingQuizzesVC.this, SpeakingQuizDetailsVC.class);
	    		intent.putExtra("topic_id", topic.topicId);
	    		intent.putExtra("title", topic.title);
	    		intent.putExtra("topic_order", topic.order);
	    		SpeakingQuizzesVC.this.startActivity(intent);	
			}		
		}
	};
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.relBack)
		{
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avc_speaking_quizzes);
		getWindow().setStatusBarColor(Color.parseColor("#494D50"));
		
		findViewById(R.id.relBack).setOnClickListener(this);
		((TextView)findViewById(R.id.txtNavTitle)).setText("Sentence Quiz");
		
		topicList=(ListView)findViewById(R.id.lstList);		
		// Hides the soft keyboard on any touch of the list and returns false, so scrolling and row
		// taps still work.
		topicList.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				try
				{
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		        
				}
				catch(Exception ex)
				{
					
				}
		        
				return false;
			}
		});
		
		// init words database
		EnglishSpeakingUtils.initWordsDb(getApplicationContext());
		
		// load topics
		loadTopics();
		
		// show topics
		showTopics();
		
		// scroll to current
		scrollToCurrent();
		
		// load banner
        if(EnglishSpeakingUtils.getHideAds(SpeakingQuizzesVC.this)==0)
			loadAd();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(adView!=null)
			adView.destroy();
	}

	/**
	 * onResume also runs right after onCreate, so on first start the topics are loaded and shown
	 * twice. On later returns it refreshes statuses, colours and the scroll position from the
	 * current progress.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			loadTopics();
			
			showTopics();
			
			scrollToCurrent();
		}
		catch(Exception ex)
		{
			
		}
	}
}
