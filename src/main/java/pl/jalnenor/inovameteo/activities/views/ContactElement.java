/*
 * Custom contact row: the constructor inflates a layout into itself and looks up three text views
 * and a call button. setText fills the texts, and pressing the button dials whatever phone text is
 * shown at that moment. The phone view is the state shared between setText and the click listener,
 * so the number dialed follows the latest setText call.
 */
package pl.jalnenor.inovameteo.activities.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.jalnenor.inovameteo.activities.R;
import pl.jalnenor.inovameteo.activities.utils.Animate;

public class ContactElement extends RelativeLayout{
	
	TextView mName;
	TextView mPhone;
	TextView mPosition;
	Button mButton;

	public ContactElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors end in init, so the views and the listener are wired whichever
		// constructor the framework or a caller uses.
		init(context);
	}
	
	public ContactElement(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Views are looked up only inside this branch; with a null inflater the fields stay
			// null and setText throws NullPointerException.
			inflater.inflate(R.layout.contact_element,this);
			mName = (TextView)findViewById(R.id.contactElementTvSalesName);
			mPosition = (TextView)findViewById(R.id.contactElementTvSalesManager);
			mPhone = (TextView)findViewById(R.id.contactElementTvPhone1Value);
			mButton = (Button)findViewById(R.id.contactElementBtnCall1);
			mButton.setOnClickListener(listener);
		}
	}
	
	public void setText(String name, String position, String phone) {
		mName.setText(name);
		mPosition.setText(position);
		mPhone.setText(phone);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getContext(), (Button) v);
			
			try {
		    	Intent callIntent = new Intent(Intent.ACTION_CALL);      
		    	// The number is read at click time, e.g. shown text 600100200 gives the URI
		    	// tel:600100200.
		    	callIntent.setData(Uri.parse("tel:" + mPhone.getText().toString()));
		    	// NEW_TASK lets the call start even when the view's context is not an Activity.
		    	callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	getContext().startActivity(callIntent);
		    }	    
		    catch (Exception e) {
		    	// Any failure while building or starting the call, such as a missing permission or
		    	// no app to handle it, is printed and the click has no other effect.
		    	e.printStackTrace();
		    }
			
		}
		
	};

}
