package Records;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.Brimebex.GPSTracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PoiDetailRecord2 implements Serializable, DownloadInternetDataThreadInterface
{

	private transient Handler downloadManagerHandler;

	public String PoiId = "";
	public String Titel = "";
	public String Beschrieb = "";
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

	public int Status = 1;
	public long LastUpdate = 0;
	public String Ordner = "";

	public String Telefon = "";
	public String Mobile = "";
	public String Email = "";
	public String Web = "";

	public String YouTubeId1 = "";
	public String VimeoId1 = "";

	long Zeit = 0;
	int Puls = 0;
	int Temperatur = 0;

	private transient GlobalRef globalRef = GPSTracks.getInstance().globalRef;

	private static final long serialVersionUID = 2L;

	public PoiDetailRecord2()
	{
		this.LastUpdate = Constants.secSeit1970();
		this.Zeit = Constants.secSeit1970();
	}

	public PoiDetailRecord2 initWithContentOf()
	{
		PoiDetailRecord2 neuerRecord = new PoiDetailRecord2();
		neuerRecord.PoiId = this.PoiId;
		neuerRecord.Titel = this.Titel;
		neuerRecord.Beschrieb = this.Beschrieb;
		if (this.thumbNail != null)
		{
			neuerRecord.thumbNail = this.thumbNail.copy(this.thumbNail.getConfig(), false);
		}

		neuerRecord.fotosVorhanden = this.fotosVorhanden;
		neuerRecord.fotoPfade = this.fotoPfade;
		neuerRecord.fotoLegenden = this.fotoLegenden;
		neuerRecord.Kat = this.Kat;
		neuerRecord.KatNr = this.KatNr;
		neuerRecord.Oberkat = this.Oberkat;
		neuerRecord.OberkatNr = this.OberkatNr;

		neuerRecord.audioPfad = this.audioPfad;
		neuerRecord.audioAlterSeit2001 = this.audioAlterSeit2001;
		neuerRecord.autoplayRange = this.autoplayRange;
		neuerRecord.autoplayPoi = this.autoplayPoi;

		neuerRecord.videoPfad = this.videoPfad;
		neuerRecord.privatePoi = this.privatePoi;

		neuerRecord.PosiX = this.PosiX;
		neuerRecord.PosiY = this.PosiY;
		neuerRecord.jumpLink = this.jumpLink;
		neuerRecord.inKarteEingezeichnet = this.inKarteEingezeichnet;

		neuerRecord.Status = 1;
		neuerRecord.LastUpdate = Constants.secSeit1970();
		neuerRecord.Ordner = this.Ordner;

		neuerRecord.Telefon = this.Telefon;
		neuerRecord.Mobile = this.Mobile;
		neuerRecord.Email = this.Email;
		neuerRecord.Web = this.Web;

		neuerRecord.YouTubeId1 = this.YouTubeId1;
		neuerRecord.VimeoId1 = this.VimeoId1;
		neuerRecord.Zeit = Constants.secSeit1970();
		neuerRecord.Puls = this.Puls;
		neuerRecord.Temperatur = this.Temperatur;
		return neuerRecord;
	}

	public void LoadPoiFromServer(Handler DownloadManagerHandler, String NeuePoiId)
	{
		this.downloadManagerHandler = DownloadManagerHandler;
		String szQuery = this.globalRef.Href2;

		this.PoiId = NeuePoiId;
		szQuery = szQuery + "cmd=LoadPoiFromServer";
		szQuery = szQuery + "&LangDialog=" + this.globalRef.Sprache;
		szQuery = szQuery + "&PoiId=" + this.PoiId;

		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPoiFromServer", szQuery);
		downloadInternetDataThread.start();
	}

	public void LoadPrivatePoiFromServer(Handler DownloadManagerHandler, String NeuePoiId)
	{
		this.downloadManagerHandler = DownloadManagerHandler;
		String szQuery = this.globalRef.Href2;

		this.PoiId = NeuePoiId;
		szQuery = szQuery + "cmd=LoadPrivatePoiFromServer";
		szQuery = szQuery + "&LangDialog=" + this.globalRef.Sprache;
		szQuery = szQuery + "&PoiId=" + this.PoiId;
		szQuery = szQuery + "&KuId=" + this.globalRef.KuId;
		szQuery = szQuery + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(this.globalRef.KuId, this.globalRef.Passwort);

		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPrivatePoiFromServer", szQuery);
		downloadInternetDataThread.start();
	}

	public void LoadPoiThumb(Handler DownloadManagerHandler, String NeuePoiId)
	{
		this.PoiId = NeuePoiId;
		String szQuery;
		szQuery = this.globalRef.Server + "Fotos/PoiThumbs/" + NeuePoiId + "_1.png";

		this.downloadManagerHandler = DownloadManagerHandler;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPoiThumb", szQuery);
		downloadInternetDataThread.start();
	}

	public void LoadPoiFoto(Handler DownloadManagerHandler, String Key, String Url)
	{
		this.downloadManagerHandler = DownloadManagerHandler;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, Key, Url);
		downloadInternetDataThread.timeoutTime = 180.0F;
		downloadInternetDataThread.start();
	}

	public void LoadPoiTon(Handler DownloadManagerHandler, String Key, String Url)
	{
		this.downloadManagerHandler = DownloadManagerHandler;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, Key, Url.replace(".wav", ".mp3"));
		downloadInternetDataThread.timeoutTime = 180.0F;
		downloadInternetDataThread.start();
	}

	public void SendPrivatePoiToServer(Handler DownloadManagerHandler, String PoiId)
	{
		this.downloadManagerHandler = DownloadManagerHandler;
		PoiDetailRecord2 ThisPoiDetailRecord = null;
		ThisPoiDetailRecord = loadPoiFromHandy(PoiId);
		if (ThisPoiDetailRecord != null)
		{
			String szQuery = this.globalRef.Href2;
			String postData = "cmd=SendPrivatePoiToServer";
			postData = postData + "&KuId=" + this.globalRef.KuId;
			postData = postData + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(this.globalRef.KuId, this.globalRef.Passwort);
			postData = postData + "&PoiId=" + ThisPoiDetailRecord.PoiId;
			postData = postData + "&Titel=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(ThisPoiDetailRecord.Titel));
			postData = postData + "&Text=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(ThisPoiDetailRecord.Beschrieb));
			postData = postData + "&Ordner=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(ThisPoiDetailRecord.Ordner));
			postData = postData + "&Status=" + String.valueOf(ThisPoiDetailRecord.Status);
			postData = postData + "&Art=" + String.valueOf(ThisPoiDetailRecord.KatNr);
			postData = postData + "&KoX=" + String.valueOf(ThisPoiDetailRecord.PosiX);
			postData = postData + "&KoY=" + String.valueOf(ThisPoiDetailRecord.PosiY);
			postData = postData + "&LastUpdate=" + String.valueOf(ThisPoiDetailRecord.LastUpdate);

			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "SendPrivatePoiToServer" + ThisPoiDetailRecord.PoiId, szQuery, postData);
			downloadInternetDataThread.start();
		}
		else
		{
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_SendPrivatePoiToServer_Fail, PoiId, "", "");
		}
	}

	@Override
	public void internetFinish(String Key, InputStream returnedStream)
	{
		GlobalRef globalRef = GPSTracks.getInstance().globalRef;

		// Datensatz holen
		if ((Key.equals("LoadPoiFromServer")))
		{
			String szRecords = "";
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnedStream);
			}
			catch (IOException e)
			{
			}

			if (szRecords.contains("\u000b") && szRecords.contains("\t"))
			{
				int i;
				String[] PoiRecords = null;
				String[] PoiFelder = null;

				String fotoPfade = "";
				String fotoLegenden = "";
				int fotoNr = 0;

				PoiRecords = TextUtils.split(szRecords, "\u000b");

				for (i = 0; i < PoiRecords.length; i++)
				{
					if (PoiRecords[i].contains("\t"))
					{
						PoiFelder = TextUtils.split(PoiRecords[i], "\t");

						if (PoiFelder[0].equals("HEAD"))
						{
							this.Titel = PoiFelder[1];
							this.Beschrieb = PoiFelder[2].replace("\r", "");
							this.Kat = PoiFelder[4];
							this.KatNr = Constants.tryParseInt(PoiFelder[3]);
							this.Oberkat = PoiFelder[6];
							this.OberkatNr = Constants.tryParseInt(PoiFelder[5]);
							this.LastUpdate = Constants.tryParseLong(PoiFelder[7], 0l);
							this.autoplayRange = Constants.tryParseInt(PoiFelder[8]);
						}
						if (PoiFelder[0].equals("KOO"))
						{
							this.PosiX = Double.parseDouble(PoiFelder[1]);
							this.PosiY = Double.parseDouble(PoiFelder[2]);
						}
						if (PoiFelder[0].equals("FOTO"))
						{
							this.fotosVorhanden = true;
							fotoPfade = fotoPfade + PoiFelder[1] + "@";
							String neuerPfad = PoiFelder[1].trim().replace(" ", "%20");
							if (neuerPfad.length() > 4)
							{
								fotoNr++;
								Key = this.PoiId + "_" + String.valueOf(fotoNr);
								Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_AddToDownloadQueue, Key, "LoadPoiFoto", neuerPfad);
							}
							if (PoiFelder[2].length() < 1)
							{
								fotoLegenden = fotoLegenden + this.Titel + "@";
							}
							else
							{
								fotoLegenden = fotoLegenden + PoiFelder[2] + "@";
							}
						}
						if (PoiFelder[0].equals("TON"))
						{
							this.audioPfad = PoiFelder[1];
							this.audioAlterSeit2001 = Constants.tryParseLong(PoiFelder[2], 0l);
							if (this.audioPfad.length() > 5)
							{
								String neuerPfad = new String(this.audioPfad.trim().replace(" ", "%20"));
								Key = this.PoiId;
								Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_AddToDownloadQueue, Key, "LoadPoiTon", neuerPfad);
							}
						}
						if (PoiFelder[0].equals("JUMP"))
						{
							this.jumpLink = PoiFelder[1];
						}
					}
				}

				this.fotoPfade = fotoPfade;
				this.fotoLegenden = fotoLegenden;

				int allePoisRecordIndex = globalRef.getAllePoisArrayIndex(this.PoiId);
				if (allePoisRecordIndex > -1)
				{
					AllePoisRecord allePoisRecord = globalRef.AllePois.get(allePoisRecordIndex);
					this.thumbNail = allePoisRecord.thumbNail;
				}
				else
				{
					if (this.fotosVorhanden)
					{
						// Thumbs aus dem Netz laden
						Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_AddToDownloadQueue, this.PoiId, "LoadPoiThumb", "");
					}
					else
					{
						this.thumbNail = setDefaultThumbNail(false, this.PoiId, this.OberkatNr);
						try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE))
						{
							this.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						catch (Exception e1)
						{
						}
					}
				}

				globalRef.PoisDetails.put(this.PoiId, this);
				this.savePoiOnHandy(true);
			}
			else
			{
				// Lesefehler oder unbrauchbare Antwort
				internetFail(Key);
				return;
			}

			// alle Fotos wurden gestartet
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiFromServer_Geladen, this.PoiId, "", "");
		}

		if ((Key.equals("LoadPrivatePoiFromServer")))
		{
			String szRecords = "";
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnedStream);
			}
			catch (IOException e)
			{
			}
			if (szRecords.contains("\u000b") && szRecords.contains("\t"))
			{
				int i;
				String[] PoiRecords = null;
				String[] PoiFelder = null;

				String fotoPfade = "";
				String fotoLegenden = "";

				PoiRecords = TextUtils.split(szRecords, "\u000b");

				for (i = 0; i < PoiRecords.length; i++)
				{
					if (PoiRecords[i].contains("\t"))
					{
						PoiFelder = TextUtils.split(PoiRecords[i], "\t");

						if (PoiFelder[0].equals("HEAD"))
						{
							this.Titel = PoiFelder[1];
							this.Beschrieb = PoiFelder[2].replace("\r", "");
							this.KatNr = Constants.tryParseInt(PoiFelder[3]);
							this.Kat = PoiFelder[4];
							this.LastUpdate = Constants.tryParseLong(PoiFelder[5], 0l);
							this.Status = Constants.tryParseInt(PoiFelder[6], 0);
							this.Ordner = PoiFelder[7].replace("\r", "");
							this.privatePoi = true;
						}
						if (PoiFelder[0].equals("KOO"))
						{
							this.PosiX = Double.parseDouble(PoiFelder[1]);
							this.PosiY = Double.parseDouble(PoiFelder[2]);
						}
						if (PoiFelder[0].equals("FOTO"))
						{
							this.fotosVorhanden = true;
							fotoPfade = fotoPfade + PoiFelder[1] + "@";
							if (PoiFelder[2].length() < 1)
							{
								fotoLegenden = fotoLegenden + this.Titel + "@";
							}
							else
							{
								fotoLegenden = fotoLegenden + PoiFelder[2] + "@";
							}
						}
						if (PoiFelder[0].equals("TON"))
						{
							this.audioPfad = PoiFelder[1];
							this.audioAlterSeit2001 = Constants.tryParseLong(PoiFelder[2], 0l);
						}
						if (PoiFelder[0].equals("JUMP"))
						{
							this.jumpLink = PoiFelder[1];
						}
					}
				}

				this.fotoPfade = fotoPfade;
				this.fotoLegenden = fotoLegenden;

				int allePoisRecordIndex = globalRef.getAllePoisArrayIndex(this.PoiId);
				if (allePoisRecordIndex > -1)
				{
					AllePoisRecord allePoisRecord = globalRef.AllePois.get(allePoisRecordIndex);
					this.thumbNail = allePoisRecord.thumbNail;
				}
				else
				{
					if (this.fotosVorhanden)
					{
						// Thumbs aus dem Netz laden
						Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_AddToDownloadQueue, this.PoiId, "LoadPoiThumb", "");
					}
					else
					{
						this.thumbNail = setDefaultThumbNail(false, this.PoiId, this.OberkatNr);
						try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE))
						{
							this.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						catch (Exception e1)
						{
						}
					}
				}

				globalRef.PoisDetails.put(this.PoiId, this);
				this.savePoiOnHandy(true);
			}
			else
			{
				// Lesefehler oder unbrauchbare Antwort
				internetFail(Key);
				return;
			}

			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPrivatePoiFromServer_Geladen, this.PoiId, "", "");
		}

		if (Key.contains("LoadPoiThumb"))
		{
			if (globalRef.PoisDetails.get(this.PoiId) != null)
			{
				globalRef.PoisDetails.get(this.PoiId).thumbNail = BitmapFactory.decodeStream(returnedStream);

				try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE))
				{
					globalRef.PoisDetails.get(this.PoiId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				catch (Exception e1)
				{
				}
			}
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiThumb_Geladen, this.PoiId, "", "");
		}

		if (Key.contains("@LoadPoiFoto"))
		{
			synchronized (this)
			{
				String fotoFile = "";
				String poi = Key.replace("@LoadPoiFoto", "");
				fotoFile = "Multimedia_" + poi + ".png";

				Bitmap Image = null;
				Image = BitmapFactory.decodeStream(returnedStream);
				try (FileOutputStream out = globalRef.appContext.openFileOutput(fotoFile, Context.MODE_PRIVATE))
				{
					Image.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				catch (Exception e)
				{
					Constants.AppendLog("LoadPoiFoto **Exception Image.compress " + Key, e.getMessage());
				}

				Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiFoto_Geladen, Key, "", "");
			}
		}

		if (Key.contains("@LoadPoiTon"))
		{
			synchronized (this)
			{
				File tonFile = null;
				String poi = Key.replace("@LoadPoiTon", "");
				try
				{
					tonFile = new File(globalRef.SdMediaDir, (poi + ".mp3"));

					Constants.copyToFile(returnedStream, tonFile);
				}
				catch (Exception e)
				{
					Constants.AppendLog("LoadPoiTon **" + Key, e.getMessage());
				}

				Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiTon_Geladen, Key, "", "");
			}
		}

		if (Key.contains("SendPrivatePoiToServer"))
		{
			String OriginalPoiId;
			OriginalPoiId = Key.replace("SendPrivatePoiToServer", "");
			String szRecords;
			szRecords = "";
			PoiDetailRecord2 poiDetailRecord = null;
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnedStream);
			}
			catch (IOException e)
			{
			}

			if (szRecords.equals("NEF") || szRecords.length() == 0)
			{
				Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_SendPrivatePoiToServer_Fail, OriginalPoiId, "", "");
			}
			else
			{
				if (!szRecords.endsWith("NEF"))
				{
					this.PoiId = szRecords;
					if (!OriginalPoiId.equals(this.PoiId))
					{
						poiDetailRecord = loadPoiFromHandy(OriginalPoiId);
						poiDetailRecord.PoiId = this.PoiId;

						poiDetailRecord.savePoiOnHandy(true);

						deletePoiOnHandy(OriginalPoiId);
					}
				}
				Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_SendPrivatePoiToServer_Geladen, OriginalPoiId, "", "");
			}
		}
	}

	@Override
	public void internetFail(String Key)
	{
		if (Key.contains("LoadPoiFromServer"))
		{
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiFromServer_Fail, this.PoiId, "", "");
		}
		if (Key.contains("LoadPrivatePoiFromServer"))
		{
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPrivatePoiFromServer_Fail, this.PoiId, "", "");
		}
		if (Key.contains("SendPrivatePoiToServer"))
		{
			// the key carries the id, this.PoiId is not set by SendPrivatePoiToServer
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_SendPrivatePoiToServer_Fail, Key.replace("SendPrivatePoiToServer", ""), "", "");
		}
		if (Key.equals("LoadPoiThumb"))
		{
			if (globalRef.PoisDetails.get(this.PoiId) != null)
			{
				globalRef.PoisDetails.get(this.PoiId).thumbNail = setDefaultThumbNail(false, this.PoiId, globalRef.PoisDetails.get(this.PoiId).OberkatNr);
				try (FileOutputStream out = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE))
				{
					globalRef.PoisDetails.get(this.PoiId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				catch (Exception e1)
				{
				}
			}
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiThumb_Fail, this.PoiId, "", "");
		}
		if (Key.contains("@LoadPoiFoto"))
		{
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiFoto_Fail, Key, "", "");
		}
		if (Key.contains("@LoadPoiTon"))
		{
			Constants.sendStringMessage(this.downloadManagerHandler, Constants.MESSAGE_LoadPoiTon_Fail, Key, "", "");
		}
	}

	public boolean isPoiOnHandy()
	{
		return isPoiOnHandy(this.PoiId);
	}

	public static boolean isPoiOnHandy(String NeuePoiId)
	{
		boolean isPoiOnHandy = false;
		PoiDetailRecord2 ThisPoiDetailRecord = null;
		final Context myAppContext = GPSTracks.getInstance().getApplicationContext();
		String szFile;
		szFile = myAppContext.getFilesDir() + "/Poi_" + NeuePoiId;
		File file = new File(szFile);
		if (file.exists())
		{
			ThisPoiDetailRecord = loadPoiFromHandy(NeuePoiId);
			if (ThisPoiDetailRecord != null && ThisPoiDetailRecord.Status > 0)
			{
				isPoiOnHandy = true;
			}
		}
		return isPoiOnHandy;
	}

	public void deletePoiOnHandy()
	{
		deletePoiOnHandy(this.PoiId);
	}

	public static void deletePoiOnHandy(String NeuePoiId)
	{
		final Context myAppContext = GPSTracks.getInstance().getApplicationContext();
		String szFile;
		szFile = myAppContext.getFilesDir() + "/Poi_" + NeuePoiId;
		File file = new File(szFile);
		if (file.exists())
		{
			file.delete();
			AllePoisRecord.AllePhonePoisRemoveId(NeuePoiId);
		}
	}

	public void disablePoiOnHandy()
	{
		disablePoiOnHandy(this.PoiId);
	}

	public static void disablePoiOnHandy(String NeuePoiId)
	{
		PoiDetailRecord2 ThisPoiDetailRecord = null;
		ThisPoiDetailRecord = loadPoiFromHandy(NeuePoiId);
		if (ThisPoiDetailRecord != null)
		{
			ThisPoiDetailRecord.Status = 0;
			ThisPoiDetailRecord.LastUpdate = Constants.secSeit1970();
			AllePoisRecord.AllePhonePoisRemoveId(NeuePoiId);
			ThisPoiDetailRecord.savePoiOnHandy(false);
		}
	}

	public void enablePoiOnHandy()
	{
		enablePoiOnHandy(this.PoiId);
	}

	public static void enablePoiOnHandy(String NeuePoiId)
	{
		PoiDetailRecord2 ThisPoiDetailRecord = null;
		ThisPoiDetailRecord = loadPoiFromHandy(NeuePoiId);
		if (ThisPoiDetailRecord != null)
		{
			ThisPoiDetailRecord.Status = 1;
			ThisPoiDetailRecord.LastUpdate = Constants.secSeit1970();
			ThisPoiDetailRecord.savePoiOnHandy(true);
		}
	}

	/**
	 * Speichert den Poi auf dem Handy
	 * 
	 * @param allePhonePoisInsert
	 *            Wenn true, wird die Id des Pois in die AllePhonePois eingetragen.
	 * @return true, wenn das Speichern erfolgreich war
	 */
	public boolean savePoiOnHandy(boolean allePhonePoisInsert)
	{
		FileOutputStream fos;
		ObjectOutputStream oos;
		final Context myAppContext = GPSTracks.getInstance().getApplicationContext();
		boolean erfolgreich = true;
		try
		{
			fos = myAppContext.openFileOutput("Poi_" + this.PoiId, Context.MODE_PRIVATE);
			try
			{
				oos = new ObjectOutputStream(fos);
				oos.writeObject(this);
			}
			finally
			{
				fos.close();
			}

			if (allePhonePoisInsert)
			{
				AllePoisRecord.AllePhonePoisInsertId(this);
			}
		}
		catch (IOException e)
		{
			erfolgreich = false;
		}
		return erfolgreich;
	}

	public static PoiDetailRecord2 loadPoiFromHandy(String NeuePoiId)
	{
		final Context myAppContext = GPSTracks.getInstance().getApplicationContext();
		PoiDetailRecord2 ThisPoiDetailRecord = null;
		boolean erfolgreich = false;
		File fileName = null;
		fileName = new File(myAppContext.getFilesDir() + "/Poi_" + NeuePoiId);
		try (FileInputStream istream = new FileInputStream(fileName))
		{
			ObjectInputStream ois = new ObjectInputStream(istream);
			ThisPoiDetailRecord = ((PoiDetailRecord2) ois.readObject());
			ois.close();

			// Zugriff auf V2-Felder prüft, ob der Datensatz als V2 lesbar ist
			String test = ThisPoiDetailRecord.Kat;
			test = test + ThisPoiDetailRecord.Oberkat;

			erfolgreich = true;
		}
		catch (IOException e)
		{
		}
		catch (NullPointerException e)
		{
		}
		catch (ClassCastException e)
		{
		}
		catch (ClassNotFoundException e)
		{
		}

		if (!erfolgreich)
		{
			PoiDetailRecord poiDetailRecordV1 = null;
			poiDetailRecordV1 = PoiDetailRecord.loadPoiFromHandy(NeuePoiId);
			if (poiDetailRecordV1 != null)
			{
				ThisPoiDetailRecord = convertV1ToV2(poiDetailRecordV1);
			}
		}

		if (ThisPoiDetailRecord != null)
		{
			String szThumbFile = myAppContext.getFilesDir() + "/TourenFotos_Thumb_" + NeuePoiId + "_1.png";
			File FotoFile = new File(szThumbFile);
			if (FotoFile.exists())
			{
				ThisPoiDetailRecord.thumbNail = BitmapFactory.decodeFile(szThumbFile);
			}
			else
			{
				try
				{
					ThisPoiDetailRecord.thumbNail = setDefaultThumbNail(false, NeuePoiId, ThisPoiDetailRecord.OberkatNr);
				}
				catch (Exception e)
				{
				}
			}
		}

		return ThisPoiDetailRecord;
	}

	public static PoiDetailRecord2 convertV1ToV2(PoiDetailRecord poiRecord)
	{
		PoiDetailRecord2 poiRecord2 = new PoiDetailRecord2();
		poiRecord2.PoiId = poiRecord.PoiId;
		poiRecord2.Titel = poiRecord.Titel;
		poiRecord2.Beschrieb = poiRecord.Beschrieb;

		poiRecord2.fotosVorhanden = poiRecord.fotosVorhanden;
		poiRecord2.fotoPfade = poiRecord.fotoPfade;
		poiRecord2.fotoLegenden = poiRecord.fotoLegenden;
		poiRecord2.Kat = poiRecord.Kat;
		poiRecord2.KatNr = poiRecord.KatNr;
		poiRecord2.Oberkat = poiRecord.Oberkat;
		poiRecord2.OberkatNr = poiRecord.OberkatNr;

		poiRecord2.audioPfad = poiRecord.audioPfad;
		poiRecord2.audioAlterSeit2001 = poiRecord.audioAlterSeit2001;
		poiRecord2.autoplayRange = poiRecord.autoplayRange;
		poiRecord2.autoplayPoi = poiRecord.autoplayPoi;

		poiRecord2.videoPfad = poiRecord.videoPfad;
		poiRecord2.privatePoi = poiRecord.privatePoi;

		poiRecord2.PosiX = poiRecord.PosiX;
		poiRecord2.PosiY = poiRecord.PosiY;
		poiRecord2.jumpLink = poiRecord.jumpLink;
		poiRecord2.inKarteEingezeichnet = poiRecord.inKarteEingezeichnet;

		poiRecord2.LastUpdate = 1;
		if (poiRecord2.privatePoi)
		{
			poiRecord2.Ordner = "V1-Pois";
		}
		return poiRecord2;
	}

	public static Bitmap setDefaultThumbNail(boolean ThumbVorhanden, String NeuePoiId, int NeuePoiOberKatNr)
	{
		Bitmap ThumbBitmap = null;
		String DefaultFileName = "";
		String PoiIdNr = "9";
		Resources myResources = null;

		if (ThumbVorhanden == false)
		{
			if (NeuePoiId.length() > 0)
			{
				PoiIdNr = NeuePoiId.substring(NeuePoiId.length() - 1);
			}

			int intPoiIdNr = 0;
			try
			{
				// nur Ziffern sind als letztes Zeichen gültig, sonst wird "9" verwendet
				intPoiIdNr = Integer.decode(PoiIdNr);
			}
			catch (NumberFormatException e)
			{
				PoiIdNr = "9";
			}

			switch (NeuePoiOberKatNr)
			{
				case 1:
				{
					DefaultFileName = "poi_service0";
					break;
				}
				case 2:
				{
					DefaultFileName = "poi_freizeit0";
					break;
				}
				case 3:
				{
					DefaultFileName = "poi_touren0";
					break;
				}
				case 4:
				{
					DefaultFileName = "poi_gesundheit0";
					break;
				}
				case 5:
				{
					DefaultFileName = "poi_verkehr0";
					break;
				}
				case 6:
				{
					DefaultFileName = "poi_hotel_restaurant0";
					break;
				}
				case 7:
				{
					DefaultFileName = "poi_shopping0";
					break;
				}
				case 8:
				{
					DefaultFileName = "poi_infrastruktur0";
					break;
				}
				case 9:
				{
					DefaultFileName = "poi_freizeit0";
					break;
				}
				case 21:
				{
					DefaultFileName = "poi_kartenpunk";
					PoiIdNr = "t";
					break;
				}
				case 22:
				{
					DefaultFileName = "poi_hausnumme";
					PoiIdNr = "r";
					break;
				}

				default:
				{
					DefaultFileName = "poi_touren0";
					break;
				}
			}

			DefaultFileName = DefaultFileName + PoiIdNr;

			if (DefaultFileName.length() < 5)
				DefaultFileName = "menu_suchen_pois";

			myResources = GPSTracks.getInstance().getResources();
			ThumbBitmap = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(DefaultFileName, "drawable", "com.Brimebex"));
		}

		return ThumbBitmap;
	}
}
