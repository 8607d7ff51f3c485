/*
 * Static helpers for an Android speaking-practice app: unit conversion, dialogs, text splitting,
 * zip extraction into the app's external files directory, preference reads and writes, network,
 * permission and keyboard helpers, banner ad sizing, and parsers for pipe-delimited asset files.
 * The asset parsers build Lesson, SpeakingPhrase and SpeakingTopicRecord lists, and the
 * LocalizedText values they fill are later read back by getTranslation using a language code.
 * Shared state lives in public static fields: the three database helpers stay null until their
 * init method runs, and the int and String preference helpers share one "enspeaking" preferences
 * file. Each loader returns null rather than a partial list when anything in the file fails to
 * parse.
 */
package app.database;

import model.LocalizedText;
import model.Lesson;
import model.SpeakingPhrase;
import model.SpeakingTopicRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.norvotia.englishspeaking.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.android.gms.ads.AdSize;

public class EnglishSpeakingUtils {
	public static float slowPlaybackSpeed = (float) 0.61;
	            /**
	             * Holds the same "hide_ads" literal that getHideAds and setHideAds use directly,
	             * so renaming the preference in one place without the other would split them onto
	             * different keys.
	             */
	            public static String hideAdsKey="hide_ads";
	          public static String americanEnglishKey="eAmericanEnglish";
	          public static boolean ready=true;
	          public static String learningSpeakingKey="eLearningSpeaking";
	          public static String shortConvoKey="short_convo";
	          public static String newsKey1="eNews1";
	          public static String newsKey2="eNews2";
	          public static String newsKey3="eNews3";
	          public static String newsKey4="eNews4";
	          public static String newsKey5="eNews5";
	          
	          public static String recordingKey="eRecording";
	          public static String recordingKey1="eRecording_1";
	          public static String recordingKey2="eRecording_2";
	          public static String recordingKey3="eRecording_3";
	          
	          public static String recordingNewsKey1="eRecordingNews_1";
	          public static String recordingNewsKey2="eRecordingNews_2";
	          public static String recordingNewsKey3="eRecordingNews_3";
	          public static String recordingNewsKey4="eRecordingNews_4";
	          public static String recordingNewsKey5="eRecordingNews_5";
	         
	          
	          
	          public static String videoPrefix ="v_";
	          public static String sentencesKey="Sentences";

	
	/**
	 * applyDimension scales by the display's scaled density, which follows the user's font size,
	 * and the int cast truncates toward zero: 15 sp at a scaled density of 1.5 gives 22.5,
	 * returned as 22.
	 */
	public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
	
