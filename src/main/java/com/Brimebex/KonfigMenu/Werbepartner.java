/*
 * Lists advertising partners in a ListActivity. The list is built from the active campaigns in
 * globalRef.adSense that have a loaded logo file, and it ends with a fixed entry inviting the user
 * to become a partner. A BaseAdapter draws each row, with logo, title and detail. Tapping a row
 * opens its link in ViewForUrl, or shows an info alert when the link is empty. A Handler takes the
 * delayed table refresh, the alerts and the close requests. onCreate must set up the Handler
 * before refreshTable posts to it.
 */
package com.Brimebex.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;

import Records.AdSenseRecord;
import Records.AllePartnerContentRecord;
import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.Brimebex.TourBeschrieb.ViewForUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class Werbepartner extends ListActivity 
{
	private GlobalRef globalRef;
    private Handler handler;
    Bundle intentGetParams;

    String szProblemTouren="";

    /**
     * Kept so the inner adapter and listeners can call overridePendingTransition on this activity.
     */
    private Werbepartner self;
    private SuchenMenuAdapter suchenMenuAdapter;
    private Context context;	
    

    /**
     * Backs the adapter; rebuilt by bestimmeWerbepartner, and its last element is the "become a
     * partner" entry.
     */
    public ArrayList<AllePartnerContentRecord> AlleWerbepartner = new ArrayList<AllePartnerContentRecord>();
    
    @Override public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	self = this;
    	globalRef=GPSTracks.getInstance().globalRef;
    	context = this;
    	intentGetParams = getIntent().getExtras();	

    	boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);

	    // Without a customer id the activity finishes immediately; when the orientation was just
	    // changed, no layout or list is built.
	    if (globalRef.KuId!=null){
    		if (!orientationGeandert){
    			setContentView(R.layout.table_view);		
				customizeTableView();
				
				// Must run before refreshTable, which posts to handler.
				establishMessageHandler();
				
				bestimmeWerbepartner(); 
    			
				suchenMenuAdapter=new SuchenMenuAdapter(this);
		        setListAdapter(suchenMenuAdapter);
		        refreshTable();
    		}    	
    	}
    	else
    	  finish();		          	
    }  
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
  		boolean result=true;
        if (keyCode==KeyEvent.KEYCODE_SEARCH) {
        }		
        else if (keyCode==KeyEvent.KEYCODE_BACK) {
        	endActivity();
        }
        else
        	result=super.onKeyDown(keyCode,event);
        return(result);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
          endActivity(data);
        }
    }
    
    private void establishMessageHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.arg1) {
                // Literal 2 is posted by a row click whose link is empty, which is the case for
                // the final info entry, and shows the partner info alert.
                case 2:
                	Alerts.Ok(R.string.sz_Ihr_Auftritt_in_dieser_App_,R.string.sz_Vielen_Dank_fuer_Ihr_Interesse_an_unseren_Produkte,context);
                	break;
                case Constants.MESSAGE_TABLE_REFRESH:
                	suchenMenuAdapter.notifyDataSetChanged();
                	break;
                case Constants.MESSAGE_ALERT_KEININTERNET:
                	// Registers MESSAGE_ACTION_CLOSEACTIVITY as the alert's callback before
                	// showing it, so the alert's answer leads to the close case.
                	Alerts.callBackMessage(handler,Constants.MESSAGE_ACTION_CLOSEACTIVITY);
                	Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_geladen_werden_,context);
                	break;
                case Constants.MESSAGE_ACTION_CLOSEACTIVITY:
		    		endActivity();
                	break;
                default:
                    break;
                }
            }
        };
    }        
    
	private void customizeTableView() {        
        TextView topBarTitel = (TextView) findViewById (R.id.TopBarTitel);
        topBarTitel.setText(R.string.sz_Werbepartner_);
        topBarTitel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        			
        // Places the title to the right of the back button inside the RelativeLayout top bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
        topBarTitel.setLayoutParams(lp);    	    
        
    	Button backButton = (Button) findViewById (R.id.TopBarBackButton);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setText(intentGetParams.getInt("BackButtonTitle"));
    	backButton.setOnClickListener ( new android.view.View.OnClickListener()
     	  {
    		  public void onClick(View v)
    	    {
    	    	endActivity();
    	    }         	     	  		  	  		
    	  });  	          		    
    }    


    private void refreshTable () {
  		Message message = new Message();
  		message.arg1 = Constants.MESSAGE_TABLE_REFRESH;
  		// Refresh is posted with a 200 ms delay instead of being done inline; the handler then
  		// calls notifyDataSetChanged.
  		handler.sendMessageDelayed(message,200);
    }
    
    private void endActivity(Intent i) {
        setResult(RESULT_OK, i);
        endActivity();
    }

	private void endActivity() {
			finish();
			overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
    
    /**
     * Clears and refills AlleWerbepartner, so calling it again does not add duplicates.
     */
    void bestimmeWerbepartner(){
    	AlleWerbepartner.clear();

    	Set<String> keys = globalRef.adSense.Kampagnen.keySet();
    	for(String key: keys){
    		AdSenseRecord record = globalRef.adSense.Kampagnen.get(key);
    		// A campaign is listed only when it is active, its image is marked loaded (both equal
    		// to 1), and its logo file exists on disk.
    		if (record.kampagneAktiv==1 && record.imageGeladen==1){   
    			AllePartnerContentRecord partner = new AllePartnerContentRecord();
    			// The campaign title serves as the id that names the logo file, e.g. title "abc"
    			// gives files dir plus "/AdSenseKampagneLogo_abc.png".
    			partner.Id			= record.Titel;
    			partner.Titel		= record.Text;
    			partner.Zusatz		= record.valueText;
    			if (globalRef.isChrigel)
    				partner.Zusatz +=" ("+record.views+" views - "+record.sekundenGezeigt+ " sec)";					
    			// Sortierung carries the campaign link; the row click handler reads it as the URL.
    			partner.Sortierung	= record.link;
    			
    			String WerbeLogoFilePath = globalRef.appContext.getFilesDir()+"/AdSenseKampagneLogo_" + partner.Id  +".png";
  				File file = new File(WerbeLogoFilePath);
  				if(file.exists()){
  					partner.thumbNail = BitmapFactory.decodeFile(WerbeLogoFilePath);					
	    			AlleWerbepartner.add(partner);
  				}
    		}	                    	
    	}

    	AllePartnerContentRecord partnerInfo = new AllePartnerContentRecord();
		// The empty Sortierung marks this entry as having no URL, so tapping it shows the info
		// alert instead of opening a page.
		partnerInfo.Id			= "";
		partnerInfo.Titel		= globalRef.getString(R.string.sz_Werbepartner_werden_);
		partnerInfo.Zusatz		= globalRef.getString(R.string.sz_Mehr_Infos__);
		partnerInfo.Sortierung	= "";												
		Resources myResources = GPSTracks.getInstance().getResources();			
		// The drawable is looked up by name at runtime in the com.Brimebex package rather than
		// through an R constant.
		partnerInfo.thumbNail = BitmapFactory.decodeResource(myResources,myResources.getIdentifier("menu2_werde_werbepartner", "drawable", "com.Brimebex"));					
		AlleWerbepartner.add(partnerInfo);
    	
   }
    		
    public class SuchenMenuAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public SuchenMenuAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	View rowView=convertView;

        	final ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (rowView == null)
            {
                rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

                holder = new ViewHolder();
                holder.gruppenText				= (TextView)rowView.findViewById(R.id.GruppenText);
                holder.imageView     			= (ImageView)rowView.findViewById(R.id.ImageView);
                holder.textTitel				= (TextView)rowView.findViewById(R.id.TextTitel);
                holder.textDetail				= (TextView)rowView.findViewById(R.id.TextDetail);
                
                rowView.setTag(holder);
            }
            else
            	holder = (ViewHolder)rowView.getTag();
            
            // A new listener is attached on every bind because a recycled row may now show a
            // different position.
            rowView.setOnClickListener(new android.view.View.OnClickListener() {
            	public void onClick(View v) {
            	{
            		String szUrl = AlleWerbepartner.get(position).Sortierung;
            		if (szUrl.length()==0){
            			Message message = new Message();
            			message.arg1 = 2;
            			// Posts message 2 through the handler instead of showing the alert
            			// directly from the click.
            			handler.sendMessageDelayed(message,1);
            		}
            		else{
        	    		  Intent intent = new Intent(context, ViewForUrl.class);
        	    		  Bundle intentParams = new Bundle();
        		          intentParams.putString("BackButtonTitle", globalRef.getString(R.string.sz_Werbepartner_));         		          
        		          intentParams.putString("Titel", AlleWerbepartner.get(position).Titel);         		          
        		          intentParams.putString("Url", szUrl);         		          
        	    		  intent.putExtras(intentParams);
        	    		  // The result comes back to onActivityResult, which passes any non-null
        	    		  // data to this screen's caller and closes.
        	    		  startActivityForResult(intent, Constants.IntentViewForUrl);
        	    		  self.overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);         		  	
            		}
            	}
            }
            });
            
            // A group header is shown only for entries flagged newTitel; otherwise it is hidden
            // and cleared so a recycled row keeps no old header.
            if (AlleWerbepartner.get(position).newTitel){
            	holder.gruppenText.setVisibility(View.VISIBLE);
            	holder.gruppenText.setText(AlleWerbepartner.get(position).Art);    
            }
            else{
            	holder.gruppenText.setVisibility(View.GONE);
            	holder.gruppenText.setText("");
            }
            
            holder.imageView.setImageBitmap(AlleWerbepartner.get(position).thumbNail);
            holder.textTitel.setText(AlleWerbepartner.get(position).Titel);    
            holder.textDetail.setText(AlleWerbepartner.get(position).Zusatz);    
            
            return rowView;
        }

        class ViewHolder
        {
            TextView gruppenText;            
            ImageView imageView;
            TextView textTitel;
            TextView textDetail;
        }

		@Override
		public long getItemId(int position) {
			// Always 0, so the adapter exposes no stable per-row ids.
			return 0;
		}

		@Override
		public int getCount() {
			return AlleWerbepartner.size();
		}

		@Override
		public Object getItem(int position) {
			return AlleWerbepartner.get(position);
		}

    }    

    
}
