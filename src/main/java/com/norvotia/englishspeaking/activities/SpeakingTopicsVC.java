/*
 * Shows speaking topics as two-per-row cards in three tabs held by a ViewFlipper: all topics with
 * a search box, favorite topics, and a language list that picks the subtitle translation. Topic
 * records are read from an asset file and paired into Topic rows by loadTopics and
 * loadFavoriteTopics. Those lists are bound through TopicAdapter, whose recycled rows share the
 * click listeners built in the constructor. Each listener finds its Topic or Language in the tag
 * of the clicked view. Favorites and the chosen language code are kept in
 * EnglishSpeakingUtils.newsDb, which onCreate opens before anything reads it. Tapping a topic
 * plays its audio clip and opens SpeakingPhrasesVC.
 */
package com.norvotia.englishspeaking.activities;

import model.LocalizedText;
import model.SpeakingTopicRecord;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import app.database.EnglishSpeakingUtils;

import com.norvotia.englishspeaking.R;

import java.util.ArrayList;
import java.util.Objects;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SpeakingTopicsVC extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Created only by loadAd, so it stays null when ads are hidden; onDestroy destroys it when
	 * set.
	 */
	private AdView adView;
	/**
	 * Holds the player most recently created by playAudio; each tap replaces the reference, and
	 * onDestroy releases whichever one it last holds.
	 */
	private MediaPlayer mediaPlayer;
	
	private Button btnAllTopics;
	private Button btnFavoriteTopics;
	private Button btnLanguages;
	/**
	 * The five listeners are built once in the constructor and shared by every recycled row;
	 * getView sets each clickable view's tag to the current item, so each listener reads its Topic
	 * or Language from the tag.
	 */
	private View.OnClickListener leftTopicClickListener;
	private View.OnClickListener rightTopicClickListener;
	private View.OnClickListener leftFavoriteListener;
	private View.OnClickListener rightFavoriteListener;
	private View.OnClickListener languageClickListener;
	private TopicAdapter topicAdapter;
	private TopicAdapter favoriteAdapter;
	private LanguageAdapter languageAdapter;
	private TextView emptyFavoriteText;
	/**
	 * Each entry is one displayed row holding two records; filterTopics hands back either this
	 * same list or a new subset of it.
	 */
	private ArrayList<Topic> topics;
	private ArrayList<Topic> favoriteTopics;
    private ArrayList<Language> languages;
	private ListView topicListView;
	private ListView favoriteListView;
	private ListView languageListView;
	private EditText searchField;
	private ViewFlipper viewFlipper;
	/**
	 * Starts as "en", is replaced by the stored choice in onCreate, and changes on a language tap;
	 * it selects both the subtitle translation and the highlighted language row.
	 */
	private String languageCode = "en";
	
	public SpeakingTopicsVC()
	{
		// Plays the left topic's clip, then opens the phrases screen with that topic's id and
		// title as extras.
		this.leftTopicClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Topic topic = (Topic) v.getTag();
						SpeakingTopicsVC.this.playAudio(topic.leftTopicId);
						Intent intentPhrases = new Intent(SpeakingTopicsVC.this, SpeakingPhrasesVC.class);
						intentPhrases.putExtra("topic_id", topic.leftTopicId);
						intentPhrases.putExtra("title", topic.leftTitle);
				    	startActivity(intentPhrases);
					}
				};
		
		// Same as the left listener, but uses the right half of the row's Topic.
		this.rightTopicClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Topic topic = (Topic) v.getTag();
						SpeakingTopicsVC.this.playAudio(topic.rightTopicId);
						Intent intentPhrases = new Intent(SpeakingTopicsVC.this, SpeakingPhrasesVC.class);
						intentPhrases.putExtra("topic_id", topic.rightTopicId);
						intentPhrases.putExtra("title", topic.rightTitle);
				    	startActivity(intentPhrases);
					}
				};		
		
		// Flips the left favorite flag on the shared Topic object and swaps the icon on the tapped
		// button directly, without a list refresh. It then removes or stores the id under the
		// favorites key; the favorites tab shows the change when it is reloaded on its next
		// selection.
		this.leftFavoriteListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Topic topic = (Topic) v.getTag();
						if(topic.leftFavorite)
						{
							topic.leftFavorite = false; 
							((ImageButton)v).setImageResource(R.drawable.infavorite);
                            EnglishSpeakingUtils.newsDb.deleteVar("FAV_PHRASE_TOPIC", topic.leftTopicId);
						}
						else
						{
							topic.leftFavorite = true;
							((ImageButton)v).setImageResource(R.drawable.favorite);
                            EnglishSpeakingUtils.newsDb.replaceVarPair("FAV_PHRASE_TOPIC", topic.leftTopicId);
						}
					}
				};		
		
		// Mirror of the left favorite toggle, acting on the right topic id and flag.
		this.rightFavoriteListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Topic topic = (Topic) v.getTag();
						if(topic.rightFavorite)
						{
							topic.rightFavorite = false; 
							((ImageButton)v).setImageResource(R.drawable.infavorite);
                            EnglishSpeakingUtils.newsDb.deleteVar("FAV_PHRASE_TOPIC", topic.rightTopicId);
						}
						else
						{
							topic.rightFavorite = true;
							((ImageButton)v).setImageResource(R.drawable.favorite);
                            EnglishSpeakingUtils.newsDb.replaceVarPair("FAV_PHRASE_TOPIC", topic.rightTopicId);
						}
					}
				};		
		
		// Stores the chosen code so loadSavedLanguage returns it next launch, then notifies only
		// the language adapter to move the highlight. Topic subtitles pick up the new code when
		// their rows are bound again, for example on the all-topics tab refresh in onClick.
		this.languageClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Language language = (Language) v.getTag();
                        EnglishSpeakingUtils.newsDb.setVar("SPEAKING_USER_LANGUAGE_ID", language.code);
						SpeakingTopicsVC.this.languageCode = language.code;
						SpeakingTopicsVC.this.languageAdapter.notifyDataSetChanged();
					}
				};		
		
	}
	
	/**
	 * Child index 0, 1 and 2 are the all, favorite and language pages; the chosen tab's text is
	 * set to white and the other two to the other shade.
	 */
	private void selectAllTab()
	{
		this.btnAllTopics.setTextColor(Color.parseColor("#FFFFFF"));
		this.btnFavoriteTopics.setTextColor(Color.parseColor("#A6E1F6"));
		this.btnLanguages.setTextColor(Color.parseColor("#A6E1F6"));
		this.viewFlipper.setDisplayedChild(0);
	}

	private void selectFavoriteTab()
	{
		this.btnAllTopics.setTextColor(Color.parseColor("#A6E1F6"));
		this.btnFavoriteTopics.setTextColor(Color.parseColor("#FFFFFF"));
		this.btnLanguages.setTextColor(Color.parseColor("#A6E1F6"));
		this.viewFlipper.setDisplayedChild(1);
	}

	private void selectLanguagesTab()
	{
		this.btnAllTopics.setTextColor(Color.parseColor("#A6E1F6"));
		this.btnFavoriteTopics.setTextColor(Color.parseColor("#A6E1F6"));
		this.btnLanguages.setTextColor(Color.parseColor("#FFFFFF"));
		this.viewFlipper.setDisplayedChild(2);
	}
	
	/**
	 * Builds the fixed language list in display order; each code is what gets stored and passed to
	 * getTranslation, and the list position is what scrollToSelectedLanguage scrolls to.
	 */
	private void loadLanguages()
	{
		this.languages = new ArrayList<Language>();
		
		String language_code = "";
		String language_name = "";
		
		language_code = "ar"; language_name = "Arabic (العربية)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "bn"; language_name = "Bengali (বাংলা)";
		this.languages.add(new Language(language_code, language_name));

		language_code = "cns"; language_name = "Simplified Chinese (简体中文)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "cs"; language_name = "Czech (Čeština)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "da"; language_name = "Danish (Dansk)";
		this.languages.add(new Language(language_code, language_name));

		language_code = "nl"; language_name = "Dutch (Nederlands)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "en"; language_name = "English";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "fi"; language_name = "Finnish (Suomi)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "fr"; language_name = "French (Français)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "de"; language_name = "German (Deutsch)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "gr"; language_name = "Greek (Ελληνικά)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "hi"; language_name = "Hindi (हिन्दी)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "hu"; language_name = "Hungarian (Magyar)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "id"; language_name = "Indonesian (Bahasa Indonesia)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "it"; language_name = "Italian (Italiano)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "ja"; language_name = "Japanese (日本語)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "ko"; language_name = "Korean (한국어)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "ms"; language_name = "Malay (Bahasa Melayu)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "nb"; language_name = "Norwegian (Norsk)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "po"; language_name = "Polish (Polski)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "pt"; language_name = "Portuguese (Português)";
		this.languages.add(new Language(language_code, language_name));		
		
		language_code = "ro"; language_name = "Romanian (Română)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "ru"; language_name = "Russian (Русский)";
		this.languages.add(new Language(language_code, language_name));
		
		language_code = "es"; language_name = "Spanish (Español)";
		this.languages.add(new Language(language_code, language_name));			
		
		language_code = "sv"; language_name = "Swedish (Svenska)";
		this.languages.add(new Language(language_code, language_name));	
		
		language_code = "th"; language_name = "Thai (ไทย)";
		this.languages.add(new Language(language_code, language_name));	
		
		language_code = "tr"; language_name = "Turkish (Türk)";
		this.languages.add(new Language(language_code, language_name));	
		
		language_code = "uk"; language_name = "Ukrainian (\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430 \u043c\u043e\u0432\u0430)";
		this.languages.add(new Language(language_code, language_name));	
		
		language_code = "vi"; language_name = "Vietnamese (Tiếng Việt)";
		this.languages.add(new Language(language_code, language_name));			
	}

	/**
	 * Matches case-insensitively on either title of a row and keeps the whole row, so a row whose
	 * right title matches also shows its left topic. Blank or whitespace-only input returns the
	 * full list instance rather than a copy.
	 */
	private ArrayList<Topic> filterTopics(String search)
	{
		if(search.trim().isEmpty())
		{
	    	return this.topics;
		}
		else
		{
	    	ArrayList<Topic> records = new ArrayList<Topic>();
    		for(Topic topic : this.topics)
    		{
    			if(topic.leftTitle.toLowerCase().contains(search.toLowerCase()) || topic.rightTitle.toLowerCase().contains(search.toLowerCase()))
    				records.add(topic);
    		}
    		return records;
		}
	}

	/**
	 * Example: if the stored code sits at index 6, the list is scrolled to index 5; a code found
	 * at index 0 scrolls to 0, and a code not in the list leaves the scroll unchanged.
	 */
	private void scrollToSelectedLanguage()
	{
		for(int i=0; i<this.languages.size(); i++)
		{
			Language language = this.languages.get(i);
			if(Objects.equals(language.code, this.languageCode))
			{
				// Keep one row above the selected language visible.
				int scrollIndex = i-1; if(scrollIndex<0) scrollIndex = 0;
				this.languageListView.setSelection(scrollIndex);
				break;
			}
		}
	}
	
	
	/**
	 * An empty stored value, as on first launch, falls back to "en".
	 */
	private String loadSavedLanguage()
{
    String language_id = EnglishSpeakingUtils.newsDb.getVar("SPEAKING_USER_LANGUAGE_ID");
		if(language_id.equalsIgnoreCase(""))
		{
			language_id = "en";	
		}
		return language_id;
}

	/**
	 * Reads every topic record and pairs them into rows. Example: five records r0..r4 give rows
	 * (r0,r1), (r2,r3) and (r4 alone); the last row keeps its right id empty, so getView hides its
	 * right panel. Any exception is swallowed, leaving the list as filled so far.
	 */
	private void loadTopics(boolean fresh)
	{
		try
		{
	    	ArrayList<SpeakingTopicRecord> records = EnglishSpeakingUtils.loadTopicEntries(this, "data/speaking.txt");
        ArrayList<String> favoriteTopicIds = EnglishSpeakingUtils.newsDb.getFavoritePhrases();

			// A fresh call makes a new list, which onCreate does before any adapter exists; a
			// non-fresh call keeps the same instance so an adapter already holding it sees the new
			// rows after notifyDataSetChanged.
			if(fresh || this.topics == null)
			{
				// First items populating.
				this.topics = new ArrayList<Topic>();
			}
			
			// Clear items when refreshed.
			this.topics.clear();
			
			Topic topic = new Topic();
			
			// Records are paired two per row: left and right.
			for(int index=0; index<records.size(); index++)
			{
				SpeakingTopicRecord record = records.get(index);
				
				// The left slot is filled first while this Topic still holds the empty id set by
				// its constructor.
				if(topic.leftTopicId == "")
				{
					topic.leftTopicId = record.topicId;
					topic.leftTitle = record.title;
					topic.leftColor = record.color;
					topic.leftText = record.text;
					topic.leftFavorite = favoriteTopicIds.contains(topic.leftTopicId);
					
					// An odd record count ends on a left-only row, which has to be added here
					// because no right record will come to complete it.
					if(index == records.size()-1)
					{
						this.topics.add(topic);
					}
				}
				else
				{
					topic.rightTopicId = record.topicId;
					topic.rightTitle = record.title;
					topic.rightColor = record.color;
					topic.rightText = record.text;
					topic.rightFavorite = favoriteTopicIds.contains(topic.rightTopicId);
					
					// A filled right slot completes the row, so it is added and a new Topic starts
					// for the next pair.
					this.topics.add(topic);
					topic = new Topic();
				}
				
			}
			
		}
		catch(Exception exception)
		{
		}
	}
	
	/**
	 * Builds rows in the same left/right pairing as loadTopics, but only from records whose ids
	 * are in the stored favorites, and shows the empty-state text when there are none.
	 */
	private void loadFavoriteTopics(boolean fresh)
	{
		try
		{
        ArrayList<String> favoriteTopicIds = EnglishSpeakingUtils.newsDb.getFavoritePhrases();
	    	ArrayList<SpeakingTopicRecord> records = EnglishSpeakingUtils.loadTopicsFiltered(this, "data/speaking.txt", favoriteTopicIds);
			
			// Reset on every call, so the empty text disappears once a favorite exists again.
			this.emptyFavoriteText.setVisibility(View.INVISIBLE);
			if(records.size() == 0)
			{
				this.emptyFavoriteText.setVisibility(View.VISIBLE);
			}
			
			if(fresh || this.favoriteTopics == null)
			{
				// First items populating.
				this.favoriteTopics = new ArrayList<Topic>();
			}
			
			// Clear items when refreshed.
			this.favoriteTopics.clear();
			
			Topic topic = new Topic();
			
			for(int index=0; index<records.size(); index++)
			{
				SpeakingTopicRecord record = records.get(index);
				
				if(topic.leftTopicId == "")
				{
					topic.leftTopicId = record.topicId;
					topic.leftTitle = record.title;
					topic.leftColor = record.color;
					topic.leftText = record.text;
					topic.leftFavorite = favoriteTopicIds.contains(topic.leftTopicId);
					
					if(index == records.size()-1)
					{
						this.favoriteTopics.add(topic);
					}
				}
				else
				{
					topic.rightTopicId = record.topicId;
					topic.rightTitle = record.title;
					topic.rightColor = record.color;
					topic.rightText = record.text;
					topic.rightFavorite = favoriteTopicIds.contains(topic.rightTopicId);
					
					this.favoriteTopics.add(topic);
					topic = new Topic();
				}
				
			}
			
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * One list row with two topic slots; an empty rightTopicId marks a row that has only its left
	 * topic.
	 */
	private class Topic
	{
		public String leftTitle;
		public String leftTopicId;
		public String leftColor;
		public LocalizedText leftText;
		
		public boolean leftFavorite;
		
		public String rightTitle;
		public String rightTopicId;
		public String rightColor;
		public LocalizedText rightText;
		
		public boolean rightFavorite;
		
		public Topic()
	    {
			this.leftTitle = "";
			this.leftTopicId = "";
			this.rightTitle = "";
			this.rightTopicId = "";
			
			this.leftFavorite = false;
			this.rightFavorite = false;
	    }
	}

    private class Language
    {
        public String code;
        public String name;

        public Language(String code, String name)
        {
            this.code = code;
            this.name = name;
        }
    }
	
	/**
	 * Caches a row's views after its first inflation; it is stored in the row's tag and reused
	 * when the row is recycled.
	 */
	private class TopicViewHolder
	{
		public TextView leftTitleView;
		public View leftTopView;
		public RelativeLayout leftPanel;
		
		public TextView rightTitleView;
		public View rightTopView;
		public RelativeLayout rightPanel;
		
		public TextView leftSubtitleView;
		public TextView rightSubtitleView;
		
		public ImageButton leftFavoriteButton;
		public ImageButton rightFavoriteButton;
	}
	
	private class LanguageViewHolder
	{
		public RelativeLayout container;
		public TextView titleText;
	}

	/**
	 * Returns false so the touch is not consumed and the list still scrolls and receives clicks;
	 * any failure getting the input service is ignored.
	 */
	private boolean hideKeyboard(View view, MotionEvent event)
	{
		try
    	{
			InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
		catch(Exception e)
    	{
		}
    	return false;
	}

    /**
     * Adds a banner to the ad container and hides it again if loading fails. NoClassDefFoundError
     * is caught on its own because it is an Error, not an Exception, so a missing ads library at
     * runtime does not crash the screen.
     */
    private void loadAd()
    {
        try
        {
            LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error)
                {
                    // Hide the banner when the ad fails to load.
                    adView.setVisibility(View.GONE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            // The size and unit id must be set before loadAd, because the banner cannot load a
            // request without them.
            AdSize adSize = EnglishSpeakingUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);

        }
        catch(NoClassDefFoundError exception)
        {
            if(adView != null)
                adView.setVisibility(View.GONE);
        }
        catch(Exception exception)
        {
            if(adView != null)
                adView.setVisibility(View.GONE);
        }
    }

	/**
	 * Order matters: the database must be opened before the saved language and favorites are read,
	 * the lists must exist before the adapters that hold them are built, and the scroll runs only
	 * after its adapter is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avc_speaking_topics);

        EnglishSpeakingUtils.initNewsDb(this);

		this.languageCode = this.loadSavedLanguage();
		
		
		this.topicListView = (ListView) this.findViewById(R.id.lstList);
		this.favoriteListView = (ListView) this.findViewById(R.id.lstFavorites);
		this.languageListView = (ListView) this.findViewById(R.id.lstLanguages);
		this.searchField = (EditText) this.findViewById(R.id.txtSearch);
		
		this.viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		this.btnAllTopics = (Button) this.findViewById(R.id.btnAllTopics);
		this.btnFavoriteTopics = (Button) this.findViewById(R.id.btnFavoriteTopics);
		this.btnLanguages = (Button) this.findViewById(R.id.btnLanguages);
		this.emptyFavoriteText = (TextView) this.findViewById(R.id.txtEmptyFav);
		this.emptyFavoriteText.setVisibility(View.INVISIBLE);
		
		this.findViewById(R.id.relBack).setOnClickListener(this);
		this.findViewById(R.id.btnAllTopics).setOnClickListener(this);
		this.findViewById(R.id.btnFavoriteTopics).setOnClickListener(this);
		this.findViewById(R.id.btnLanguages).setOnClickListener(this);
		
		// Non-empty text shows a filtered adapter, and clearing the field restores the full list.
		this.searchField.addTextChangedListener(new TextWatcher()
		{   
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.length() != 0)
				{
					SpeakingTopicsVC.this.refreshTopicList(true, s.toString());	
				}
				else
				{
					SpeakingTopicsVC.this.refreshTopicList(false, "");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s){}
		});
		
		
		// Touching the topic list hides the soft keyboard opened by the search field.
		this.topicListView.setOnTouchListener((view, event) -> hideKeyboard(view, event));
		
		this.selectAllTab();
		
		this.loadTopics(true);
		this.loadFavoriteTopics(true);

		this.loadLanguages();
		
		this.topicAdapter = new TopicAdapter(this, R.layout.row_speaking_topic, this.topics);
		this.topicListView.setAdapter(this.topicAdapter);
		
		this.favoriteAdapter = new TopicAdapter(this, R.layout.row_speaking_topic, this.favoriteTopics);
		this.favoriteListView.setAdapter(this.favoriteAdapter);
		
		this.languageAdapter = new LanguageAdapter(this, R.layout.row_speaking_language, this.languages);
		this.languageListView.setAdapter(this.languageAdapter);
		
		this.scrollToSelectedLanguage();
		
		// The banner is loaded only when getHideAds returns 0.
		if(EnglishSpeakingUtils.getHideAds(this) == 0)
		{
			this.loadAd();
		}
	}	
	
	/**
	 * The topic tabs reload their lists in place before notifying their adapters, so favorite
	 * toggles made on the other tab show up. The search box is shown only on the all-topics tab.
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.relBack:
				this.finish();
				break;
				
			case R.id.btnAllTopics:
				this.selectAllTab();
				this.loadTopics(false);
				this.topicAdapter.notifyDataSetChanged();
				this.searchField.setVisibility(View.VISIBLE);
				break;
				
			case R.id.btnFavoriteTopics:
				this.selectFavoriteTab();
				this.loadFavoriteTopics(false);
				this.favoriteAdapter.notifyDataSetChanged();
				this.searchField.setVisibility(View.INVISIBLE);
				break;
				
			case R.id.btnLanguages:
				this.selectLanguagesTab();
                break;
				
		}
	}
	
	/**
	 * Sets a new adapter instead of notifying, because a search result is a new list that the
	 * current adapter does not hold.
	 */
	private void refreshTopicList(boolean searchResult, String search)
	{
		if(searchResult)
		{
			ArrayList<Topic> records = this.filterTopics(search);
			
			this.topicAdapter = new TopicAdapter(this, R.layout.row_speaking_topic, records);
			this.topicListView.setAdapter(this.topicAdapter);
		}
		else
		{
			this.topicAdapter = new TopicAdapter(this, R.layout.row_speaking_topic, this.topics);
			this.topicListView.setAdapter(this.topicAdapter);
		}
	}
	
	/**
	 * Binds one Topic per row to the left and right halves of the topic row layout.
	 */
	private class TopicAdapter extends ArrayAdapter<Topic>
	{
		private ArrayList<Topic> items;
		
		public TopicAdapter(Context context, int textViewResourceId, ArrayList<Topic> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		/**
		 * Views and listeners are set up once per inflated row; every bind re-tags the panels and
		 * buttons with the current item so the shared listeners act on the right Topic.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TopicViewHolder holder;

			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)SpeakingTopicsVC.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_speaking_topic, null);
				
				holder = new TopicViewHolder();
				holder.leftTitleView = (TextView)convertView.findViewById(R.id.txtLeftTitle);
				holder.leftTopView = convertView.findViewById(R.id.leftTop);
				holder.leftPanel = (RelativeLayout) convertView.findViewById(R.id.relLeftPanel);
				holder.leftPanel.setOnClickListener(SpeakingTopicsVC.this.leftTopicClickListener);

				holder.rightTitleView = (TextView)convertView.findViewById(R.id.txtRightTitle);
				holder.rightTopView = convertView.findViewById(R.id.rightTop);
				holder.rightPanel = (RelativeLayout) convertView.findViewById(R.id.relRightPanel);
				holder.rightPanel.setOnClickListener(SpeakingTopicsVC.this.rightTopicClickListener);

				holder.leftSubtitleView = (TextView)convertView.findViewById(R.id.txtLeftSubtitle);
				holder.rightSubtitleView = (TextView)convertView.findViewById(R.id.txtRightSubtitle);

				holder.leftFavoriteButton = (ImageButton) convertView.findViewById(R.id.btnFavoriteLeft);
				holder.leftFavoriteButton.setOnClickListener(SpeakingTopicsVC.this.leftFavoriteListener);
				holder.rightFavoriteButton = (ImageButton) convertView.findViewById(R.id.btnFavoriteRight);
				holder.rightFavoriteButton.setOnClickListener(SpeakingTopicsVC.this.rightFavoriteListener);
				convertView.setTag(holder); 
			}
			else
			{
				holder = (TopicViewHolder)convertView.getTag();
			}
				
			Topic item = items.get(position);

			if (item != null)
			{
				holder.leftPanel.setTag(item);
				holder.rightPanel.setTag(item);

				holder.leftFavoriteButton.setTag(item);
				holder.rightFavoriteButton.setTag(item);
				
				holder.leftTitleView.setText(item.leftTitle);
				holder.rightTitleView.setText(item.rightTitle);

				holder.leftSubtitleView.setText(EnglishSpeakingUtils.getTranslation(SpeakingTopicsVC.this.languageCode, item.leftText));
				holder.rightSubtitleView.setText(EnglishSpeakingUtils.getTranslation(SpeakingTopicsVC.this.languageCode, item.rightText));

				// Titles shrink to fit between 1 and 22 sp and subtitles between 1 and 16 sp, in 1
				// sp steps.
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.leftTitleView, 1, 22, 1, TypedValue.COMPLEX_UNIT_SP);
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.rightTitleView, 1, 22, 1, TypedValue.COMPLEX_UNIT_SP);
				
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.leftSubtitleView, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.rightSubtitleView, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
				
				holder.leftTopView.setBackgroundColor(Color.parseColor(item.leftColor));
				// A recycled row may have had its right panel hidden, so it is shown again before
				// the empty-id check decides.
				holder.rightPanel.setVisibility(View.VISIBLE);
				if(item.rightTopicId != "")
				{
					holder.rightTopView.setBackgroundColor(Color.parseColor(item.rightColor));
				}
				else
				{
					holder.rightPanel.setVisibility(View.INVISIBLE);
				}
				
				// Recycled buttons keep their last image, so each icon is reset to not-favorite
				// before the flag is checked.
				holder.leftFavoriteButton.setImageResource(R.drawable.infavorite);
				if(item.leftFavorite)
				{
					holder.leftFavoriteButton.setImageResource(R.drawable.favorite);
				}
				
				holder.rightFavoriteButton.setImageResource(R.drawable.infavorite);
				if(item.rightFavorite)
				{
					holder.rightFavoriteButton.setImageResource(R.drawable.favorite);
				}
			}

			return convertView;
	    }
	}

    /**
     * Binds language names and highlights the row whose code matches languageCode, ignoring case.
     */
    private class LanguageAdapter extends ArrayAdapter<Language>
    {
        private ArrayList<Language> items;

        public LanguageAdapter(Context context, int textViewResourceId, ArrayList<Language> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LanguageViewHolder holder;

            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)SpeakingTopicsVC.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_speaking_language, null);

                holder = new LanguageViewHolder();

                holder.container = (RelativeLayout) convertView.findViewById(R.id.relContainer);
                holder.container.setOnClickListener(SpeakingTopicsVC.this.languageClickListener);

                holder.titleText = (TextView)convertView.findViewById(R.id.txtTitle);
                convertView.setTag(holder);
            }
            else
            {
                holder = (LanguageViewHolder)convertView.getTag();
            }

            Language item = items.get(position);

            if (item != null)
            {
                holder.container.setTag(item);
                holder.titleText.setText(item.name);

                // The default background is set first because a recycled row may still carry the
                // highlight.
                holder.container.setBackgroundColor(Color.parseColor("#787979"));
                if(item.code.equalsIgnoreCase(SpeakingTopicsVC.this.languageCode))
                {
                    holder.container.setBackgroundColor(Color.parseColor("#08C4B9"));
                }
            }

            return convertView;
        }
    }

	
	/**
	 * Frees the banner and the last media player when the screen is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(adView != null)
			adView.destroy();
		if(mediaPlayer != null)
			mediaPlayer.release();
	}

    /**
     * Each call makes a new player for the asset "database/speaking_audios/<id>.mp3"; for example,
     * id "12" opens database/speaking_audios/12.mp3. Preparation is asynchronous, playback starts
     * in onPrepared, and the player releases itself on completion.
     */
    public void playAudio(String topic_id)
	{
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            mp.release();
                        }
                    });
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            mp.start();
                        }
                    });
			
			AssetManager assetManager = this.getAssets(); 
			AssetFileDescriptor descriptor = assetManager.openFd("database/speaking_audios/" + topic_id + ".mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// MediaPlayer documents that the caller may close the descriptor once setDataSource
			// returns.
			descriptor.close();
			
		    mediaPlayer.prepareAsync();
		}
		catch(Exception exception)
		{
			// If opening the asset or setting the source throws, for example because no clip
			// exists for that id, the new player is released and nothing plays.
			mediaPlayer.release();
		}
	}    

}
