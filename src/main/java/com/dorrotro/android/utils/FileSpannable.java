/*
 * Turns file references at the start of chat text into clickable spans. It handles "file:" links
 * to local paths and "f:<id>" references, whose name and path come from the shared-file table. A
 * file found on disk gets a type icon or a 200x200 preview, plus a link that opens a system
 * chooser. An "f:" file that is not on disk gets a placeholder icon; clicking it reads the table
 * again and, if the file is still absent, fetches metadata, saves the file and records it. The
 * static folder and path fields are set by doFileSpannable and read later by click handlers, so
 * that method must run before any click.
 */
package com.dorrotro.android.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.telkom.tchat.R;
import com.dorrotro.android.data.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FileSpannable {
	/**
	 * Maps a lower-case extension to its icon drawable. The map is refilled on every call, but put
	 * replaces existing keys, so it always holds three entries.
	 */
	private static HashMap<String, Integer> hmIconFile = new HashMap<String, Integer>();
	private static File storageDir;
	private static Thread thread;
	/**
	 * The save folder, ending in a slash so a file name can be appended directly, as in
	 * "<storage>/ChatQu/a.pdf".
	 */
	private static String path;
	/**
	 * Matched with equals, so the case must match: "JPG" gets no preview.
	 */
	private static String[] imageExt = { "jpg", "png", "gif", "bmp", "jpeg","jpe" };

	
	private static void addPatternIconFiles() {
		hmIconFile.put("pdf", R.drawable.icon_pdf);
		hmIconFile.put("txt", R.drawable.icon_txt);
		hmIconFile.put("zip", R.drawable.icon_zip);
	}

	/*
	 * Replaces "file://..." links and "f:<id>" file references with clickable
	 * icons or image previews; unknown "f:" files are downloaded on click.
	 */
	public static boolean doFileSpannable(final Context context, Spannable spannable,Boolean incoming) {
		addPatternIconFiles();
		boolean hasChanges = false;
		storageDir = Environment.getExternalStorageDirectory();
		path = storageDir.getAbsoluteFile() + "/ChatQu/";
		Pattern linkPattern = Pattern.compile("((file:)+[^\\s]+(\\.[a-zA-Z0-9]{1,}))");
	    Matcher linkMatcher = linkPattern.matcher(spannable);
		while (linkMatcher.find()) {
			String replacedProtocol = linkMatcher.group().replace("file://", ""); // text+ext
			String[] parseFileName = replacedProtocol.split("\\.");
			String fileExt = parseFileName[parseFileName.length - 1];

			File filex = new File(replacedProtocol);
			if (filex.exists()) {
				// At most one key equals the extension, so at most one icon is applied.
				Iterator<Map.Entry<String, Integer>> iter = hmIconFile.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Integer> mEntry = iter.next();
					if (fileExt.equals(mEntry.getKey())) {
						// onClick is overridden, so the span opens the chooser instead of
						// following its URL.
						URLSpan urlspan = new URLSpan(replacedProtocol) {
						    @Override
						    public void onClick(View widget) {
						    	showChooser(context,new File(replacedProtocol));
						    }
						};
						spannable.setSpan(urlspan, linkMatcher.start(), linkMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						int icon = mEntry.getValue();
						// Covers the same range as the link, so the icon is drawn in place of the
						// text and clicks still reach the URLSpan.
						spannable.setSpan(new ImageSpan(context,icon),linkMatcher.start(), linkMatcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						hasChanges =true;
					}
				}
				// No extension appears both here and in the icon map, so only one of the two
				// branches can apply to a file.
				for (int xf = 0; xf < imageExt.length; xf++) {
					if (fileExt.equals(imageExt[xf])) {
						URLSpan urlspan = new URLSpan(replacedProtocol) {
							@Override
						    public void onClick(View widget) {
						    	showChooser(context,new File(replacedProtocol));
						    }
						};
						spannable.setSpan(urlspan, linkMatcher.start(), linkMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Bitmap bm = BitmapFactory.decodeFile(filex.getAbsolutePath());
						// Forced to 200x200, so the aspect ratio is not kept. A file that can't be
						// decoded keeps only the link.
						if (bm != null) {
							Bitmap bm2 = Bitmap.createScaledBitmap(bm, 200, 200, true);
							spannable.setSpan(new ImageSpan(bm2), linkMatcher.start(), linkMatcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						// Set even when decoding fails, because the link span was already added.
						hasChanges = true;
					}
				}
			}
		}
		// Without MULTILINE, "^" anchors to the start of the whole text, so this loop finds at
		// most one reference. For "f:abc_12 hi" the match is "f:abc_12", and the id is "abc_12".
		Pattern pattern = Pattern.compile("^(f:)([a-zA-Z0-9_]{1,})"); // pattern
																		// fid
		Matcher matcher = pattern.matcher(spannable);
		while (matcher.find()) {
			final String fileid = matcher.group().replace("f:", ""); // fid number
			String filename = "";
			String pathfile = "";
			
			SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
			Cursor dbc = DatabaseManager.getInstance().getTbFileShareWhere(db,fileid);
			
			// With no row, both strings stay empty. new File("").exists() is false, so the
			// placeholder branch runs.
			if(dbc.getColumnCount()>0 && dbc.getCount() >0){
				dbc.moveToFirst();
				filename = dbc.getString(2); 
				pathfile = dbc.getString(4);
			}
			dbc.close();
			// pathfile is assigned more than once, so the anonymous click handlers need this
			// single-assignment copy to capture it.
			final String pathfile2 = pathfile;
			String[] parseFileName = filename.split("\\.");
			String fileExt = "";
			// split drops trailing empty strings, so a name such as "." yields an empty array, and
			// the extension stays "".
			if(parseFileName.length > 0) {
				fileExt = parseFileName[parseFileName.length-1];
			}
			
			File filex = new File(pathfile); // cek file exist or not
			if (filex.exists()) {
				Iterator<Map.Entry<String, Integer>> iter = hmIconFile.entrySet().iterator(); // Icon file replace handler
				while (iter.hasNext()) {
					Map.Entry<String, Integer> mEntry = iter.next();			
					if (fileExt.equals(mEntry.getKey())) {
						// The URL is empty because onClick is overridden and never reads it.
						URLSpan urlspan = new URLSpan("") {
						    @Override
						    public void onClick(View widget) {
						    	showChooser(context,new File(pathfile2));
						    }
						};
						spannable.setSpan(urlspan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						int icon = mEntry.getValue();
						spannable.setSpan(new ImageSpan(context,icon),matcher.start(), matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						hasChanges = true;
					}
				}
				for (int xf = 0; xf < imageExt.length; xf++) { // ext handler
					if (fileExt.equals(imageExt[xf])) {
						URLSpan urlspan = new URLSpan("") {
						    @Override
						    public void onClick(View widget) {
						    	showChooser(context,new File(pathfile2));
						    }
						};
						spannable.setSpan(urlspan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Bitmap bm = BitmapFactory.decodeFile(pathfile2);
						if (bm != null) {
							Bitmap bm2 = Bitmap.createScaledBitmap(bm, 200, 200, true);
							spannable.setSpan(new ImageSpan(bm2), matcher.start(), matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						hasChanges = true;
					}
				}
			}
			else{
				// A placeholder icon stands in for a file that has not been downloaded yet.
				spannable.setSpan(new ImageSpan(context, R.drawable.icon_smile), matcher.start(), matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ClickableSpan() {	        
					@Override
					public void onClick(View v) {
						// The table is read again at click time because an earlier click may have
						// already downloaded and recorded the file.
						String pathfiletoshow = "";
						SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
						Cursor dbc = DatabaseManager.getInstance().getTbFileShareWhere(db,fileid);
						
						if(dbc.getColumnCount()>0 && dbc.getCount() >0){
							dbc.moveToFirst();
							pathfiletoshow = dbc.getString(4);
						}
						dbc.close();
						
						File filex = new File(pathfiletoshow); // cek file exist or not
						if(filex.exists()) {
							showChooser(context,new File(pathfiletoshow));
						}
						else {
							Toast.makeText(context,
									"Downloading file, please wait...",
									Toast.LENGTH_SHORT).show();
							try {
								JSONParserHttpAsyn jsonParser = new JSONParserHttpAsyn();
								JSONObject jsond = jsonParser.fdownload(fileid);
								
								System.out.println("Data : "+jsond);
								
								// getString throws on a missing key. The catch below turns that
								// into a toast, as it does for any other failure in the download.
								String status = jsond.getString("resp_code");
	                            String msg = jsond.getString("resp_msg").toLowerCase();
	                            
	                            // The download counts as a success only if the code is "0" and the
	                            // message equals "success", ignoring case.
	                            if ((status.equals("0")) && (msg.equals("success"))) { // success
	                            	JSONObject data = jsond.getJSONObject("data"); // object data  
	            					 
	            					 // length() counts keys, so an empty data object takes the
	            					 // "not complete" branch.
	            					 if(data.length()>0){               						 
	            						 	// The && short-circuits, so savetofile runs only when
	            						 	// the server name resolves inside the save folder. A
	            						 	// name like "../x.pdf" saves nothing and shows the
	            						 	// not-found toast.
	            						 	Boolean filesaving = isInsideFolder(path, data.getString("namafile"))
	            						 			&& jsonParser.savetofile(data.getString("urlfile"),data.getString("namafile"));
	            						 	
	            						 	if(filesaving){ //Check file is detect 
	            						 		
	            						 		HashMap<String,String> datafs = new HashMap<String,String>(); 
	                							datafs.put("id", data.getString("id"));
	                							datafs.put("namefile_ori", data.getString("namafile_ori"));
	                							datafs.put("namefile", data.getString("namafile"));
	                							datafs.put("typefile",data.getString("typefile"));
	                							// The value stored here is the same path that later
	                							// clicks read back and open.
	                							datafs.put("pathfile", path+data.getString("namafile"));
	                							datafs.put("urlfile", data.getString("urlfile"));
	                							
	                							System.out.println("FDownload : "+data.getString("id")+"|"+data.getString("namafile_ori")+"|"+data.getString("namafile")+"|"+data.getString("typefile")+"|"+path+data.getString("namafile")+"|"+data.getString("urlfile")+"|");
	                							
	                							DatabaseManager.getInstance().insertTbFileShare(db,datafs);
	                							
	            						 		pathfiletoshow = path+data.getString("namafile");
							            		Toast.makeText(context,"File downloaded !", Toast.LENGTH_SHORT).show();
							            		showChooser(context,new File(pathfiletoshow));
	            						 	}
	            						 	else{
	            						 		Toast.makeText(context,"File not found or removed  !", Toast.LENGTH_SHORT).show();
	            						 	}
	            					 }else{
	            						 Toast.makeText(context,"Fail while saving file, object data not complete !", Toast.LENGTH_SHORT).show();
	            					 }
	                            }else{
	                            	Toast.makeText(context, "Failed download because of file not found !!",Toast.LENGTH_SHORT).show();
	                            }
							}
							catch(Exception e){
								Toast.makeText(context,"Failed : "+e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}		    
		    	},matcher.start(), matcher.end(), 0);
			}
			
		}
		return hasChanges;
	}	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. With base
	 * "/sdcard/ChatQu/", "a.pdf" passes. A sibling folder "/sdcard/ChatQu2/a" fails because of the
	 * appended separator. An empty name also fails, since it resolves to the folder itself. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			File baseDir = new File(base).getCanonicalFile();
			File target = new File(baseDir, name).getCanonicalFile();
			return target.getPath().startsWith(baseDir.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The MIME type comes from FileUtils. A missing file, or a failure to start the chooser, shows
	 * a long toast instead.
	 */
	private static void showChooser(Context context,File file) {
		File filenya = new File(file.getAbsolutePath());
		String mimetypenya = FileUtils.getMimeType(context,filenya);

		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		target.setDataAndType(Uri.fromFile(filenya), mimetypenya);

		Intent intent = Intent.createChooser(target, "Open file with");
		// The chooser is started from the application context, not an Activity, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		if (filenya.exists()) {
			try {
				context.getApplicationContext().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(
						context.getApplicationContext(),
						filenya.getName() + "|" + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(context.getApplicationContext(),
					filenya.getName() + " not exist ! ",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Height comes before width in the parameters. A 400x200 bitmap asked for 100 by 100 gets the
	 * factors 0.25 and 0.5 and becomes 100x100, so the aspect ratio is not kept. Any exception,
	 * including a null bitmap, returns bm unchanged.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		System.out.println("getResizedBitmap");
		
		Bitmap resizedBitmap = null;
        try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inTempStorage = new byte[32 * 1024];
                int width = bm.getWidth();
                int height = bm.getHeight();
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scaleWidth, scaleHeight);

                
                resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
                System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            resizedBitmap = bm;
            }
        return resizedBitmap;
	}
	
	/**
	 * The first decode reads only the bounds. The scale then doubles while both halved sides stay
	 * at least 70. For 1000x600 that gives 2, 4, then 8, and stops because 1000/8/2 is 62; the
	 * image decodes at about 125x75. A missing file returns null.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		try {  
		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;

		    BitmapFactory.decodeStream(new FileInputStream(f), null, o);
		    
		    
		    //The new size we want to scale to
		    final int REQUIRED_SIZE = 70;

		    //Find the correct scale value. It should be the power of 2.
		    int scale = 1;
		    while(o.outWidth/scale/2>=REQUIRED_SIZE && o.outHeight/scale/2>=REQUIRED_SIZE){
		        scale*=2;
		    }

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize=scale;
		    b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
			e.getMessage();
		}
		return b;
	}

}
