package com.Brimebex.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.PoiKats;
import Records.PoiOberkatsInfo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SuchenMenuPoisOberkats extends  ListActivity implements DownloadInternetDataThreadInterface {
    private GlobalRef globalRef;
    Bundle intentGetParams;
    private BitteWarten bitteWarten;
    private Handler handler;
    private Context context;
    private SuchenMenuAdapter suchenMenuAdapter;
    private SuchenMenuPoisOberkats self;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        globalRef = GPSTracks.getInstance().globalRef;
        context = this;
        intentGetParams = getIntent().getExtras();
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        if (globalRef.KuId != null) {
            if (!orientationGeandert) {
                setContentView(R.layout.table_view);
                customizeTableView();
                suchenMenuAdapter = new SuchenMenuAdapter(this);
                setListAdapter(suchenMenuAdapter);
                //Damit in CallbackMessage auf GUI zugegriffen werden kann (den MessageHandler einstellen)
                establishMessageHandler();
                if (globalRef.Oberkats.isEmpty()) { // AllePois may hold only a POI opened from the search
                    if (Constants.checkInternetConnection(globalRef.appContext)) {
                        bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);
                        String szQuery = globalRef.Href2;
                        // Wie gehabt den jeweiligen Querystring
                        szQuery = szQuery + "cmd="+"GetPoisHeaderAmPunkt";
                        szQuery = szQuery + "&LangDialog="+globalRef.Sprache;
                        szQuery = szQuery + "&XKo="+globalRef.LastPosi.X;
                        szQuery = szQuery + "&YKo="+globalRef.LastPosi.Y;
                        szQuery = szQuery + "&Radius="+globalRef.PoisUmkreisMeter;

                        //InternetThread aufrufen
                        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(SuchenMenuPoisOberkats.this, "GetPoisHeaderAmPunkt", szQuery);
                        downloadInternetDataThread.start();
                    } else {
                        Message message = new Message();
                        message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET; // keine Internet-Verbindung
                        handler.sendMessageDelayed(message,10);
                    }
                } else {
                    refreshTable();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                endActivity();
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent intentResult){
        super.onActivityResult(requestCode, resultCode, intentResult);
        if (intentResult != null) {
            endActivity(intentResult);
        }
    }

    //
    //  Helpers
    //

    private void establishMessageHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.arg1) {
                    case Constants.MESSAGE_ACTION_CLOSEACTIVITY: // Ende
                        endActivity();
                        break;
                    case Constants.MESSAGE_TABLE_REFRESH: // Daten wurden geladen
                        suchenMenuAdapter.notifyDataSetChanged();
                        break;
                    case Constants.MESSAGE_ALERT_KEININTERNET: // keine Internet-Verbindung
                        Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
                        Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
                        break;
                    case Constants.MESSAGE_ALERT_NICHTSGEFUNDEN: // nichts gefunden
                        Alerts.callBackMessage(handler, Constants.MESSAGE_ACTION_CLOSEACTIVITY);
                        Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
                        break;
                }
            }
        };
    }

    private void customizeTableView(){
        // Top Bar customizing
        TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
        topBarTitel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
        topBarTitel.setLayoutParams(lp);
        topBarTitel.setText(R.string.sz_Interessante_Punkte_);

        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility((View.VISIBLE));
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endActivity();
            }
        });
    }

    private void refreshTable(){
        Message message = new Message();
        message.arg1 = Constants.MESSAGE_TABLE_REFRESH; // Daten wurden geladen
        handler.sendMessageDelayed(message,200);
    }

    private void endActivity(Intent intentResult) {
        setResult(RESULT_OK, intentResult);
        endActivity();
    }

    private void endActivity() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    // Callback-Routine nach Beenden des Threads
    @Override
    public void internetFinish(String key, InputStream iStream) {
        if (key.equals("GetPoisHeaderAmPunkt")) {
            String szAllePois = "";
            try {
                szAllePois = DownloadInternetDataThread.convertStreamToString(iStream);
            } catch (IOException e) {
                internetFail(key); // Lesefehler wie keine Verbindung melden
                return;
            }
            if (szAllePois.contains("\u000b") && szAllePois.contains("\t")) {
                ArrayList<PoiKats> PoiKategorien = new ArrayList<PoiKats>();
                globalRef.AllePois.clear();
                globalRef.Oberkats.clear();
                String[] PoiDetails;
                String altePoisArt = "";
                String[] tmpAllePois = TextUtils.split(szAllePois, "\u000b");
                for (int i = 0; i < tmpAllePois.length; i++) {
                    if (tmpAllePois[i].contains("\t")) {
                        PoiDetails = TextUtils.split(tmpAllePois[i], "\t");
                        // Kategorien/Grundtexte-information speichern
                        if (PoiDetails[0].equals("KATS")) {
                            String[] Kats;
                            for (String katZeile : PoiDetails) {
                                if (katZeile.contains("@")) {
                                    Kats = TextUtils.split(katZeile, "@");
                                    if (Kats.length>=4) {
                                        PoiKats poiKat = new PoiKats();
                                        poiKat.KatNr =Integer.valueOf(Kats[0]);
                                        poiKat.KatText = Kats[1];
                                        poiKat.OberkatNr = Integer.valueOf(Kats[2]);
                                        poiKat.OberkatText = Kats[3];
                                        PoiKategorien.add(poiKat);
                                    }
                                }
                            }
                        } else {
                            // Jetzt das eigentliche POI
                            AllePoisRecord record = new AllePoisRecord();

                            // testen auf neue Überschrift
                            if (!altePoisArt.equals(PoiDetails[2])) {
                                altePoisArt =  PoiDetails[2];
                                record.newTitel = true;
                            }
                            record.PosiX = Double.valueOf(PoiDetails[0]);
                            record.PosiY =Double.valueOf( PoiDetails[1]);
                            record.KatNr =Integer.valueOf(  PoiDetails[2]);
                            record.PoiId = PoiDetails[6];
                            record.Titel = PoiDetails[7];
                            if (PoiDetails[8].equals("1")) {
                                record.thumbVorhanden = true;
                            } else {
                                record.thumbVorhanden = false;
                                record.thumbGeladen = true;
                            }

                            globalRef.AllePois.add(record);
                        }
                    }
                }

                // Jetzt das Array Oberkats auffüllen
                for (AllePoisRecord poi : globalRef.AllePois) {
                    int arrayIndex = PoiKats.getOberkatIndexArray(poi.KatNr, PoiKategorien);
                    poi.Kat = PoiKategorien.get(arrayIndex).KatText;
                    poi.OberkatNr = PoiKategorien.get(arrayIndex).OberkatNr;
                    poi.Oberkat = PoiKategorien.get(arrayIndex).OberkatText;
                    poi.thumbNail = PoiDetailRecord2.setDefaultThumbNail(poi.thumbVorhanden, poi.PoiId, poi.OberkatNr);
                    mergeKatInOberkatsArray(poi);
                }

                // Oberkategorie 3 (Touren) aus der Liste entfernen
                int iTourenIndex = -1;
                int index = 0;
                for (PoiOberkatsInfo oberKat : globalRef.Oberkats) {
                    if (oberKat.OberkatNr == 3) {
                        iTourenIndex = index;
                        break;
                    }
                    index++;
                }
                if (iTourenIndex != -1) {
                    globalRef.Oberkats.remove(iTourenIndex);
                }

            }
            bitteWarten.stoppMeldung();
            if (globalRef.AllePois.isEmpty()) {
                Message message = new Message();
                message.arg1 = Constants.MESSAGE_ALERT_NICHTSGEFUNDEN; // nichts gefunden
                handler.sendMessageDelayed(message,10);
            } else {
                refreshTable();
            }
        }
    }

    // Callback-Routine nach Beenden des Threads
    @Override
    public void internetFail(String key) {
        if (key.equals("GetPoisHeaderAmPunkt")) {
            bitteWarten.stoppMeldung();
            Message message = new Message();
            message.arg1 = Constants.MESSAGE_ALERT_KEININTERNET; // keine Internet-Verbindung
            handler.sendMessageDelayed(message,10);
        }

    }
    
    void mergeKatInOberkatsArray(AllePoisRecord poi) {
        PoiOberkatsInfo oberKat ;
        for (int i=0; i<globalRef.Oberkats.size(); i++) {
            oberKat = globalRef.Oberkats.get(i);
            if (oberKat.OberkatNr == poi.OberkatNr) {
                oberKat.anzahlPois++;
                for (int y = 0; y < oberKat.enthalteneKats.size(); y++) {
                    if (oberKat.enthalteneKats.get(y) == poi.KatNr) {
                        return; // enthalten ... fertig
                    }
                }
                // noch nicht enthalten ...
                oberKat.enthalteneKats.add(poi.KatNr);
                return;
            }

        }
        // verankern in nach Oberkat
        PoiOberkatsInfo record = new PoiOberkatsInfo();
        record.OberkatNr = poi.OberkatNr;
        record.OberkatText = poi.Oberkat;
        record.anzahlPois++;
        record.enthalteneKats.add(poi.KatNr);
        globalRef.Oberkats.add(record);
    }

        //
    //  Adapter-Klasse
    //

    public class SuchenMenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        //***
        //*** Das struct fuer die ViewHolder-Technik - die Hilfsklasse die gewaehrleistet
        //*** dass die Views der Zeile ohne erneutes findViewById verwendet werden.
        //***
        class ViewHolder {
            ImageView imageView;
            TextView textTitel;
            TextView textDetail;
            TextView gruppenText;
        }

        public SuchenMenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        //*** Anmerkung: Der Parameter 'convertView' ist in Wirklicheit eine View oder View Group
        //*** Mit dem Holder wird hier performant im ViewObjekt das 'Versteck' gespeichert
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int tourenArrayIndex = position;
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
                holder = new ViewHolder();
                holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
                holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tourenArrayIndex = position;
                    final Intent intent = new Intent(self, SuchenMenuPois.class);
                    final Bundle intentParams = new Bundle();
                    intentParams.putInt("BackButtonTitle", R.string.sz_Pois_);
                    intentParams.putInt("FilterOberkatNr", globalRef.Oberkats.get(tourenArrayIndex).OberkatNr);
                    intent.putExtras(intentParams);
                    startActivityForResult(intent, Constants.IntentSuchenMenuPois);
                    //animation
                    self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            holder.gruppenText.setVisibility(View.GONE);
            holder.gruppenText.setText("");

            switch (globalRef.Oberkats.get(tourenArrayIndex).OberkatNr) {
                case 1: // Services
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_services));
                    break;
                case 2: // Freizeit
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_freizeit));
                    break;
                case 3: // Touren
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_touren));
                    break;
                case 4: // Gesundheit
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_gesundheit));
                    break;
                case 5: // OeV
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_oev));
                    break;
                case 6: // Restaurant
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_restaurant));
                    break;
                case 7: // Shopping
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_shopping));
                    break;
                case 8: // Infrastruktur
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_infrastruktur));
                    break;
                case 9: // Sehenswuerdigkeiten
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_sehenswuerdigkeiten));
                    break;
                case 21: // Points of Interests
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_pointsofinterests));
                    break;
                case 22: // Hausnummer
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_hausnummer));
                    break;
                default:
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_services));
                    break;
            }
            holder.textTitel.setText(globalRef.Oberkats.get(tourenArrayIndex).OberkatText);

            int anzahlKategorienTitel = globalRef.Oberkats.get(tourenArrayIndex).enthalteneKats.size();
            String szDetail = String.format(globalRef.getString(R.string.sz_Pd_Pois_in_Pd_Kategorien_), globalRef.Oberkats.get(tourenArrayIndex).anzahlPois, anzahlKategorienTitel);
            holder.textDetail.setText(szDetail);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return globalRef.Oberkats.size();
        }

        @Override
        public Object getItem(int position) {
            return globalRef.Oberkats.get(position);
        }
    }

}
