/*
 * Lists the phrases of one speaking topic, read from an asset file named by the topic id in the
 * intent, and streams each phrase's recording in a US or UK voice. A tap on a row or one of its
 * buttons builds a file name from the topic id and the phrase's audioId and calls playAudio.
 * playAudio allows one clip at a time through the playing flag. While a clip loads and plays, the
 * phrase's active flag highlights its row and a status overlay shows loading, playing or error.
 * Completion, error or a tap on the overlay clears both, and translations follow the language
 * stored in the news database.
 */
package com.norvotia.englishspeaking.activities;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import model.SpeakingPhrase;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SpeakingPhrasesVC extends AppCompatActivity implements View.OnClickListener 
{
	private String topicId;
	private ListView phraseList;
	private ArrayList<SpeakingPhrase> phrases;
	private PhraseAdapter adapter;
	private RelativeLayout loadingLayout;
	private TextView loadingText;
	/**
	 * Each playAudio creates a new player; completion, error, the overlay tap and onDestroy
	 * release it.
	 */
	private MediaPlayer player;
	/**
	 * True from the start of playAudio until completion, error, an exception or an overlay tap;
	 * while true, new play requests are ignored.
	 */
	private boolean playing=false;
	/**
	 * Position of the phrase last passed to playAudio, used by the overlay tap to clear its
	 * highlight.
	 */
	private int playingIndex;
	/**
	 * Language id for translations; "en", in any case, hides the translation line.
	 */
	private String userLanguage="en";	
	private AdView adView;
	
    /**
     * Tapping the phrase text plays the US recording, like the US button. For example, topic "t1"
     * and audioId "5" give "t1.5.mp3".
     */
    private View.OnClickListener textClickListener=new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			SpeakingPhrase phrase=(SpeakingPhrase)v.getTag();
			String fileName=topicId+"."+phrase.audioId+".mp3";
			
			playAudio(fileName, true, phrase.index);	
		}
	};
    
    /**
     * Same file name as the other listeners; passing false makes playAudio use the UK folder.
     */
    private View.OnClickListener ukClickListener=new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			SpeakingPhrase phrase=(SpeakingPhrase)v.getTag();
			String fileName=topicId+"."+phrase.audioId+".mp3";
			
			playAudio(fileName, false, phrase.index);	
		}
	};
	
	private View.OnClickListener usClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SpeakingPhrase phrase=(SpeakingPhrase)v.getTag();
			String fileName=topicId+"."+phrase.audioId+".mp3";

			playAudio(fileName, true, phrase.index);
		}
	};

	/**
	 * newsDb must already be initialised, which onCreate does just before calling this; an empty
	 * stored value falls back to "en".
	 */
	private String getUserLanguage()
	{
		String languageId=EnglishSpeakingUtils.newsDb.getVar("SPEAKING_USER_LANGUAGE_ID");
		
		if(languageId.equalsIgnoreCase(""))
			languageId="en";
		
		return languageId;
	}

	/**
	 * Releases the finished player, clears the row highlight and hides the overlay.
	 */
	private void onPlaybackComplete(int index, MediaPlayer player)
	{
		playing=false;
		player.release();
		
		phrases.get(index).active=false;
		adapter.notifyDataSetChanged();
		loadingLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Leaves the overlay visible in the error colour with the MediaPlayer what code until the user
	 * taps it. Returning true marks the error handled, so MediaPlayer does not also call the
	 * completion listener.
	 */
	private boolean onPlaybackError(int index, MediaPlayer player, int what, int extra)
	{
		playing=false;
		player.release();
		
		phrases.get(index).active=false;
		adapter.notifyDataSetChanged();
		
		loadingLayout.setBackgroundColor(Color.parseColor("#D62E59"));
		loadingLayout.setVisibility(View.VISIBLE);
		loadingText.setText("Error (Code "+what+")");
		
		return true;
	}

	/**
	 * Same banner setup as the other screens: hidden on load failure, shown on success, and hidden
	 * if the ads class is missing or any exception occurs after creation.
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
	 * topicId must be set first, since it names the asset file. The adapter wraps this same list,
	 * so changing an item's active flag and calling notifyDataSetChanged redraws its row.
	 */
	private void loadPhrases()
	{		
		phrases=EnglishSpeakingUtils.loadTranslatedSentences(this, "data/speaking/"+topicId+".txt");
		
		adapter=new PhraseAdapter(SpeakingPhrasesVC.this, R.layout.row_speaking_phrase, phrases);
    	phraseList.setAdapter(adapter);       
	}
	
	/**
	 * Checks the network, rejects the request while another clip is active, then marks the row
	 * active, shows the loading overlay and prepares a new player from the US or UK URL.
	 * onPrepared switches the overlay to playing and starts the clip; completion and error go to
	 * their handlers with this index. Any exception resets playing, the highlight and the overlay.
	 */
	private void playAudio(String fileName, boolean USA, int index)
	{
		try
		{			
			if(EnglishSpeakingUtils.isNetworkConnected(this)==false)
			{
				EnglishSpeakingUtils.showMessageDialog(this, "Internet is unavailable!");
				return;
			}
			
			// is playing
			if(playing==true)
				return;		
			// Set before the player exists, so a second tap during loading is rejected by the
			// check above.
			playing=true;
			playingIndex=index;			
			
			loadingText.setText("Loading...");
			loadingLayout.setBackgroundColor(Color.parseColor("#185CE4"));
			loadingLayout.setVisibility(View.VISIBLE);
			
			phrases.get(index).active=true;
			adapter.notifyDataSetChanged();
			
			
	        player=new MediaPlayer();
	    	player.setAudioAttributes(new AudioAttributes.Builder()
	            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	            .setUsage(AudioAttributes.USAGE_MEDIA)
	            .build());

            // A User-Agent header goes with the request through setDataSource(Context, Uri, Map),
            // called here by reflection.
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("User-Agent", "Mozilla/5.0");

	        Uri USAuri=Uri.parse("https://audio.example/speaking_us/"+topicId+"/"+fileName);
            Uri UKuri=Uri.parse("https://audio.example/speaking_uk/"+topicId+"/"+fileName);

            // Both URLs hold the topic id as a folder and then the file name; only the voice
            // folder differs.
            Uri finalUri=USA?USAuri:UKuri;

			Method setDataSourceMethod = player.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
			setDataSourceMethod.invoke(player, this, finalUri, headerMap);
	    	
		    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		    {  
		        @Override
		        public void onPrepared(MediaPlayer mediaplayer) 
		        {  
		            loadingText.setText("Playing...");
		    		loadingLayout.setBackgroundColor(Color.parseColor("#0EBF29"));
		            mediaplayer.start();    
		        }  
		     });  
		     // prepareAsync returns at once; the listeners fire later, when loading finishes or
		     // fails.
		     player.prepareAsync();
			
		     player.setOnCompletionListener(mp -> onPlaybackComplete(index, mp));
		     player.setOnErrorListener((mp, what, extra) -> onPlaybackError(index, mp, what, extra));
		}
		catch(Exception ex)
		{
			playing=false;
			
			phrases.get(index).active=false;
			adapter.notifyDataSetChanged();
			loadingLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private class PhraseAdapter extends ArrayAdapter<SpeakingPhrase>
    {
        private ArrayList<SpeakingPhrase> items;

        public PhraseAdapter(Context context, int textViewResourceId, ArrayList<SpeakingPhrase> items)
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
	        PhraseHolder holder=null;
	        
	        if(convertView==null)
	        {
	        	LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	convertView=vi.inflate(R.layout.row_speaking_phrase, null);
	        	
	        	holder=new PhraseHolder();
	        	holder.phraseText=(TextView)convertView.findViewById(R.id.txtPhrase);
	        	holder.translationText=(TextView)convertView.findViewById(R.id.txtPhraseTranslation);
	        	holder.labelText=(TextView)convertView.findViewById(R.id.txtLabel);
	        	holder.textLayout=(RelativeLayout)convertView.findViewById(R.id.relText);
	        	holder.textLayout.setOnClickListener(textClickListener);	        	
	        	holder.phraseLayout=(RelativeLayout) convertView.findViewById(R.id.relPhrase);

	        	holder.ukButton=(ImageButton)convertView.findViewById(R.id.btnSpeakUK);
	        	holder.ukButton.setOnClickListener(ukClickListener);
	        	holder.usButton=(ImageButton)convertView.findViewById(R.id.btnSpeakUS);
	        	holder.usButton.setOnClickListener(usClickListener);
	        	convertView.setTag(holder);
	        }
	        else
	        {
	        	holder=(PhraseHolder)convertView.getTag();
	        }
	        
            SpeakingPhrase item=items.get(position);
            if(item!=null)
            {	
            	// Stores the row position in the item, so click listeners, which get the item from
            	// the view tag, can pass it on. It matches the index in phrases because the
            	// adapter wraps that same list.
            	item.index=position;
            	
            	// The first branch shows a playable phrase with its buttons; the else branch shows
            	// item.text as a plain label and hides the phrase controls.
            	if(item.audioId!="")
            	{
	            	holder.phraseLayout.setVisibility(View.VISIBLE);
	            	holder.labelText.setVisibility(View.INVISIBLE);
	            	
	            	holder.textLayout.setTag(item);
	            	holder.ukButton.setTag(item);
					holder.usButton.setTag(item);
	            	holder.phraseText.setText(item.text);
	            	holder.translationText.setText(EnglishSpeakingUtils.getTranslation(userLanguage, item.translations));
	            	// The default background is set first because rows are recycled; otherwise a
	            	// row reused from an active phrase would stay highlighted.
	            	holder.textLayout.setBackgroundResource(R.drawable.bgr_phrase);
	            	
	            	if(item.active==true)
	            		holder.textLayout.setBackgroundResource(R.drawable.bgr_phrase_active);
	            	
	            	// translation
	            	holder.translationText.setVisibility(View.VISIBLE);
	            	// Visibility is reset just above for the same reason: a recycled row may have
	            	// had its translation hidden.
	            	if(userLanguage.equalsIgnoreCase("en"))
	            		holder.translationText.setVisibility(View.GONE);
            	}
            	else 
            	{
	            	holder.phraseLayout.setVisibility(View.INVISIBLE);
	            	holder.labelText.setVisibility(View.VISIBLE);
	            	holder.labelText.setText(item.text);
            	}
            }

            return convertView;
        }
    }
	
	/**
	 * Holds the views of one row, stored as the row's tag so a recycled row skips findViewById;
	 * listeners are attached once, when the row is inflated.
	 */
	private  class PhraseHolder
    {
    	public TextView phraseText;
		public TextView translationText;
		public RelativeLayout textLayout;
    	public TextView labelText;
    	public RelativeLayout phraseLayout;
		public ImageButton ukButton;
		public ImageButton usButton;
    }

	@Override
	public void onClick(View v) 
	{
		int id=v.getId();
		if(id==R.id.relBack)
		{
			finish();
		}
		else if(id==R.id.relLoading)
		{
				try
				{
					loadingLayout.setVisibility(View.INVISIBLE);
					
					// Tapping the overlay hides it, stops a clip still loading or playing, clears
					// playing and removes the highlight. playingIndex defaults to 0, so this branch
					// also runs before any playback.
					if(playingIndex>=0)
					{
						// Only a player still in use is released here; completion and error have
						// already released theirs.
						if(playing)
							player.release();
						playing=false;
						phrases.get(playingIndex).active=false;
						adapter.notifyDataSetChanged();						
					}
				}
				catch(Exception ex)
				{
					
				}				
		}
	}

	/**
	 * Frees the banner and the last player when the screen is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(adView!=null)
			adView.destroy();
		if(player!=null)
			player.release();
	}

	/**
	 * The intent must carry "title" and "topic_id" extras; topicId is set before loadPhrases,
	 * which needs it for the asset path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avc_speaking_phrases);		
				
		EnglishSpeakingUtils.initNewsDb(this);
		userLanguage=getUserLanguage();
				
		getWindow().setStatusBarColor(Color.parseColor("#575858"));
		
		((TextView)findViewById(R.id.txtNavTitle)).setText(this.getIntent().getExtras().getString("title"));		
		topicId=this.getIntent().getExtras().getString("topic_id");
		
		phraseList=(ListView)findViewById(R.id.lstList);
		
		// back
		findViewById(R.id.relBack).setOnClickListener(this);
		
		// loading controls
		loadingLayout=(RelativeLayout)findViewById(R.id.relLoading);
		// The overlay starts hidden, and its taps go to onClick, which handles relLoading.
		loadingLayout.setVisibility(View.INVISIBLE);
		loadingLayout.setOnClickListener(this);
		loadingText=(TextView)findViewById(R.id.txtLoading);
		
		// load phrases
		loadPhrases();
		
		// load ad
		if(EnglishSpeakingUtils.getHideAds(SpeakingPhrasesVC.this)==0)
			loadAd();
	}
}