	/**
	 * Same truncation as spToPx but scaled by plain density, so font settings do not affect it: 10
	 * dp at density 2.625 gives 26.25, returned as 26.
	 */
	public static int dpToPx(float dp, Context context){
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Shows a dialog with an empty title and one positive button that dismisses it. Any exception
	 * while building or showing the dialog is swallowed, so the caller gets no dialog and no
	 * error.
	 */
	public static void showMessageDialog(final Context context,String message){
		try {
	 
			new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
			.setTitle("")
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						} 
			}).show();

		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * The OK listener is empty; the button still closes the dialog because AlertDialog dismisses
	 * itself after a button click. Failures are swallowed as in showMessageDialog.
	 */
	public static void showAlertDialog(final Context context,String title,String message){
		try {
			  	new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
		    		.setTitle(title)
		    		.setMessage(message)
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) { 
		        				} 
		    		})
		    		.setIcon(android.R.drawable.ic_dialog_dialer)
		   			.show();
		} catch (Exception e) {
				//do nothing
		}
		
	 }

	 /**
	  * Uses US sentence rules and keeps each piece exactly as found, trailing whitespace included:
	  * "Hi there. How are you?" yields "Hi there. " and "How are you?". An empty string yields an
	  * empty list, because next() returns DONE straight away.
	  */
	 public static ArrayList<String> splitSentences(String sentence){
		 ArrayList<String> results= new ArrayList<String >();

		 BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.US);
		 iterator.setText(sentence);
		 int start = iterator.first();
		 
		 // Each pass takes the text from the previous boundary up to the next one, then slides
		 // start forward, so the pieces cover the input with no gaps or overlaps.
		 for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
		       results.add(sentence.substring(start,end));
		 }
		 return results;
	 } 
	 
	 /**
	  * Splits on runs of whitespace. Trailing whitespace adds nothing, but leading whitespace
	  * produces an empty first word: " a  b " gives ["", "a", "b"]. An empty input gives a list
	  * holding one empty string.
	  */
	 public static ArrayList<String> splitWords(String sentence){
		 String input[]=sentence.split("\\s+");
		 ArrayList<String> results= new ArrayList<String >();
		 for(String w:input){
			 results.add(w);
		 }
		 return results;
	 }
	 
	 /**
	  * Reads zipPath relative to the app's external files directory and writes its entries under
	  * targetFolder in that same directory. Returns true once every entry is processed and false
	  * on any IOException, including an entry that would land outside targetFolder. Files written
	  * before a failure stay on disk. Parent folders are created only from directory entries, so a
	  * file whose folder was neither listed earlier nor already present makes FileOutputStream
	  * throw, and the method returns false.
	  */
	 public static boolean unzipToExternal(Context context,String zipPath,String targetFolder) {
		   // Copy chunk size in bytes; each read fills at most this much of data.
		   final int BUFFER = 1024;
		
		    try (FileInputStream fis = new FileInputStream(new File(context.getExternalFilesDir(null),zipPath));
		        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
		        ZipEntry entry;
		        byte data[] = new byte[BUFFER];
		        while ((entry = zis.getNextEntry()) != null) {
		            int count;
		            String entryPath=entry.getName();
		            // The check is a substring match, so any file or folder with "__MACOSX/"
		            // anywhere in its path is skipped.
		            if(entryPath.contains("__MACOSX/")){
		            	continue;
		            }
		            if (entry.isDirectory()) {
		                File dir = new File(context.getExternalFilesDir(null),targetFolder+"/"+entryPath);
		                // The containment check runs before mkdirs, so an entry such as "../x/"
		                // fails here and no folder is ever created outside targetFolder.
		                if (!isWithinDir(new File(context.getExternalFilesDir(null),targetFolder), dir)) {
		                    throw new IOException("Entry is outside of the target dir: " + entryPath);
		                }
		                dir.mkdirs();
		                continue;
		            }
		              // write the files to the disk
		            	File outFile = new File(context.getExternalFilesDir(null),targetFolder+"/"+entryPath);
		            	// File and directory entries are both checked against targetFolder inside
		            	// the external files dir.
		            	if (!isWithinDir(new File(context.getExternalFilesDir(null),targetFolder), outFile)) {
		            		throw new IOException("Entry is outside of the target dir: " + entryPath);
		            	}
		            	// The inner try closes each output file before the next entry is read, so
		            	// only one output stream is open at a time.
		            	try (FileOutputStream fos = new FileOutputStream(outFile)) {
		               
		               // Inside a ZipInputStream, read returns -1 at the end of the current entry,
		               // not at the end of the archive, so this loop copies exactly one file.
		               while ((count = zis.read(data, 0, BUFFER)) != -1) {
		                  fos.write(data, 0, count);
		              }
		            	}
		              zis.closeEntry();
		          }
		       	return true;
		    } 
		    catch (IOException e) {
		            // Only IOException is caught here; unchecked exceptions still reach the
		            // caller.
		            e.printStackTrace();
		        return false;
		    }
		}
	
	/**
	 * Both paths are made canonical first, which resolves ".." segments and symbolic links before
	 * comparing. Requiring the separator after the base stops a sibling with a shared prefix from
	 * passing: with base /data/out, /data/out/a passes but /data/out2/a fails.
	 */
	private static boolean isWithinDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Trims, then upper-cases only the first character using the default locale: "  hello "
	 * becomes "Hello". An empty or all-blank word leaves nothing for substring(0, 1) and throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String word){
		word=word.trim();
		return word.substring(0, 1).toUpperCase()+word.substring(1);
	}
						
	/**
	 * Sizes the buffer from available(), reads once, and decodes with the platform default
	 * charset. An IOException while opening or reading yields "", so callers cannot tell a missing
	 * asset from an empty one.
	 */
	public static String readAssetText(Context context,String fileName){
		InputStream is;
		try {
			is = context.getAssets().open(fileName);
		
			int size = is.available();
			byte[] buffer = new byte[size];//create a buffer that has the same size as the InputStream  
			is.read(buffer);//read the text file as a stream, into the buffer  
	    	is.close();//close the stream 
	    	return new String(buffer);//create a new string, based on the stream buffer  
		} catch (IOException e) {
			return "";
		}

	}					
 	
      /**
       * Passes the full path of a file in the app's internal files directory and replaces any
       * helper already stored in wordsDb. Until this runs, wordsDb is null.
       */
      public static void initWordsDb(final Context context){
			String fileName = context.getFilesDir().getPath() + File.separator + "words2.db";
			wordsDb=new LessonDatabaseHelper(context,fileName,null,1);
		  
       }
    		  
	  /**
	   * Same pattern as initWordsDb, storing the helper in newsDb.
	   */
	  public static void initNewsDb(final Context context){
			String fileName = context.getFilesDir().getPath() + File.separator + "news3.db";
			newsDb=new LessonDatabaseHelper(context,fileName,null,1);
       }
       	
		  /**
		   * Same pattern as initWordsDb, storing the helper in talkDb.
		   */
		  public static void initTalkDb(final Context context){
			String fileName = context.getFilesDir().getPath() + File.separator + "englishtalk5.db";
			talkDb=new LessonDatabaseHelper(context,fileName,null,1);
		  
	       }
		  
		  /**
		   * Returns 0 when the key is absent. If the key holds a value that is not an int, getInt
		   * throws ClassCastException.
		   */
		  public static int getHideAds(Context context){
			  int mHideAds=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("hide_ads")){
					  mHideAds=prefs.getInt("hide_ads", 0);
			  }
			 return  mHideAds;
		  }
		  
		  /**
		   * commit writes to disk synchronously on the calling thread, and its success result is
		   * ignored here.
		   */
		  public static void setHideAds(Context context,int mHideAds){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("hide_ads", mHideAds);
			    editor.commit();
		}

		  /**
		   * Reads from the separate "spf" preferences file rather than "enspeaking", so this value
		   * is not visible through getStringValue.
		   */
		  public static int getAesReadingId(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("spf", Context.MODE_PRIVATE);
			  if(prefs.contains("aes_reading_id")){
					  mTemp=prefs.getInt("aes_reading_id", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setAesReadingId(Context context,int readingId){
				SharedPreferences prefs = context.getSharedPreferences("spf",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("aes_reading_id", readingId);
			    // apply updates the in-memory value at once and writes to disk in the background,
			    // unlike the commit used by the other setters.
			    editor.apply();
		}
		  
		  /**
		   * Returns 0 until setSentenceBuildingIndex has stored a value.
		   */
		  public static int getSentenceBuildingIndex(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_sentence_building_index")){
					  mTemp=prefs.getInt("enspeaking_sentence_building_index", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setSentenceBuildingIndex(Context context,int index){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("enspeaking_sentence_building_index", index);
			    editor.commit();
		}
		  /**
		   * Uses a different key from getSentenceBuildingIndex, so the two values are stored
		   * independently.
		   */
		  public static int getSentenceBuilding(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_sentence_building")){
					  mTemp=prefs.getInt("enspeaking_sentence_building", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setSentenceBuilding(Context context,int topicOrder){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("enspeaking_sentence_building", topicOrder);
			    editor.commit();
		}
		  
		  /**
		   * Returns 0 until setSpeakingQuiz2Index has stored a value.
		   */
		  public static int getSpeakingQuiz2Index(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_speaking_quiz2_index")){
					  mTemp=prefs.getInt("enspeaking_speaking_quiz2_index", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setSpeakingQuiz2Index(Context context,int index){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("enspeaking_speaking_quiz2_index", index);
			    editor.commit();
		}
		  
		  /**
		   * Returns 0 until setSpeakingQuiz3Index has stored a value.
		   */
		  public static int getSpeakingQuiz3Index(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_speaking_quiz3_index")){
					  mTemp=prefs.getInt("enspeaking_speaking_quiz3_index", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setSpeakingQuiz3Index(Context context,int index){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("enspeaking_speaking_quiz3_index", index);
			    editor.commit();
		}

		  /**
		   * Returns 0 until setScore has stored a value.
		   */
		  public static int getScore(Context context){
			  int mTemp=0;
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_score")){
					  mTemp=prefs.getInt("enspeaking_score", 0);
			  }
			 return  mTemp;
		  }
		  
		  public static void setScore(Context context,int score){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt("enspeaking_score", score);
			    editor.commit();
		}

		  /**
		   * Prefixes the key with "enspeaking_" in the same file the int helpers use: key "level"
		   * reads "enspeaking_level". A key that collides with an int entry, such as "score",
		   * reads "enspeaking_score", and getString throws ClassCastException.
		   */
		  public static String getStringValue(Context context,String key){
			  String mTemp="";
			  SharedPreferences prefs = context.getSharedPreferences("enspeaking", Context.MODE_PRIVATE);
			  if(prefs.contains("enspeaking_"+key)){
					  mTemp=prefs.getString("enspeaking_"+key, "");
			  }
			 return  mTemp;
		  }
		  
		  /**
		   * Uses the same "enspeaking_" prefix as getStringValue. Per the SharedPreferences
		   * contract, putting a null value removes the key, after which getStringValue returns "".
		   */
		  public static void setStringValue(Context context,String key,String value){
				SharedPreferences prefs = context.getSharedPreferences("enspeaking",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("enspeaking_"+key, value);
			    editor.commit();
		}

		  public static boolean adsFlag=false;
		  /**
		   * These three helpers are null until the matching init method runs, and each init call
		   * replaces the previous instance.
		   */
		  public static LessonDatabaseHelper talkDb;
		  public static LessonDatabaseHelper newsDb;
		  public static LessonDatabaseHelper wordsDb;
		  public static String wordLookupUrl="http://lookup.example/americanenglish/getenword_v2.php";
			/**
			 * Returns the text after the last '/': "a/b/c.mp3" gives "c.mp3". With no '/',
			 * lastIndexOf returns -1 and the whole string comes back. A trailing '/' gives "", and
			 * backslashes are not treated as separators.
			 */
			public static String getFileName(String fullPath){
		    	 return fullPath.substring(fullPath.lastIndexOf('/') + 1,fullPath.length());

		     }
		  
			/**
			 * Converts the screen width to dp and truncates it: 1080 px at density 2.75 is 392.7,
			 * passed on as 392. The banner size is chosen for the orientation the activity is in
			 * when this is called.
			 */
			public static AdSize getAdSize(Activity activity) {
			    // Determine the screen width (less decorations) to use for the ad width.
				Display display = activity.getWindowManager().getDefaultDisplay();
			    DisplayMetrics outMetrics = new DisplayMetrics();
			    display.getMetrics(outMetrics);

			    float widthPixels = outMetrics.widthPixels;
			    float density = outMetrics.density;

			    int adWidth = (int) (widthPixels / density);

			    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
			}

		  public static boolean isNetworkConnected(Context context) {
			  ConnectivityManager cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			  // getActiveNetworkInfo returns null when there is no active network, which this
			  // reports as not connected.
			  NetworkInfo ni= cm.getActiveNetworkInfo();
			  return (ni != null && ni.isConnected());
		  }

		  /**
		   * Both ends are inclusive: min 3, max 5 gives nextInt(3), which returns 0..2, shifted to
		   * 3..5. min == max returns min. max < min passes a negative bound, and nextInt throws
		   * IllegalArgumentException.
		   */
		  public static int randomInt(int min, int max) {
			  return new Random().nextInt(max - min + 1) + min;
		  }

		  /**
		   * If nothing has focus, getCurrentFocus returns null. The resulting exception is caught,
		   * and the keyboard is left as it is.
		   */
		  public static void hideKeyboard(Activity activity) {
			  try{
				  	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				  
			  }catch(Exception e){
			  }
		  }
		  
		  /**
		   * Returns true below API 23 (runtime permissions), for a null array and for an empty
		   * array. Otherwise it returns false at the first permission not granted.
		   */
		  public static boolean hasPermissions(Context context, String... permissions) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
			        for (String permission : permissions) {
			            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			                return false;
			            }
			        }
			    }
			    return true;
			}
		  
		  /**
		   * Picks the LocalizedText field matching the code. An unknown code or a null
		   * localizedText yields "", but a null languageCode makes the string switch throw
		   * NullPointerException. Codes are matched exactly and case-sensitively, so "ES" falls to
		   * the default.
		   */
		  public static String getTranslation(String languageCode,LocalizedText localizedText){
			    if(localizedText==null)
					return "";
				switch(languageCode){
					case "ar":
						return localizedText.ar;
					case "bn":
						return localizedText.bn;
					case "cs":
						return localizedText.cs;
					case "da":
						return localizedText.da;
					case "de":
						return localizedText.de;
					case "es":
						return localizedText.es;
					case "fi":
						return localizedText.fi;
					case "fr":
						return localizedText.fr;
					case "gr":
						return localizedText.gr;
					case "hi":
						return localizedText.hi;
					case "hu":
						return localizedText.hu;
					case "id":
						return localizedText.id;
					case "it":
						return localizedText.it;
					case "ja":
						return localizedText.ja;
					case "ko":
						return localizedText.ko;
					case "ms":
						return localizedText.ms;
					case "nb":
						return localizedText.nb;
					case "nl":
						return localizedText.nl;
					case "po":
						return localizedText.po;
					case "pt":
						return localizedText.pt;
					case "ro":
						return localizedText.ro;
					case "ru":
						return localizedText.ru;
					case "sv":
						return localizedText.sv;
					case "th":
						return localizedText.th;
					case "tr":
						return localizedText.tr;
					case "uk":
						return localizedText.uk;
					case "vi":
						return localizedText.vi;
					case "cns":
						return localizedText.cns;
					default:
						return "";
				}
		  }
		  
		  
		  /**
		   * Each data line needs at least three '|' columns: id, sentence, level. A level of "*"
		   * keeps every row; any other level is compared case-insensitively with the third column,
		   * so "a1" keeps "12|Hello|A1" as Lesson(12, "Hello", "A1", "", ""). Any exception, such
		   * as a missing asset, a non-numeric id or too few columns, discards everything read so
		   * far and returns null.
		   */
		  public static ArrayList<Lesson> loadSentencesByLevel(Context context,String filePath,String _level){
				 try{
					 
					 ArrayList<Lesson> histories=new ArrayList<Lesson >( );
					 InputStream is = context.getAssets().open(filePath);
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					 String line;
					 while((line = reader.readLine()) != null) {
						
						 // Comment lines are recognised after trimming, so indented "//" lines are
						 // skipped too; blank lines are dropped by the length check below.
						 if(line.trim().startsWith("//"))
								 continue;
						 if(line.trim().length()>0){
							 
						 
							 //	<id>|<sentence>|<level>
					String[] temp=line.split("\\|");
					int sentenceId=Integer.parseInt(temp[0].trim());
					
					if(_level.equalsIgnoreCase("*")){
					 histories.add(new Lesson(sentenceId,temp[1].trim(),temp[2].trim(),"",""));
					}
					else
					if(temp[2].trim().equalsIgnoreCase(_level)){
						 histories.add(new Lesson(sentenceId,temp[1].trim(),temp[2].trim(),"",""));
					}
					
					}

					}//while
	        reader.close();
			is.close();
			return histories;
					 
			
				}//main try
				 
			 catch (Exception e) {
					return null;
			}
	    }
		  
		  /**
		   * Rows need five columns, because index 4 is read. split drops trailing empty strings,
		   * so a row with an empty issue such as "1|s|L|p||" splits into four parts. Indexing it
		   * throws, and the whole call returns null.
		   */
		  public static ArrayList<Lesson> loadSentencesWithFlags(Context context,String filePath,String level,ArrayList<Integer> readIds){
				 try{
					 
					 ArrayList<Lesson> histories=new ArrayList<Lesson >( );
					 InputStream is = context.getAssets().open(filePath);
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					 String line;
					 while((line = reader.readLine()) != null) {
						
						 if(line.trim().startsWith("//"))
								 continue;
						 if(line.trim().length()>0){
							 
						 
							 //	<id>|<sentence>|<level>|<place>|<issue>|
					String[] temp=line.split("\\|");
					int id=Integer.parseInt(temp[0].trim());
					
					Lesson lesson= new Lesson(id,temp[1].trim(),temp[2].trim(),"","");
					lesson.issue=temp[4].trim();
					lesson.place=temp[3].trim();
					// With a null list, read keeps whatever the Lesson constructor set.
					if(readIds!=null)
						lesson.read=readIds.contains(id);
					// The level test is a substring match on the third column: "B" keeps both "B1"
					// and "B2". An empty level keeps every row, because contains("") is true for
					// any string. A null level throws, and the method returns null.
					if(level==""||temp[2].trim().contains(level))
					 histories.add(lesson);
					
					}

					}//while
	        reader.close();
			is.close();
			return histories;
					 
			
				}//main try
				 
			 catch (Exception e) {
					return null;
			}
	    }
		  
		  /**
		   * Single-column lines become phrases with an empty audio id and no translations;
		   * getTranslation turns that null into "". Lines with two or more columns must have all
		   * 30 columns, or indexing throws and the method returns null.
		   */
		  public static ArrayList<SpeakingPhrase> loadTranslatedSentences(Context context,String filePath){
				 try{
					 ArrayList<SpeakingPhrase> histories=new ArrayList<SpeakingPhrase >( );
					
					 InputStream is = context.getAssets().open(filePath);
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					 String line;
					 while((line = reader.readLine()) != null) {
						
						 if(line.trim().startsWith("//"))
								 continue;
						 if(line.trim().length()>0){
							 
						 
							 // <audioId>|<text>|<lang>=<text>|...
					String[] temp=line.split("\\|");
					if(temp.length>1){
							String audioId=temp[0].trim();
					
							String text=temp[1].trim();
							LocalizedText localizedText= new LocalizedText();
							// Columns are assigned by position, and the language prefix before "="
							// is ignored. Only the text between the first and second "=" is kept:
							// "es=a=b" stores "a". An empty text such as "es=" splits to one
							// element and throws. In this layout tr comes before ar, the reverse
							// of the topic files.
							localizedText.es=temp[2].trim().split("=")[1];
							localizedText.fr=temp[3].trim().split("=")[1];
							localizedText.pt=temp[4].trim().split("=")[1];
							localizedText.de=temp[5].trim().split("=")[1];
							localizedText.tr=temp[6].trim().split("=")[1];
							localizedText.ar=temp[7].trim().split("=")[1];
							localizedText.vi=temp[8].trim().split("=")[1];
							localizedText.hi=temp[9].trim().split("=")[1];
							localizedText.it=temp[10].trim().split("=")[1];
							localizedText.nl=temp[11].trim().split("=")[1];
							localizedText.id=temp[12].trim().split("=")[1];
							localizedText.ja=temp[13].trim().split("=")[1];
							localizedText.ru=temp[14].trim().split("=")[1];
							localizedText.ko=temp[15].trim().split("=")[1];
							localizedText.sv=temp[16].trim().split("=")[1];
							localizedText.fi=temp[17].trim().split("=")[1];
							localizedText.ro=temp[18].trim().split("=")[1];
							localizedText.th=temp[19].trim().split("=")[1];
							localizedText.bn=temp[20].trim().split("=")[1];
							localizedText.ms=temp[21].trim().split("=")[1];
							localizedText.nb=temp[22].trim().split("=")[1];
							localizedText.cs=temp[23].trim().split("=")[1];
							localizedText.gr=temp[24].trim().split("=")[1];
							localizedText.da=temp[25].trim().split("=")[1];
							localizedText.uk=temp[26].trim().split("=")[1];
							localizedText.hu=temp[27].trim().split("=")[1];
							localizedText.po=temp[28].trim().split("=")[1];
							localizedText.cns=temp[29].trim().split("=")[1];
                    histories.add(new SpeakingPhrase(audioId,text,localizedText));
					}
					else{
						// a line without separators is a plain phrase with no translations
						histories.add(new SpeakingPhrase("",line.trim(),null));
					}

					}

					}//while
	        reader.close();
			is.close();
			return histories;
					 
			
				}//main try
				 
			 catch (Exception e) {
					return null;
			}
	    }
		  
		  /**
		   * Rows need 31 columns: title, topic and colour, then 28 translations read by position,
		   * each taking the text after the first "=". Only rows whose topic column exactly equals
		   * an entry in topics are kept.
		   */
		  public static ArrayList<SpeakingTopicRecord> loadTopicsFiltered(Context context,String filePath,ArrayList<String> topics){
				 try{
					 ArrayList<SpeakingTopicRecord> histories=new ArrayList<SpeakingTopicRecord >( );
					
					 InputStream is = context.getAssets().open(filePath);
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					 String line;
					 while((line = reader.readLine()) != null) {
						
						 if(line.trim().startsWith("//"))
								 continue;
						 if(line.trim().length()>0){
							 
						 
							 // <title>|<topic>|<color>|<lang>=<text>|...
					String[] temp=line.split("\\|");
					
					String title=temp[0].trim();
					String topic=temp[1].trim();
					String color=temp[2].trim();
					LocalizedText localizedText= new LocalizedText();
					localizedText.es=temp[3].trim().split("=")[1];
					localizedText.fr=temp[4].trim().split("=")[1];
					localizedText.pt=temp[5].trim().split("=")[1];
					localizedText.de=temp[6].trim().split("=")[1];
					// In the topic layout ar precedes tr, unlike loadTranslatedSentences, so the
					// two file formats cannot share a parsing routine without reordering.
					localizedText.ar=temp[7].trim().split("=")[1];
					localizedText.tr=temp[8].trim().split("=")[1];
					localizedText.vi=temp[9].trim().split("=")[1];
					localizedText.hi=temp[10].trim().split("=")[1];
					localizedText.it=temp[11].trim().split("=")[1];
					localizedText.nl=temp[12].trim().split("=")[1];
					localizedText.id=temp[13].trim().split("=")[1];
					localizedText.ja=temp[14].trim().split("=")[1];
					localizedText.ru=temp[15].trim().split("=")[1];
					localizedText.ko=temp[16].trim().split("=")[1];
					localizedText.sv=temp[17].trim().split("=")[1];
					localizedText.fi=temp[18].trim().split("=")[1];
					localizedText.ro=temp[19].trim().split("=")[1];
					localizedText.th=temp[20].trim().split("=")[1];
					localizedText.bn=temp[21].trim().split("=")[1];
					localizedText.ms=temp[22].trim().split("=")[1];
					localizedText.nb=temp[23].trim().split("=")[1];
					localizedText.cs=temp[24].trim().split("=")[1];
					localizedText.gr=temp[25].trim().split("=")[1];
					localizedText.da=temp[26].trim().split("=")[1];
					localizedText.uk=temp[27].trim().split("=")[1];
					localizedText.hu=temp[28].trim().split("=")[1];
					localizedText.po=temp[29].trim().split("=")[1];
					localizedText.cns=temp[30].trim().split("=")[1];
					// Exact, case-sensitive match on the topic column. A null topics
					// list throws and the method returns null.
					if(topics.contains(topic))
					 histories.add(new SpeakingTopicRecord(title,topic,color,localizedText));
						
						
					}

					}//while
	        reader.close();
			is.close();
			return histories;
					 
			
				}//main try
				 
			 catch (Exception e) {
					return null;
			}
	    }
		  
		  /**
		   * Same column layout as loadTopicsFiltered, but keeps every entry.
		   */
		  public static ArrayList<SpeakingTopicRecord> loadTopicEntries(Context context,String filePath){
				 // Unlike loadTopicsFiltered, no topics list is needed, but one malformed row
				 // still makes the whole call return null rather than skipping that row.
				 try{
					 ArrayList<SpeakingTopicRecord> histories=new ArrayList<SpeakingTopicRecord >( );
					
					 InputStream is = context.getAssets().open(filePath);
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					 String line;
					 while((line = reader.readLine()) != null) {
						
						 if(line.trim().startsWith("//"))
								 continue;
						 if(line.trim().length()>0){
							 
						 
							 // <title>|<topic>|<color>|<lang>=<text>|...
					String[] temp=line.split("\\|");
					
					String title=temp[0].trim();
					String topic=temp[1].trim();
					String color=temp[2].trim();
					LocalizedText localizedText= new LocalizedText();
					localizedText.es=temp[3].trim().split("=")[1];
					localizedText.fr=temp[4].trim().split("=")[1];
					localizedText.pt=temp[5].trim().split("=")[1];
					localizedText.de=temp[6].trim().split("=")[1];
					localizedText.ar=temp[7].trim().split("=")[1];
					localizedText.tr=temp[8].trim().split("=")[1];
					localizedText.vi=temp[9].trim().split("=")[1];
					localizedText.hi=temp[10].trim().split("=")[1];
					localizedText.it=temp[11].trim().split("=")[1];
					localizedText.nl=temp[12].trim().split("=")[1];
					localizedText.id=temp[13].trim().split("=")[1];
					localizedText.ja=temp[14].trim().split("=")[1];
					localizedText.ru=temp[15].trim().split("=")[1];
					localizedText.ko=temp[16].trim().split("=")[1];
					localizedText.sv=temp[17].trim().split("=")[1];
					localizedText.fi=temp[18].trim().split("=")[1];
					localizedText.ro=temp[19].trim().split("=")[1];
					localizedText.th=temp[20].trim().split("=")[1];
					localizedText.bn=temp[21].trim().split("=")[1];
					localizedText.ms=temp[22].trim().split("=")[1];
					localizedText.nb=temp[23].trim().split("=")[1];
					localizedText.cs=temp[24].trim().split("=")[1];
					localizedText.gr=temp[25].trim().split("=")[1];
					localizedText.da=temp[26].trim().split("=")[1];
					localizedText.uk=temp[27].trim().split("=")[1];
					localizedText.hu=temp[28].trim().split("=")[1];
					localizedText.po=temp[29].trim().split("=")[1];
					localizedText.cns=temp[30].trim().split("=")[1];
					histories.add(new SpeakingTopicRecord(title,topic,color,localizedText));
						
						
					}

					}//while
	        reader.close();
			is.close();
			return histories;
					 
			
				}//main try
				 
			 catch (Exception e) {
					return null;
			}
	    }
		  
}
