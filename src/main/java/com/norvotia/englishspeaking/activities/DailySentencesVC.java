/*
 * Runs a word-ordering quiz over sentences read from an asset file: each sentence's words are
 * shuffled into a source layout and tapped into a target layout in order. A source tap copies the
 * word to the target and hides the original. A target tap unhides one matching source word and
 * rebuilds the target. Once no source word is visible, the joined target text is checked against
 * the sentence, and a correct answer stores an incremented score that doubles as the index of the
 * next sentence. A second tab lists the solved sentences, each with a button that plays its audio
 * asset.
 */
package com.norvotia.englishspeaking.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.database.EnglishSpeakingUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norvotia.englishspeaking.R;

import java.util.ArrayList;
import java.util.Collections;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import model.Sentence;

import org.apmem.tools.layouts.FlowLayout;

public class DailySentencesVC extends androidx.appcompat.app.AppCompatActivity implements OnClickListener
{
	private Button clearButton;
	private Button nextButton;

	private TextView infoText;
	private FlowLayout targetLayout;
	private FlowLayout sourceLayout;
	private TextView emptyTargetText;
	/**
	 * Shuffled words of the current sentence; refillSourceWords rebuilds the source layout from
	 * this list, so clearing brings every word back.
	 */
	private ArrayList< String > sourceWords;
	/**
	 * Filled once by loadSentences; currentIndex and the stored score both index into it.
	 */
	private ArrayList< Sentence > sentences = null;
	/**
	 * Set after a correct answer. It blocks word taps and clearing until loadNextSentence resets
	 * it, and tells playCurrentSentence that currentIndex has already moved past the shown
	 * sentence.
	 */
	private boolean answerLocked = false;
	/**
	 * Index of the sentence being asked; it starts at the stored score and is incremented on each
	 * correct answer.
	 */
	private int currentIndex = 0;
	private MediaPlayer mediaPlayer;
	private ImageButton pronounceButton;
	private TextView scoreText;
	/**
	 * True while the result banner is shown; the next tap on a target word hides it.
	 */
	private Boolean resetPending = false;
	private LinearLayout emptyLayout;
	/**
	 * Guards playSentence so only one list playback runs at a time; it is cleared on completion or
	 * failure.
	 */
	private boolean isSpeaking = false;
	private AdView adView;
	private TextView quizTab;
	private TextView listTab;
	private ViewFlipper viewFlipper;
	private ListView listView;
	private SentenceAdapter adapter;

	/**
	 * Highest index still asked; once currentIndex exceeds it, the screen shows the completion
	 * message instead of loading a sentence.
	 */
	private int lastSentenceIndex = 235;

