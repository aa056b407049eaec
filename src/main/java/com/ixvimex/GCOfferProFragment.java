/*
 * Shows the upgrade offer screen, with a one-time purchase button, a subscription button and an
 * exit row. onCreate picks a default product for the app type. onCreateView fills the texts for
 * that app type and wires the two purchase buttons only if that default product was found. Each
 * button resolves its own SKU into the shared mProduct field and passes it to launchPurchaseFlow.
 * That method opens the purchase activity when the network is up, and otherwise shows an alert.
 * Both a started purchase and the exit row finish the host activity.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppPurchaseProductActivity;
import com.ixvimex.support.NetworkStatusReceiver;

public class GCOfferProFragment extends Fragment {
	private static final String TAG = "InAppPurchaseProductFmt";
	private InAppManager.productInfo mProduct;
    public static final String EXTRA_INAPP_PRODUCTINFO = "com.ixvimex.iabbilling.product_info_string";
    private ImageView m_iv_ProPurchase;
    private ImageView m_iv_ProSubscribe;
    private TextView m_tv_ProLimit;
    private TextView m_tv_ProDesc;
    LinearLayout m_ll_ProExit;
    
    /**
     * Shared by both purchase buttons as press feedback; it fades the tapped view from full
     * opacity to 80%.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The product found here only decides whether the purchase buttons get images and
		// listeners in onCreateView. The click handlers look up their own SKU and overwrite
		// mProduct.
		super.onCreate(savedInstanceState);
        // use default product
        if (MobileAppConstants.APPTYPE.equals("TerraMap"))
        	mProduct = InAppManager.get().getProductBySku("gec.terra.proversion");
        else
        	mProduct = InAppManager.get().getProductBySku("gec.worldviewerlite.proversion");
	}
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    } 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gc_offer_pro, parent, false);
		
        m_tv_ProLimit = (TextView) v.findViewById(R.id.tv_ProLimit);
        m_tv_ProDesc = (TextView) v.findViewById(R.id.tv_ProDesc);
        // The app type picks both the limitation text and the description text, so the two always
        // come from the same variant.
        if (MobileAppConstants.APPTYPE.equals("TerraMap"))
        {
    		m_tv_ProLimit.setText(getString(R.string.proversion_generallimitation_terra));
    		m_tv_ProDesc.setText(getString(R.string.proversion_description_terra));
        }
        else
        {
    		m_tv_ProLimit.setText(getString(R.string.proversion_generallimitation));
    		m_tv_ProDesc.setText(getString(R.string.proversion_description));
        }

		m_iv_ProPurchase = (ImageView) v.findViewById(R.id.iv_ProPurchase);
        m_iv_ProSubscribe = (ImageView) v.findViewById(R.id.iv_ProSubscribe);
        
        Resources resources = getResources();
		String packageName = getActivity().getPackageName();
		
		int forever;
		int subscription;

        // If the default SKU lookup returned null, both purchase buttons keep their layout state
        // and get no listeners. The exit row is still wired below.
        if (mProduct != null) {
        	
    		// The drawables are resolved by name at runtime. getIdentifier returns 0 when no
    		// resource of that name and type exists in the package.
    		forever = resources.getIdentifier("forever", "drawable", packageName);
            m_iv_ProPurchase.setImageResource(forever);

    		subscription = resources.getIdentifier("subscription", "drawable", packageName);
            m_iv_ProSubscribe.setImageResource(subscription);
            
            m_iv_ProPurchase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	v.startAnimation(buttonClick);
                    // The purchase button always uses the app type's one-time SKU. The subscribe
                    // handler below uses the same base SKU with the 12 suffix.
                    if (MobileAppConstants.APPTYPE.equals("TerraMap"))
                    	mProduct = InAppManager.get().getProductBySku("gec.terra.proversion");
                    else
                    	mProduct = InAppManager.get().getProductBySku("gec.worldviewerlite.proversion");
                    launchPurchaseFlow(mProduct);
                }
            });
            
            m_iv_ProSubscribe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	v.startAnimation(buttonClick);
                    // Resolves the subscription SKU, so mProduct now holds whichever product the
                    // user tapped last.
                    if (MobileAppConstants.APPTYPE.equals("TerraMap"))
                    	mProduct = InAppManager.get().getProductBySku("gec.terra.proversion12");
                    else
                    	mProduct = InAppManager.get().getProductBySku("gec.worldviewerlite.proversion12");
                    launchPurchaseFlow(mProduct);

                }
            });
        }

	    //exit wizard
        m_ll_ProExit = (LinearLayout) v.findViewById(R.id.ll_ProExit);
        // Closes the whole host activity, not just this fragment.
        m_ll_ProExit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	getActivity().finish();
            }
        });
        
        return v;
	}

    private void launchPurchaseFlow(final InAppManager.productInfo product) {
    	
		// Only the SKU string travels to the purchase activity, under EXTRA_INAPP_PRODUCTINFO. The
		// product object itself is not passed.
		if(NetworkStatusReceiver.isNetworkAvailable()){
			Intent i = new Intent(getActivity(), InAppPurchaseProductActivity.class);
			i.putExtra(EXTRA_INAPP_PRODUCTINFO, product.getSku());
			startActivityForResult(i, 0);
	        // The host activity is finished right after the purchase activity is started, so the
	        // offer screen does not stay behind it.
	        getActivity().finish();			
	    	
	    }
	    else{
			//alert
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.network_alert_message)
			       .setTitle(R.string.network_alert_title)
			       .setIcon(R.drawable.icon);
			
			// The OK button only dismisses the dialog. Nothing is retried, and the user has to tap
			// a purchase button again once online.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User clicked OK button
				}
			});
		
		AlertDialog dialog = builder.create();
		dialog.show();			
	    }
    	
    }

}
