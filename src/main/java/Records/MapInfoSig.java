/*
 * Reads and writes an encrypted sig.txt inside a map folder below SdMapsDir and checks it against
 * the current settings. The file holds a customer id, the Imei and a folder entry count, separated
 * by "@". ReadSigFile sets the flags by comparing these with globalRef and with the number of
 * entries actually in the folder. SaveSigFile writes the current fields back, optionally
 * refreshing them first. No method here resets a flag to false, so a fresh instance is needed for
 * each check.
 */
package Records;

import Helpers.Constants;

import android.text.TextUtils;

import com.Brimebex.GPSTracks;

import java.io.File;

public class MapInfoSig {
	
		public boolean sigVorhanden = false;
		public String KuId = "";
		public boolean KuIdKorrekt = false;
		public String Imei = "";
		public boolean ImeiKorrekt = false;
		public int AnzahlDirsInSig = 0;
		public int AnzahlDirsPhysisch = 0;
		public boolean AnzahlDirsKorrekt = false;
		
		public void ReadSigFile(String pfad) {
			
			GlobalRef globalRef = GPSTracks.getInstance().globalRef;
			
			// pfad is appended right after a slash, and "sig.txt" is appended directly to pfad, so
			// pfad must end with a path separator.
			String fullMstPath = globalRef.SdMapsDir.toString() + "/" + pfad;
			
			File dirFullMst = new File(fullMstPath);
			String[] dirs = dirFullMst.list();
			if(dirs != null){
				AnzahlDirsPhysisch = dirs.length;
			}
			String sigPath =  globalRef.SdMapsDir.toString() + "/" + pfad + "sig.txt";
			String content = Constants.Entschluesseln(Constants.readTextFile(sigPath),1);
			// Content of 20 characters or fewer, or without "@", leaves sigVorhanden and all flags
			// false.
			if(content.length() > 20 && content.contains("@")){
				String [] inhalt = TextUtils.split(content, "@");
				if(inhalt.length > 2){
					sigVorhanden = true;
					KuId = inhalt[0];
					Imei = inhalt[1];
					AnzahlDirsInSig = Constants.tryParseInt(inhalt[2]);
					if(KuId.equals(globalRef.KuId))
						KuIdKorrekt = true;
					if(Imei.equals(globalRef.Imei))
						ImeiKorrekt = true;
					// Accepts a count that differs by one in either direction. For example, 10 in
					// the sig accepts 9, 10 or 11 entries on disk.
					if(AnzahlDirsPhysisch == AnzahlDirsInSig || AnzahlDirsPhysisch == AnzahlDirsInSig + 1 || AnzahlDirsPhysisch == AnzahlDirsInSig - 1) {
						AnzahlDirsKorrekt = true;					
					}
				}
		}
		}


		public void SaveSigFile(String pfad, boolean setValuesAutomatic) {
			
			GlobalRef globalRef = GPSTracks.getInstance().globalRef;
			
			// With setValuesAutomatic false, the fields are written exactly as they currently
			// stand.
			if(setValuesAutomatic){
				KuId = globalRef.KuId;
				KuIdKorrekt = true;
				Imei = globalRef.Imei;
				ImeiKorrekt = true;
				String fullMstPath = globalRef.SdMapsDir.toString() + "/" + pfad;
				File dirFullMst = new File(fullMstPath);
				String[] dirs = dirFullMst.list();
				if(dirs != null){
					AnzahlDirsPhysisch = dirs.length;
					AnzahlDirsKorrekt = true;
				}
			}
				
			String sigPath =  globalRef.SdMapsDir.toString() + "/" + pfad + "sig.txt";
			// The run of trailing separators keeps the written content longer than the 20
			// characters ReadSigFile requires, even when the ids are empty.
			String content = KuId + "@" + Imei + "@" + String.valueOf(AnzahlDirsPhysisch) + "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";
			Constants.writeTextFile(sigPath,Constants.Verschluesseln(content,1));
		}
}