	/**
	 * Shared by every list row. The row button's tag holds the sentence id set in getView, and it
	 * is parsed back here to pick the audio file.
	 */
	private OnClickListener playClickListener = new OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			int sentenceId = Integer.parseInt(v.getTag().toString());
			playSentence(sentenceId, ( ImageButton ) v);
		}
	};

	/**
	 * Creates a fresh visible view for each entry in sourceWords, which also undoes any hiding
	 * done by source taps.
	 */
	private void refillSourceWords()
	{
		sourceLayout.removeAllViews();

		for ( String word : sourceWords )
		{
			addSourceWord(word, sourceLayout);
		}
	}

	/**
	 * Index 0 shows the quiz and 1 shows the solved list. The list is rebuilt on each switch to 1,
	 * so it reflects the latest score.
	 */
	private void switchTab( int index_ )
	{
		viewFlipper.setDisplayedChild(index_);

		if ( index_ == 0 )
		{
			quizTab.setTextColor(Color.parseColor("#FFFFFF"));
			listTab.setTextColor(Color.parseColor("#ADC6E3"));
		}
		else if ( index_ == 1 )
		{
			quizTab.setTextColor(Color.parseColor("#ADC6E3"));
			listTab.setTextColor(Color.parseColor("#FFFFFF"));
			populateList();
		}
	}

	/**
	 * Expects currentIndex to be a valid index into sentences. It unlocks answering, disables Next
	 * until the sentence is solved, and starts with an empty target.
	 */
	private void loadNextSentence()
	{
		answerLocked = false;
		setButtonEnabled(nextButton, false);

		// hide info banner
		animateInfoOut();
		// get next sentence
		String sentence = sentences.get(currentIndex).text;
		// split sentence into words
		sourceWords = EnglishSpeakingUtils.splitWords(sentence);
		// The list itself is shuffled, so refillSourceWords and every later clear show the same
		// shuffled order.
		Collections.shuffle(sourceWords);
		targetLayout.removeAllViews();
		emptyTargetText.setVisibility(View.VISIBLE);

		refillSourceWords();
	}

	/**
	 * On a correct answer the score is saved as the incremented index; for example, solving index
	 * 4 stores 5, which counts the solved sentences and points at the next one. Next is enabled
	 * only while currentIndex is still within lastSentenceIndex.
	 */
	private void showAnswerResult( Boolean correct )
	{
		infoText.setVisibility(View.VISIBLE);

		if ( correct )
		{
			// correct answer
			infoText.setTextColor(Color.parseColor("#25E535"));
			infoText.setText("CORRECT");
			animateInfoIn();

			// update score
			EnglishSpeakingUtils.setScore(DailySentencesVC.this, ++currentIndex);
			updateScore();

			if ( currentIndex > lastSentenceIndex )
			{
				infoText
						.setText("You have completed all the sentences.");
			}
			else
			{
				setButtonEnabled(nextButton, true);
			}
		}
		else
		{
			infoText.setTextColor(Color.parseColor("#FFB23D"));
			infoText.setText("WRONG");
			animateInfoIn();
		}
	}

	private void updateScore()
	{
		scoreText.setText("Score: "
				+ EnglishSpeakingUtils
						.getScore(DailySentencesVC.this));
	}

	/**
	 * Takes a word back out of the answer. It hides the tapped view, unhides one matching hidden
	 * source word, then rebuilds the target from the views still visible.
	 */
	private void onTargetWordClicked( final TextView word )
	{
		if ( answerLocked )
		{
			return;
		}

		// A tap after a wrong answer hides the WRONG banner before the word is taken back.
		if ( resetPending )
		{
			animateInfoOut();
		}

		String wordText = word.getText().toString().trim();
		restoreSourceWord(wordText);

		// remove from target
		word.setVisibility(View.INVISIBLE);

		ArrayList< String > words = new ArrayList<String>();

		for ( int i = 0; i < targetLayout.getChildCount(); i++ )
		{
			View v = targetLayout.getChildAt(i);

			if ( v instanceof TextView
					&& v.getVisibility() == View.VISIBLE )
			{
				words.add(( ( TextView ) v ).getText().toString()
						.trim());
			}
		}

		// Rebuilding without animation drops the hidden view entirely. getAnswerText reads every
		// child whatever its visibility, so a hidden leftover would still add its text to the
		// answer.
		targetLayout.removeAllViews();

		for ( String s : words )
		{
			addWordView(s, targetLayout, false);
		}

		if ( targetLayout.getChildCount() > 0 )
		{
			emptyTargetText.setVisibility(View.INVISIBLE);
		}
		else
		{
			emptyTargetText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Matches trimmed text case-insensitively and unhides only the first hidden match. With
	 * duplicate words, such as two tiles reading 'the', each removal brings back exactly one.
	 */
	private void restoreSourceWord( String word_ )
	{
		for ( int i = 0; i < sourceLayout.getChildCount(); i++ )
		{
			View v = sourceLayout.getChildAt(i);

			if ( v instanceof TextView )
			{
				if ( ( ( TextView ) v ).getText().toString().trim()
						.equalsIgnoreCase(word_.trim())
						&& v.getVisibility() == View.INVISIBLE )
				{
					v.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * The tapped word is hidden before the check, so the last tap counts as used, and the check
	 * runs only once no source word is visible. Both sides are joined without separators; for
	 * example, 'I am here' becomes 'Iamhere', so only the order of the words decides the result.
	 */
	private void onSourceWordClicked( final TextView word )
	{
		if ( answerLocked )
		{
			return;
		}

		String wordText = word.getText().toString().trim();

		// move to target
		addWordView(wordText, targetLayout, true);

		// if all words are entered then check answer
		String answer = getAnswerText();
		String sentence = sentences.get(currentIndex).text;
		ArrayList< String > correct = EnglishSpeakingUtils
				.splitWords(sentence);
		String correctString = "";

		for ( String s : correct )
		{
			correctString = correctString + s.trim();
		}

		// remove from source words
		word.setVisibility(View.INVISIBLE);

		// if source words are empty
		if ( isSourceEmpty() )
		{
			Boolean isCorrect = false;

			// A wrong answer leaves answerLocked false, so the user can take words back or clear
			// and retry.
			if ( answer.equalsIgnoreCase(correctString) )
			{
				answerLocked = true;
				highlightCorrect();
				// Tell the user they are correct
				isCorrect = true;
			}
			else
			{
				// Tell the user they are wrong
				answerLocked = false;
				highlightWrong();
				isCorrect = false;
			}

			showAnswerResult(isCorrect);
		}

		if ( targetLayout.getChildCount() > 0 )
		{
			emptyTargetText.setVisibility(View.INVISIBLE);
		}
		else
		{
			emptyTargetText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Words of one or two letters get surrounding spaces to widen small tiles; for example, 'a'
	 * becomes '  a  '. The click handlers trim the text again before comparing.
	 */
	private void addSourceWord( String word, FlowLayout flowLayout )
	{
		TextView textViewExercise = new TextView(this);
		word = word.trim();

		if ( word.length() == 1 )
		{
			word = "  " + word + "  ";
		}
		else if ( word.length() == 2 )
		{
			word = " " + word.trim() + " ";
		}

		textViewExercise.setText(word);
		textViewExercise.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textViewExercise.setTextColor(Color.rgb(255, 255, 255));
		textViewExercise.setIncludeFontPadding(false);
		textViewExercise.setPadding(22, 20, 22, 20);
		textViewExercise.setBackgroundResource(R.drawable.button5);

		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 0, 0);
		textViewExercise.setLayoutParams(lp);

		textViewExercise.setGravity(Gravity.CENTER);

		textViewExercise.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onSourceWordClicked(( TextView ) v);
			}
		});

		flowLayout.addView(textViewExercise);
	}

	/**
	 * Builds a target tile styled like the source ones but wired to onTargetWordClicked. The flip
	 * animation is requested only when a word first arrives, not when the target is rebuilt.
	 */
	private void addWordView( String word, FlowLayout layout,
			Boolean withAnimation )
	{
		TextView textViewExercise = new TextView(this);

		word = word.trim();

		if ( word.length() == 1 )
		{
			word = "  " + word + "  ";
		}
		else if ( word.length() == 2 )
		{
			word = " " + word.trim() + " ";
		}

		textViewExercise.setText(word);
		textViewExercise.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textViewExercise.setTextColor(Color.rgb(255, 255, 255));
		textViewExercise.setIncludeFontPadding(false);
		textViewExercise.setPadding(22, 20, 22, 20);
		textViewExercise.setBackgroundResource(R.drawable.button5);

		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 0, 0);
		textViewExercise.setLayoutParams(lp);

		textViewExercise.setGravity(Gravity.CENTER);

		textViewExercise.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onTargetWordClicked(( TextView ) v);
			}
		});

		layout.addView(textViewExercise);

		if ( withAnimation )
		{
			YoYo.with(Techniques.FlipInX)
					.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
					.interpolate(new AccelerateDecelerateInterpolator())
					.delay(0).duration(500).repeat(0)
					.playOn(textViewExercise);
		}
	}

	/**
	 * Swaps the background along with the enabled state, so a disabled button also looks disabled.
	 */
	private void setButtonEnabled( Button button, boolean enabled )
	{
		button.setEnabled(enabled);
		button.setBackgroundResource(enabled ? R.drawable.correctbutton
				: R.drawable.disablenavbutton);
	}

	/**
	 * Joins the trimmed text of every target view with no separator, hidden or not. Callers rely
	 * on onTargetWordClicked having removed the hidden ones.
	 */
	private String getAnswerText()
	{
		String answerText = "";

		for ( int i = 0; i < targetLayout.getChildCount(); i++ )
		{
			View v = targetLayout.getChildAt(i);

			if ( v instanceof TextView )
			{
				answerText = answerText
						+ ( ( TextView ) v ).getText().toString()
								.trim();
			}
		}

		return answerText;
	}

	/**
	 * Returns true when no source view is visible, including when the layout has no children.
	 */
	private Boolean isSourceEmpty()
	{
		for ( int i = 0; i < sourceLayout.getChildCount(); i++ )
		{
			View v = sourceLayout.getChildAt(i);

			if ( v instanceof TextView && v.getVisibility() == View.VISIBLE )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * The ad view starts visible, and the listener hides it if loading fails. An error while
	 * building it, including a missing ads class, hides it rather than letting the screen crash.
	 */
	private void loadAd()
	{
		try
		{
			LinearLayout adViewContainer = ( ( LinearLayout ) findViewById(R.id.adViewContainer) );
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad( LoadAdError errorCode )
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
			adViewContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			AdSize adSize = EnglishSpeakingUtils
					.getAdSize(DailySentencesVC.this);
			adView.setAdSize(adSize);
			adView.loadAd(adRequest);
		}
		catch ( NoClassDefFoundError e )
		{
			if ( adView != null )
			{
				adView.setVisibility(View.GONE);
			}
		}
		catch ( Exception e )
		{
			if ( adView != null )
			{
				adView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each nonblank line is split as id, a pipe, then text. The text may hold several sentences,
	 * and each one with at least two words becomes its own entry under the same id, so those
	 * entries share one audio file. A line without a pipe or with a non-numeric id throws here,
	 * and nothing here catches it.
	 */
	private void loadSentences()
	{
		String data = EnglishSpeakingUtils.readAssetText(this,
				"data/sentences.txt");
		String[] sentencesList = data.split("\n");
		sentences = new ArrayList<Sentence>();

		for ( String sl : sentencesList )
		{
			if ( sl.trim().length() > 0 )
			{
				String sentence = sl.trim().split("\\|")[1].trim();
				int id = Integer
						.parseInt(sl.trim().split("\\|")[0].trim());

				for ( String s : EnglishSpeakingUtils
						.splitSentences(sentence) )
				{
					ArrayList< String > words = EnglishSpeakingUtils
							.splitWords(s);

					if ( words.size() >= 2 )
					{
						sentences.add(new Sentence(id, s, "", ""));
					}
				}
			}
		}
	}

	/**
	 * Lists the first score entries, which are the solved sentences; for example, a score of 3
	 * lists indexes 0 to 2. If subList throws, for example because the score exceeds the list
	 * size, the catch leaves the list as it was.
	 */
	private void populateList()
	{
		try
		{
			int index = EnglishSpeakingUtils
					.getScore(DailySentencesVC.this);
			ArrayList< Sentence > sen = new ArrayList<Sentence>(
					sentences.subList(0, index));

			adapter = new SentenceAdapter(this,
					R.layout.row_daily_sentence, sen);
			listView.setAdapter(adapter);

			// Shown by default and hidden only when at least one sentence is listed.
			emptyLayout.setVisibility(View.VISIBLE);

			if ( sen.size() > 0 )
			{
				emptyLayout.setVisibility(View.INVISIBLE);
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Gives each visible target tile the correct-answer background.
	 */
	private void highlightCorrect()
	{
		for ( int i = 0; i < targetLayout.getChildCount(); i++ )
		{
			View v = targetLayout.getChildAt(i);

			if ( v instanceof TextView
					&& v.getVisibility() == View.VISIBLE )
			{
				v.setBackgroundResource(R.drawable.button4);
			}
		}
	}

	/**
	 * Gives every target child the wrong-answer background.
	 */
	private void highlightWrong()
	{
		for ( int i = 0; i < targetLayout.getChildCount(); i++ )
		{
			View v = targetLayout.getChildAt(i);

			if ( v instanceof TextView )
			{
				int visibility = v.getVisibility();
			}

			v.setBackgroundResource(R.drawable.button3);
		}
	}

	/**
	 * Sets resetPending so that the next target tap hides the banner.
	 */
	private void animateInfoIn()
	{
		infoText.setVisibility(View.VISIBLE);
		resetPending = true;
		YoYo.with(Techniques.RotateInDownLeft)
				.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
				.interpolate(new AccelerateDecelerateInterpolator())
				.delay(0).duration(700).repeat(0).playOn(infoText);
	}

	/**
	 * Clears resetPending at once, but empties the banner text only after the rotate-out ends,
	 * posted through a Handler on the current thread's looper.
	 */
	private void animateInfoOut()
	{
		resetPending = false;
		YoYo.with(Techniques.RotateOutUpRight)
				.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
				.interpolate(new AccelerateDecelerateInterpolator())
				.delay(0).duration(400).repeat(0)
				.withListener(new AnimatorListener()
				{
					@Override
					public void onAnimationStart( Animator animation )
					{
					}

					@Override
					public void onAnimationRepeat( Animator animation )
					{
					}

					@Override
					public void onAnimationEnd( Animator animation )
					{
						Handler handler = new Handler();
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								infoText.setText("");
							}
						});
					}

					@Override
					public void onAnimationCancel(
							Animator animation )
					{
					}
				}).playOn(infoText);
	}

	/**
	 * Called by the Next button. showAnswerResult has already advanced currentIndex, so this loads
	 * the following sentence.
	 */
	private void nextSentence()
	{
		loadNextSentence();
	}

	/**
	 * Plays data/sentences/<id>.mp3 for the sentence shown. A correct answer has already advanced
	 * currentIndex, so the sentence shown is then the one before it. The button stays disabled
	 * until playback completes or opening and starting fail.
	 */
	private void playCurrentSentence()
	{
		try
		{
			pronounceButton.setEnabled(false);
			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnCompletionListener(new OnCompletionListener()
					{
						@Override
						public void onCompletion(
								MediaPlayer mediaPlayer )
						{
							pronounceButton.setEnabled(true);
							mediaPlayer.release();
						}
					});
			AssetFileDescriptor descriptor = getAssets().openFd(
					"data/sentences/"
							+ sentences.get(answerLocked ? currentIndex - 1 : currentIndex).id + ".mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(),
					descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch ( Exception e )
		{
			mediaPlayer.release();
			pronounceButton.setEnabled(true);
		}
	}

	/**
	 * Plays the audio asset named by a list row's sentence id. It swaps the row button to a
	 * speaking icon and disables it until playback completes or fails, and isSpeaking drops
	 * further taps while playback runs.
	 */
	public void playSentence( final int sentenceCode, ImageButton button )
	{
		try
		{
			if ( isSpeaking )
			{
				return;
			}

			isSpeaking = true;

			if ( button != null )
			{
				button.setEnabled(false);
				button.setImageResource(R.drawable.speaking);
			}

			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnCompletionListener(new OnCompletionListener()
					{
						@Override
						public void onCompletion(
								MediaPlayer mediaPlayer )
						{
							isSpeaking = false;

							mediaPlayer.release();

							if ( button != null )
							{
								button.setEnabled(true);
								button.setImageResource(R.drawable.speak);
							}
						}
					});
			AssetFileDescriptor descriptor = getAssets()
					.openFd("data/sentences/"
							+ sentenceCode + ".mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(),
					descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch ( Exception e )
		{
			mediaPlayer.release();
			isSpeaking = false;

			if ( button != null )
			{
				button.setEnabled(true);
				button.setImageResource(R.drawable.speak);
			}
		}
	}

	/**
	 * Clear does nothing once an answer is locked. Otherwise it empties the target and restores
	 * all source words, hiding the banner first only if every word had been used.
	 */
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.btnPronounce:
				playCurrentSentence();
				break;
			case R.id.btn_clear:
				if ( !answerLocked )
				{
					// check if all source words are used
					if ( isSourceEmpty() )
					{
						animateInfoOut();
					}

					emptyTargetText.setVisibility(View.VISIBLE);
					targetLayout.removeAllViews();
					refillSourceWords();
				}

				break;
			case R.id.btn_next:
				nextSentence();
				break;

			case R.id.relBack:
				finish();
				break;

			case R.id.txtQuiz:
				switchTab(0);
				break;

			case R.id.txtList:
				switchTab(1);
				break;
		}
	}

	/**
	 * Order matters here: currentIndex comes from the stored score before loadSentences runs, and
	 * the completion check runs before loadNextSentence, so an index past lastSentenceIndex is
	 * never used to fetch a sentence. When everything is solved, the answer area and the buttons
	 * are hidden and only the message stays.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avc_daily_sentences);

		findViewById(R.id.relBack).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lstList);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		quizTab = (TextView) findViewById(R.id.txtQuiz);
		listTab = (TextView) findViewById(R.id.txtList);
		quizTab.setOnClickListener(this);
		listTab.setOnClickListener(this);
		clearButton = (Button) findViewById(R.id.btn_clear);
		nextButton = (Button) findViewById(R.id.btn_next);
		clearButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		infoText = (TextView) findViewById(R.id.text_info);
		targetLayout = ( ( FlowLayout ) findViewById(R.id.flowTarget) );
		sourceLayout = ( ( FlowLayout ) findViewById(R.id.flowSource) );
		emptyTargetText = (TextView) findViewById(R.id.textEmptyTarget);
		pronounceButton = (ImageButton) findViewById(R.id.btnPronounce);
		pronounceButton.setOnClickListener(this);
		scoreText = (TextView) findViewById(R.id.txtScore);
		emptyLayout = (LinearLayout) findViewById(R.id.relEmpty);

		currentIndex = EnglishSpeakingUtils
				.getScore(DailySentencesVC.this);
		updateScore();
		loadSentences();

		switchTab(0);
		if ( currentIndex > lastSentenceIndex ) // index starts from zero
		{
			infoText.setTextColor(Color.parseColor("#25E535"));

			setButtonEnabled(nextButton, false);
			setButtonEnabled(clearButton, false);
			pronounceButton.setEnabled(false);
			findViewById(R.id.relTarget).setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			pronounceButton.setVisibility(View.INVISIBLE);
			infoText.setText("You have completed all the sentences.");
		}
		else
		{
			loadNextSentence();
		}

		populateList();

		// Ads load only when the stored hide-ads value is 0.
		if ( EnglishSpeakingUtils
						.getHideAds(
								DailySentencesVC.this) == 0 )
		{
			loadAd();
		}
	}

	/**
	 * Releases the ad view and the last media player created on this screen.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if ( adView != null )
		{
			adView.destroy();
		}

		if ( mediaPlayer != null )
		{
			mediaPlayer.release();
		}
	}

	/**
	 * Renders solved sentences, each with a play button. The view holder is stored as the row
	 * view's tag, so recycled rows skip the view lookups.
	 */
	private class SentenceAdapter extends ArrayAdapter< Sentence >
	{
		private ArrayList< Sentence > sentences;

		public SentenceAdapter( Context context,
				int textViewResourceId,
				ArrayList< Sentence > sentences )
		{
			super(context, textViewResourceId, sentences);

			this.sentences = sentences;
		}

		@Override
		public View getView( int position, View convertView,
				ViewGroup parent )
		{
			ViewHolder holder = null;

			if ( convertView == null )
			{
				LayoutInflater vi = ( LayoutInflater ) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(
						R.layout.row_daily_sentence,
						null);
				holder = new ViewHolder();
				holder.playButton = ( ImageButton ) convertView
						.findViewById(R.id.imgPlay);
				holder.playButton.setOnClickListener(playClickListener);
				holder.titleText = ( TextView ) convertView
						.findViewById(R.id.txtTitle);
				convertView.setTag(holder);
			}
			else
			{
				holder = ( ViewHolder ) convertView.getTag();
			}

			Sentence rd = sentences.get(position);

			if ( rd != null )
			{
				// The id goes on the button tag for playClickListener, so rows that share an id
				// play the same file.
				holder.playButton.setTag(rd.id);
				holder.titleText.setText(rd.text);
			}

			return convertView;
		}
	}

	private static class ViewHolder
	{
		public ImageButton playButton;
		public TextView titleText;
	}
}
