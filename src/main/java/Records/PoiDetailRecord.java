/*
 * A serializable POI detail that can be deep-copied and restored from the app's files directory.
 * initWithContentOf copies every field into a new record and gives it its own copy of the
 * thumbnail bitmap. loadPoiFromHandy deserializes "Poi_<id>". Because thumbNail is transient and
 * is never stored, it then attaches a thumbnail decoded from a saved PNG, or a default one. Load
 * errors are swallowed.
 */
package Records;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Brimebex.GPSTracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class PoiDetailRecord implements Serializable{

	/**
	 * A fixed serial id lets saved files keep loading after compatible field changes. An
	 * incompatible change makes readObject throw InvalidClassException, which the loader turns
	 * into a null result.
	 */
	private static final long serialVersionUID = 1L ;

	public String PoiId = "";
	public String Titel = "";
	public String Beschrieb = "";
	/**
	 * Transient, so it is dropped on serialization and must be set again after every load.
	 */
	public transient Bitmap thumbNail = null;
	public Boolean fotosVorhanden = false;
	public String fotoPfade = "";
	public String fotoLegenden = "";
	public String Kat = "";
	public int KatNr = 0;
	public String Oberkat = "";
	public int OberkatNr = 0;
	public String audioPfad = "";
	public long audioAlterSeit2001 = 0;
	public int autoplayRange = 0;
	public Boolean autoplayPoi = false;
	public String videoPfad = "";
	public Boolean privatePoi = false;
	public double PosiX = 0;
	public double PosiY = 0;
	public String jumpLink = "";
	public Boolean inKarteEingezeichnet = false;
	
	
	public PoiDetailRecord initWithContentOf(){
		PoiDetailRecord newRecord = new PoiDetailRecord();
		newRecord.PoiId = PoiId;
		newRecord.Titel = Titel;
		newRecord.Beschrieb = Beschrieb;
		if(thumbNail != null)
			newRecord.thumbNail = thumbNail.copy(thumbNail.getConfig(), false);
		newRecord.fotosVorhanden = fotosVorhanden;
		newRecord.fotoPfade = fotoPfade;
		newRecord.fotoLegenden = fotoLegenden;
		newRecord.Kat = Kat;
		newRecord.KatNr = KatNr;
		newRecord.Oberkat = Oberkat;
		newRecord.OberkatNr = OberkatNr;
		newRecord.audioPfad = audioPfad;
		newRecord.audioAlterSeit2001 = audioAlterSeit2001;
		newRecord.autoplayRange = autoplayRange;
		newRecord.autoplayPoi = autoplayPoi;
		newRecord.videoPfad = videoPfad;
		newRecord.privatePoi = privatePoi;
		newRecord.PosiX = PosiX;
		newRecord.PosiY = PosiY;
		newRecord.jumpLink = jumpLink;
		newRecord.inKarteEingezeichnet = inKarteEingezeichnet;
		
		return newRecord;
	}

	
public static PoiDetailRecord loadPoiFromHandy(String id) {
	
	GPSTracks gpstracks = GPSTracks.getInstance();
	Context ctx = gpstracks.getApplicationContext();
	PoiDetailRecord loadedRecord = null;
	
	File fileName= new File(ctx.getFilesDir()+"/Poi_"+id);
	try (FileInputStream istream = new FileInputStream(fileName)) {

        ObjectInputStream ois = new ObjectInputStream(istream);
       
        // A file holding an object of another class throws ClassCastException, which is caught
        // below and leaves the result null.
        loadedRecord = ( PoiDetailRecord) ois.readObject();

        ois.close();
        
        String szThumbFile = ctx.getFilesDir() + "/TourenFotos_Thumb_"+id+"_1.png";
        File FotoFile = new File(szThumbFile);
        // The thumbnail path is built from the id argument, not from the PoiId stored in the
        // record.
        if(FotoFile.exists())
        	loadedRecord.thumbNail = BitmapFactory.decodeFile(szThumbFile);
        else
        	loadedRecord.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false,  id, loadedRecord.OberkatNr);    
        
        return loadedRecord;
    } 
    catch(ClassCastException e){
  
    }
	 catch (InvalidClassException ioe) {
        }
	catch (IOException ioe) {
        } catch (NullPointerException ioe) {
        } catch (ClassNotFoundException cnf) {
        } 
	
        // A missing file or any read or cast error leaves loadedRecord null. A
        // NullPointerException thrown after the record was read returns that record without a
        // thumbnail.
        return loadedRecord;
}


}
