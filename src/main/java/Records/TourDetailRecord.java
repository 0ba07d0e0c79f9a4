/*
 * A serializable tour detail holding text, media paths, the track points and the tour's POIs,
 * loaded from "Track_<id>" in the app files directory. loadTourFromHandy deserializes the record.
 * Since thumbNail is transient, it then attaches a thumbnail decoded from a saved PNG, or a
 * default chosen from the tour's ArtNr. Unlike the POI loader, the thumbnail lookup uses the
 * TrackId stored in the record rather than the id argument.
 */
package Records;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Brimebex.GPSTracks;
import com.Brimebex.Ko;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TourDetailRecord implements Serializable{
	
	private static final long serialVersionUID = 1L ;

	public String TrackId = "";
	public String Titel = "";
	public String Text = "";
	public String Beschrieb = "";
	public String Zustandsberichte = "";
	/**
	 * Transient, so it is not saved and is restored only by the loader below.
	 */
	public transient Bitmap thumbNail = null;
	public Boolean profilVorhanden = false;
	public Boolean fotosVorhanden = false;
	public String fotoPfade = "";
	public String fotoLegenden = "";
	public String Art = "";
	public String ArtNr = "";
	public String audioPfad = "";
	public String videoPfad = "";
	public String startMap = "";
	public String startMapMst = "";
	public Boolean privateTrack = false;
	public Boolean multimediaTour = false;
	
	public ArrayList<Ko> TourTrack = new ArrayList<>();
	/**
	 * The nested POI records are serialized with the tour, but this loader does not restore their
	 * transient thumbnails.
	 */
	public ArrayList<PoiDetailRecord> TourPois = new ArrayList<>();
	public String Adds = "";
	
	
	
	public TourDetailRecord() {
		
	}

	
public static TourDetailRecord loadTourFromHandy(String id) {
	TourDetailRecord loadedRecord = null;
	GPSTracks gpstracks = GPSTracks.getInstance();
	Context ctx = gpstracks.getApplicationContext();
	
	File fileName= new File(ctx.getFilesDir()+"/Track_"+id);
	try (FileInputStream istream = new FileInputStream(fileName)) {
        ObjectInputStream ois = new ObjectInputStream(istream);
        loadedRecord = (TourDetailRecord)ois.readObject();
        ois.close();
        
        
        String szThumbFile = ctx.getFilesDir() + "/TourenFotos_Thumb_"+loadedRecord.TrackId+"_1.png";
        File FotoFile = new File(szThumbFile);
        if(FotoFile.exists())
        	loadedRecord.thumbNail = BitmapFactory.decodeFile(szThumbFile);
        else
        	loadedRecord.thumbNail = AlleTourenRecord.setDefaultThumbNail(loadedRecord.TrackId, loadedRecord.ArtNr);
        
        return loadedRecord;
    } 
    catch(ClassCastException e){
        // A file holding another class returns null at once. The other caught errors fall through
        // to the final return.
        return  null;
    }
	 catch (InvalidClassException ioe) {
        }
	catch (IOException ioe) {
        } catch (NullPointerException ioe) {
        } catch (ClassNotFoundException cnf) {
        } 
	// Null for a missing file or a read error. A NullPointerException thrown after reading returns
	// the record without a thumbnail.
	return loadedRecord;
	
        
}

}
