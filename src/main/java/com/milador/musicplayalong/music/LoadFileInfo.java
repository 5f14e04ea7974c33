package com.milador.musicplayalong.music;

import android.util.Log;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds file names read from a product's JSON. The constructor fills fixed paths, and only
 * setMusicFileInfo replaces them with values from the JSON.
 */
public class LoadFileInfo {
	JSONObject jsonObject;
	String Pitch, Second,PID;
	String[] Sheet;
	String[][] Music;
	String[] ScoreMapping;

	/**
	 * The JSON is only stored here, not parsed, so Pitch, PID and ScoreMapping stay null until
	 * setMusicFileInfo runs.
	 */
	public LoadFileInfo(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		setMusicTest();
		setSheetTest();
		Second="/sdcard/test/data/Sheet.pdf.cdata";
	}

	private void setSheetTest(){
		Sheet = new String[8];
		Sheet[0] = "/sdcard/test/pic/page_0.png";
		Sheet[1] = "/sdcard/test/pic/page_1.png";
		Sheet[2] = "/sdcard/test/pic/page_2.png";
		Sheet[3] = "/sdcard/test/pic/page_3.png";
		Sheet[4] = "/sdcard/test/pic/page_4.png";
		Sheet[5] = "/sdcard/test/pic/page_5.png";
		Sheet[6] = "/sdcard/test/pic/page_6.png";
		Sheet[7] = "/sdcard/test/pic/page_7.png";
	}
	void setMusicTest(){
		// Three rows of seven columns, the same layout setMusic builds. Only column 0 is filled;
		// the other columns stay null.
		Music = (String[][]) Array.newInstance(String.class, new int[] {3, 7});
		Music[0][0] = "/sdcard/test/mp3/y_1_80_0_2_1_pno0000.mp3";
		
		Music[1][0] = "/sdcard/test/mp3/y_2_80_0_2_0_bnd0001.mp3";
		
		Music[2][0] = "/sdcard/test/mp3/y_9_0_0_1_0_clk0001.mp3";
	}
	
	/**
	 * Keys are read in this order. A missing key stops the rest, so the fields set before it
	 * already hold new values and the later ones keep their old values. The exception is only
	 * logged.
	 */
	void setMusicFileInfo(){
		try {
			setSheet(jsonObject.getJSONArray("Sheet"));
			setMusic(jsonObject.getJSONArray("Music"));
			setSecond(jsonObject.getString("Second"));
			setScoreMapping(jsonObject.getJSONArray("ScoreMapping"));
			Pitch = jsonObject.getString("Pitch");
			PID = jsonObject.getString("ProductID");
		} catch (JSONException e) {
			Log.e("Set Music File Info", e.toString());

		}
	}
	/** Give a JSONArray then parse the file name of it.
	 *  Build a new Sheet array
	 * @param arr
	 * @throws JSONException
	 */
	void setSheet(JSONArray arr) throws JSONException{
		JSONObject tmpJSON;
		// Sheet has as many entries as the array, so an empty array gives an empty Sheet.
		Sheet = new String[arr.length()];
		for(int i = 0 ; i < arr.length() ; i++){
			tmpJSON = arr.getJSONObject(i);
			Sheet[i] = getName(tmpJSON.getString("Image"));
			Log.d("Sheet",Sheet[i]);
		}
	}
	/** Give a JSONArray then parse into strings
	 * Build a new Music array
	 * @param arr
	 * @throws JSONException
	 */
	void setMusic(JSONArray arr) throws JSONException{
		JSONObject tmpJSON;
		// Columns are 0 mp3File, 1 Volume, 2 Panport, 3 InsID, 4 Channel, 5 Sort, 6 Image. Every
		// value goes through getName, so a value without '/' comes back unchanged.
		Music = new String[arr.length()][7];
		for(int i = 0 ; i < arr.length() ; i++){
			tmpJSON = arr.getJSONObject(i);
			Music[i][0] = getName(tmpJSON.getString("mp3File"));
			Music[i][1] = getName(tmpJSON.getString("Volume"));
			Music[i][2] = getName(tmpJSON.getString("Panport"));
			Music[i][3] = getName(tmpJSON.getString("InsID"));
			Music[i][4] = getName(tmpJSON.getString("Channel"));
			Music[i][5] = getName(tmpJSON.getString("Sort"));
			Music[i][6] = getName(tmpJSON.getString("Image"));
			Log.d("Music",Music[i][0]+"\n"+Music[i][1]+"\n"+Music[i][2]+"\n"
					+Music[i][3]+"\n"+Music[i][4]+"\n"+Music[i][5]+"\n");

		}	
	}
	/** Give a path then keep its file name as the Second
	 * @param path
	 * @throws JSONException
	 */
	void setSecond(String path) throws JSONException{
			Second = getName(path);
			Log.d("cdata",Second);
	}
	
	void setScoreMapping(JSONArray arr) throws JSONException{
		JSONObject obj;
		int ilen = arr.length();
		ScoreMapping = new String[ilen];
		for(int i = 0; i < ilen; i++){
			obj = arr.getJSONObject(i);
			ScoreMapping[i] = getName(obj.getString("Image"));
		}
		
	}
	/**Split the input with '/' and return the last one
	 * 
	 * @param s
	 * @return the last one after split
	 */
	public static String getName(String s){
		String[] out = s.split("/");
		return out[out.length - 1];
	}
	
	/** Return the string of the Second
	 * @return
	 */
	public String getSecond(){
		return Second;
	}
	/** Return the string of the Pitch
	 * @return
	 */
	public String getPitch(){
		return Pitch;
	}
	public String[][] getMusic(){
		return Music;
	}
	public String[] getSheet(){
		return Sheet;
	}
	public String getPID(){
		return PID;
	}
	public String[] getScoreMapping(){
		return ScoreMapping;
	}

}
